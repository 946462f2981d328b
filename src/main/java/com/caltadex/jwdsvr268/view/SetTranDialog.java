package com.caltadex.jwdsvr268.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.caltadex.jwdsvr268.R;

/**
 * Transcription settings of the playback screen: the language rows of TranDialog plus the "show
 * translation" check. Sure closes the dialog and hands back what it shows; cancel, back and
 * dismissDialog also restore the check as it was on opening.
 */
public class SetTranDialog extends TranDialog {

    public interface LangCallBack {
        void onLangClick(int item);

        void onSureClick(String recLang, String tranLang, boolean isRecord, boolean isTran);
    }

    private CheckBox tranCheck;
    private boolean isRecord;
    private boolean openCheck;

    public SetTranDialog(Context context) {
        super(context);
        tranCheck = findViewById(R.id.view_tran_check);
        tranCheck.setVisibility(View.VISIBLE);
    }

    public void setTranCheck(boolean check) {
        tranCheck.setChecked(check);
    }

    /**
     * @param isRecord the caller's flag, handed back unchanged in onSureClick
     */
    public void showDialog(String title, boolean isRecord, final LangCallBack callBack) {
        this.isRecord = isRecord;
        if (!isShowing()) {
            openCheck = tranCheck.isChecked();
        }
        showDialog(title, new TranDialog.LangCallBack() {
            @Override
            public void onLangClick(int position) {
                callBack.onLangClick(position);
            }

            @Override
            public void onSureClick(String recLang, String tranLang) {
                callBack.onSureClick(recLang, tranLang, SetTranDialog.this.isRecord, tranCheck.isChecked());
            }
        });
    }

    @Override
    protected void restore() {
        super.restore();
        tranCheck.setChecked(openCheck);
    }
}
