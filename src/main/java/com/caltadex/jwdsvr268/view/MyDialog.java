package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.caltadex.jwdsvr268.R;

/**
 * Plain dialog in the app's dialog look (no title bar, rounded white card). The screens that
 * create it never fill or show it.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
    }
}
