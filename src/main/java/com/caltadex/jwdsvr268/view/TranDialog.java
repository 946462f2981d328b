/*
 * Keeps the two shown language names and a snapshot of them taken when the dialog opens. Row taps
 * forward 0 or 1 to the caller, who writes the chosen name back through setRecText or setTranText.
 * Sure dismisses without restoring, so those picks stay. The cancel button goes through
 * dismissDialog and the back key through the OnCancelListener, and both call restore. Subclasses
 * extend restore to roll back their own widgets too.
 */
package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * Language settings of the real-time translation screen: recognition language (position 0) and
 * translation language (position 1). A row tap asks the caller to pick a language (it answers
 * through setRecText/setTranText while the dialog stays open); sure closes the dialog and hands
 * back the two names shown. Cancel, back and dismissDialog restore what it showed on opening.
 */
public class TranDialog extends Dialog {

    public interface LangCallBack {
        void onLangClick(int position);

        void onSureClick(String recLang, String tranLang);
    }

    private TextView titleTv;
    private TextView recTv;
    private TextView tranTv;
    private LangCallBack callBack;
    /**
     * Snapshot taken in showDialog only when the dialog was closed, and written back by restore.
     */
    private String openRec;
    private String openTran;

    public TranDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_tran_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        setCanceledOnTouchOutside(false);
        titleTv = findViewById(R.id.view_tran_title);
        recTv = findViewById(R.id.view_tran_rec);
        tranTv = findViewById(R.id.view_tran_tran);
        // Hidden here; SetTranDialog makes the same check visible again.
        findViewById(R.id.view_tran_check).setVisibility(View.GONE);
        findViewById(R.id.view_tran_rec_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onLangClick(0);
                }
            }
        });
        findViewById(R.id.view_tran_tran_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onLangClick(1);
                }
            }
        });
        findViewById(R.id.view_tran_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LangCallBack cb = callBack;
                // Plain dismiss does not fire the OnCancelListener, so the picked names are kept
                // and handed back.
                dismiss();
                if (cb != null) {
                    // Read after dismiss, but dismiss never changes the two text views, so these
                    // are the names the user last saw.
                    cb.onSureClick(recTv.getText().toString(), tranTv.getText().toString());
                }
            }
        });
        findViewById(R.id.view_tran_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back key path: the shown names go back to the opening snapshot, with no
                // callback.
                restore();
            }
        });
    }

    public void setRecText(String text) {
        recTv.setText(text);
    }

    public void setTranText(String text) {
        tranTv.setText(text);
    }

    public void showDialog(String title, LangCallBack callBack) {
        this.callBack = callBack;
        titleTv.setText(title);
        // A repeated call while open only swaps the title and callback. Keeping the first snapshot
        // means a language picked meanwhile is still undone by cancel.
        if (!isShowing()) {
            openRec = recTv.getText().toString();
            openTran = tranTv.getText().toString();
            show();
        }
    }

    /**
     * Does nothing when closed, so restore never writes a snapshot that was taken for an earlier
     * opening.
     */
    public void dismissDialog() {
        if (isShowing()) {
            restore();
            dismiss();
        }
    }

    /**
     * Protected so SetTranDialog can add its check box. An override must call super so the
     * language names are still restored.
     */
    protected void restore() {
        recTv.setText(openRec);
        tranTv.setText(openTran);
    }
}
