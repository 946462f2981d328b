/*
 * Shows one of two modes in a single layout: a confirm message whose sure and cancel buttons
 * report through ClickCallBack, or an input field for a new file name that reports through
 * EditCallBack. Each show method fills the views, stores its own callback and clears the other
 * one, then goes through showIfPossible. The sure button, the cancel button and the back key all
 * lead to onSure or onCancelClick. Those read the stored callback, dismiss, and only then call it.
 */
package com.caltadex.jwdsvr268.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import com.caltadex.jwdsvr268.R;

/**
 * Confirm dialog with callbacks, and a one-line input dialog (rename). Sure and cancel close the
 * dialog before the callback runs; the back key counts as cancel.
 */
public class MessageShowDialog extends Dialog {

    /**
     * Callbacks of the confirm mode; doCancel also runs when the back key closes the dialog.
     */
    public interface ClickCallBack {
        void doSure();

        void doCancel();
    }

    /**
     * Callbacks of the input mode; doSure only ever gets trimmed, non-empty text.
     */
    public interface EditCallBack {
        void doSure(String text);

        void doCancel();
    }

    private Context mContext;
    private TextView titleTv;
    private TextView msgTv;
    private EditText inputEt;
    private TextView cancelTv;
    /**
     * At most one of these two is set at a time. onSure relies on editCallBack being non-null to
     * know the dialog is in input mode.
     */
    private ClickCallBack clickCallBack;
    private EditCallBack editCallBack;

    public MessageShowDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_message_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        setCanceledOnTouchOutside(false);
        titleTv = findViewById(R.id.view_msg_title);
        msgTv = findViewById(R.id.view_msg_text);
        inputEt = findViewById(R.id.view_msg_input);
        cancelTv = findViewById(R.id.view_msg_cancel);
        findViewById(R.id.view_msg_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSure();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelClick();
            }
        });
    }

    public void showDialog(String msg, ClickCallBack callBack) {
        showDialog(msg, "", true, callBack);
    }

    public void showDialog(String msg, String title, ClickCallBack callBack) {
        showDialog(msg, title, true, callBack);
    }

    /**
     * @param showCancel false leaves only the sure button (a notice)
     */
    public void showDialog(String msg, boolean showCancel, ClickCallBack callBack) {
        showDialog(msg, "", showCancel, callBack);
    }

    /**
     * All three public overloads end here; their default title is the empty string, which hides
     * the title. Hiding cancel removes only the button: the back key still cancels and runs
     * doCancel.
     */
    private void showDialog(String msg, String title, boolean showCancel, ClickCallBack callBack) {
        clickCallBack = callBack;
        editCallBack = null;
        setTitleText(title);
        msgTv.setText(msg);
        msgTv.setVisibility(View.VISIBLE);
        inputEt.setVisibility(View.GONE);
        cancelTv.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        showIfPossible();
    }

    /**
     * Asks for a new file name, filled in with the name of the file at path.
     */
    public void showInputDialog(String title, String path, EditCallBack callBack) {
        editCallBack = callBack;
        clickCallBack = null;
        setTitleText(title);
        msgTv.setVisibility(View.GONE);
        inputEt.setVisibility(View.VISIBLE);
        // Only the last path segment is edited, e.g. "/rec/a/report.wav" gives "report.wav"; a
        // null path gives an empty field.
        String name = path == null ? "" : new File(path).getName();
        inputEt.setText(name);
        int dot = name.lastIndexOf('.');
        // Selects the name without its extension: "report.wav" (dot 6) selects "report". ".hidden"
        // (dot 0) and "notes" (no dot, -1) select the whole name, and "" selects nothing.
        inputEt.setSelection(0, dot > 0 ? dot : name.length());
        cancelTv.setVisibility(View.VISIBLE);
        showIfPossible();
    }

    public boolean isShow() {
        return isShowing();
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

    private void onSure() {
        if (editCallBack != null) {
            // Trimmed, so "  a.wav " is passed on as "a.wav" and a name of only spaces counts as
            // empty.
            String text = inputEt.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                // An empty name is no name: the dialog stays open.
                return;
            }
            EditCallBack cb = editCallBack;
            // Dismissing before the callback lets the callback show this dialog again, since
            // showIfPossible skips show() while it is still showing.
            dismiss();
            cb.doSure(text);
        } else {
            ClickCallBack cb = clickCallBack;
            dismiss();
            if (cb != null) {
                cb.doSure();
            }
        }
    }

    /**
     * Uses dismiss rather than cancel, so the cancel button does not also trigger the
     * OnCancelListener. When the back key got here through that listener, only one doCancel runs
     * either way.
     */
    private void onCancelClick() {
        ClickCallBack click = clickCallBack;
        EditCallBack edit = editCallBack;
        dismiss();
        if (click != null) {
            click.doCancel();
        } else if (edit != null) {
            edit.doCancel();
        }
    }

    private void setTitleText(String title) {
        titleTv.setText(title);
        titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * A finishing activity gets no window. While the dialog is already showing, a repeated show
     * call only swaps the texts and callback in place.
     */
    private void showIfPossible() {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (!isShowing()) {
            show();
        }
    }
}
