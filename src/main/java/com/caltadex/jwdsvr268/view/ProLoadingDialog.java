/*
 * Keeps a clamped progress and total and redraws the bar and the percentage text from them on
 * every change.
 */
package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * Determinate progress dialog: a message, a bar and the percentage done.
 */
public class ProLoadingDialog extends Dialog {

    private TextView msgTv;
    private TextView percentTv;
    private ProgressBar progressBar;
    /**
     * Divisor in updateProgress; setProMax keeps it at least 1, so there is never a division by
     * zero.
     */
    private long max = 100;
    private long progress;

    public ProLoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_pro_loading_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        setCanceledOnTouchOutside(false);
        msgTv = findViewById(R.id.view_pro_msg);
        percentTv = findViewById(R.id.view_pro_percent);
        progressBar = findViewById(R.id.view_pro_bar);
        progressBar.setMax(1000);
        // Draws the starting state, 0 of 100, as an empty bar and "0%".
        updateProgress();
    }

    public void showDialog(String msg) {
        msgTv.setText(msg);
        if (!isShowing()) {
            show();
        }
    }

    public void setProMax(int max) {
        // A zero or negative total becomes 1.
        this.max = max > 0 ? max : 1;
        updateProgress();
    }

    public void setProgress(long progress) {
        // Clamped to 0..max, e.g. with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        updateProgress();
    }

    private void updateProgress() {
        // The bar works in thousandths, so totals beyond Integer.MAX_VALUE still fit.
        progressBar.setProgress((int) (progress * 1000 / max));
        percentTv.setText(progress * 100 / max + "%");
    }
}
