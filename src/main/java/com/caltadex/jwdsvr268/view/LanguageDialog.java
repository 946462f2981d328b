/*
 * Loads the language names once in the constructor, but builds a new adapter in each onStart.
 * Every time the dialog is shown, the tick therefore follows the value returned by
 * SharedPreferencesUtils.getFromLan(). A tap stores the list position, not the language name, and
 * then dismisses the dialog.
 */
package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.adapter.LanguageListAdapter;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;

/**
 * Recognition-language list (R.array.rec_language) with the saved choice ticked. A tap saves
 * the language and closes the list.
 */
public class LanguageDialog extends Dialog {

    private String[] languages;
    private ListView listView;

    public LanguageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_language_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        languages = context.getResources().getStringArray(R.array.rec_language);
        ((TextView) findViewById(R.id.view_language_title)).setText(R.string.rec_lang);
        listView = findViewById(R.id.view_language_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // What is saved is the position in R.array.rec_language, so reordering that array
                // changes what an already saved value means.
                SharedPreferencesUtils.fromLan(position);
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on each show so that a choice saved during an earlier showing is ticked.
        listView.setAdapter(new LanguageListAdapter(getContext(), languages, SharedPreferencesUtils.getFromLan()));
    }
}
