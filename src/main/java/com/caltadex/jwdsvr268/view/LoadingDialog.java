package com.caltadex.jwdsvr268.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * Modal spinner with a message. dismiss() may be called at any time, also when it is not showing.
 */
public class LoadingDialog extends Dialog {

    private Context mContext;
    private TextView msgTv;

    public LoadingDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        setCanceledOnTouchOutside(false);
        msgTv = findViewById(R.id.view_loading_msg);
    }

    public void showLoading(String msg) {
        msgTv.setText(msg);
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (!isShowing()) {
            show();
        }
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
