/*
 * Shows one text file on its own screen. The TxtFileBean passed under the "txtFile_bean" extra
 * gives the title and the path, the body is read once in onCreate, and the back image closes the
 * screen.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.TxtFileBean;
import com.caltadex.jwdsvr268.tool.FileUtils;

/**
 * 描述：     文本预览页面，显示"txtFile_bean"传入的文本文件的全部内容
 */
public class PreviewTxtActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_txt);
        // Callers must put a TxtFileBean under this exact key before starting the activity,
        // because the title and path below are both read from it.
        TxtFileBean txtFileBean = (TxtFileBean) getIntent().getSerializableExtra("txtFile_bean");
        TextView title = findViewById(R.id.preview_title);
        TextView content = findViewById(R.id.preview_content);
        title.setText(txtFileBean.get_title());
        //读取整个文件，文件不存在时为空
        content.setText(FileUtils.readTxtContent(txtFileBean.get_path()));
        // The back image only finishes the activity, so control returns to whatever screen started
        // it.
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
