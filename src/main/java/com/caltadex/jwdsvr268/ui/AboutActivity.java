/*
 * Shows the installed version on the about screen, and closes when the back image is tapped.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * 描述：     关于页面，显示应用名称和版本号
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionName = findViewById(R.id.about_version);
        // The versionName is formatted into the h8_version_name string; if the package cannot be
        // found, the text is left empty.
        try {
            versionName.setText(getString(R.string.h8_version_name,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            versionName.setText("");
        }
        // The back image only finishes this activity.
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
