/*
 * Static usage-guide screen: all of the text comes from the layout, and the only code makes the
 * back image finish the activity.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.caltadex.jwdsvr268.R;

/**
 * 描述：     使用指南页面，以文字列出录音笔的使用步骤
 */
public class SettingGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_guide);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
