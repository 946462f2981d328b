package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * Transcription settings of the playback screen: recognition language (row 0), translation
 * language (row 1) and the "show translation" check. A row tap asks the caller to pick a language
 * (it answers through setRecText/setTranText while the dialog stays open); sure closes the dialog
 * and hands back what it shows. Cancel, back and dismissDialog restore what it showed on opening.
 */
public class SetTranDialog extends Dialog {

    public interface LangCallBack {
        void onLangClick(int item);

        void onSureClick(String recLang, String tranLang, boolean isRecord, boolean isTran);
    }

    private TextView titleTv;
    private TextView recTv;
    private TextView tranTv;
    private CheckBox tranCheck;
    private LangCallBack callBack;
    private boolean isRecord;
    private String openRec;
    private String openTran;
    private boolean openCheck;

    public SetTranDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_tran_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        setCanceledOnTouchOutside(false);
        titleTv = (TextView) findViewById(R.id.view_tran_title);
        recTv = (TextView) findViewById(R.id.view_tran_rec);
        tranTv = (TextView) findViewById(R.id.view_tran_tran);
        tranCheck = (CheckBox) findViewById(R.id.view_tran_check);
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
                dismiss();
                if (cb != null) {
                    cb.onSureClick(recTv.getText().toString(), tranTv.getText().toString(), isRecord, tranCheck.isChecked());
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

    public void setTranCheck(boolean check) {
        tranCheck.setChecked(check);
    }

    /**
     * @param isRecord the caller's flag, handed back unchanged in onSureClick
     */
    public void showDialog(String title, boolean isRecord, LangCallBack callBack) {
        this.isRecord = isRecord;
        this.callBack = callBack;
        titleTv.setText(title);
        if (!isShowing()) {
            openRec = recTv.getText().toString();
            openTran = tranTv.getText().toString();
            openCheck = tranCheck.isChecked();
            show();
        }
    }

    public void dismissDialog() {
        if (isShowing()) {
            restore();
            dismiss();
        }
    }

    private void restore() {
        recTv.setText(openRec);
        tranTv.setText(openTran);
        tranCheck.setChecked(openCheck);
    }
}
