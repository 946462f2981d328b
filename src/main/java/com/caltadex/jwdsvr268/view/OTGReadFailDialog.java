/*
 * Fixes the title and the sure button's label in the constructor and hides the input field, so
 * showDialog only fills the message and stores the callback. Only the sure button reaches the
 * callback. The cancel button, and the back key (the dialog stays cancelable), just close the
 * dialog with no callback at all.
 */
package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * Tells that the recorder's storage could not be read and offers to open the phone's file
 * manager; that button closes the dialog and calls {@link OTGReadFailDialogCallBack#sure()}.
 */
public class OTGReadFailDialog extends Dialog {

    public interface OTGReadFailDialogCallBack {
        void sure();
    }

    private TextView msgTv;
    private OTGReadFailDialogCallBack callBack;

    public OTGReadFailDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_message_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.view_msg_title)).setText(R.string.view_tips);
        msgTv = findViewById(R.id.view_msg_text);
        findViewById(R.id.view_msg_input).setVisibility(View.GONE);
        TextView sureTv = findViewById(R.id.view_msg_sure);
        sureTv.setText(R.string.view_open_file_manager);
        sureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before dismiss and called after it. A callback that shows this dialog again
                // then finds it closed, so show() runs.
                OTGReadFailDialogCallBack cb = callBack;
                dismiss();
                if (cb != null) {
                    cb.sure();
                }
            }
        });
        findViewById(R.id.view_msg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * @param brand the phone's brand, named in the message
     */
    public void showDialog(String brand, OTGReadFailDialogCallBack callBack) {
        this.callBack = callBack;
        // A null brand is formatted in as an empty string rather than the text "null".
        msgTv.setText(getContext().getString(R.string.view_otg_read_fail, brand == null ? "" : brand));
        // Calling again while the dialog is open replaces the message and callback without showing
        // it twice.
        if (!isShowing()) {
            show();
        }
    }
}
