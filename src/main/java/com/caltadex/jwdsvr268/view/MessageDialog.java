package com.caltadex.jwdsvr268.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * Question with an OK and a cancel button. Either button closes the dialog and then runs the
 * listener given for it; leaving it with the back key counts as cancel.
 */
public class MessageDialog extends Dialog {

    private Context mContext;
    private TextView titleTv;
    private TextView msgTv;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    public MessageDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_message_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        titleTv = findViewById(R.id.view_msg_title);
        msgTv = findViewById(R.id.view_msg_text);
        findViewById(R.id.view_msg_input).setVisibility(View.GONE);
        findViewById(R.id.view_msg_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener l = okListener;
                dismiss();
                if (l != null) {
                    l.onClick(v);
                }
            }
        });
        findViewById(R.id.view_msg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener l = cancelListener;
                dismiss();
                if (l != null) {
                    l.onClick(v);
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onClick(msgTv);
                }
            }
        });
    }

    /**
     * Asks msg without a title; OK runs ok, cancel only closes.
     */
    public void show(String msg, View.OnClickListener ok) {
        show("", msg, true, false, ok, null);
    }

    /**
     * @param title         shown above msg; empty for none
     * @param cancelable    the back key closes the dialog (as cancel)
     * @param touchOutside  a touch outside the dialog closes it (as cancel)
     */
    public void show(String title, String msg, boolean cancelable, boolean touchOutside,
                     View.OnClickListener ok, View.OnClickListener cancel) {
        titleTv.setText(title);
        titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        msgTv.setText(msg);
        okListener = ok;
        cancelListener = cancel;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable && touchOutside);
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        show();
    }

    @Override
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The activity's window is already gone.
        }
    }
}
