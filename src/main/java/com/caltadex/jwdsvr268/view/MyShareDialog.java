package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.caltadex.jwdsvr268.R;

/**
 * Share dialog at the bottom of the screen. The files screen creates it but shares through the
 * system chooser, so nothing fills or shows it.
 */
public class MyShareDialog extends Dialog {

    public MyShareDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
