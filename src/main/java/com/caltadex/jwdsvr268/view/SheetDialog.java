/*
 * Fills a bottom, full-width sheet with a fresh list adapter and item listener on each show call.
 * A row tap dismisses first and then reports the row as its position plus one. The cancel row
 * closes the sheet without telling the listener.
 */
package com.caltadex.jwdsvr268.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

/**
 * List of items at the bottom of the screen. A tap on an item closes the sheet and reports the
 * item counted from 1; the cancel row only closes it.
 */
public class SheetDialog extends Dialog {

    private TextView titleTv;
    private ListView listView;

    public SheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_sheet_dialog);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.view_dialog_bg);
        window.setGravity(Gravity.BOTTOM);
        // The layout is set after setGravity so the sheet spans the screen's width and sits at the
        // bottom.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTv = findViewById(R.id.view_sheet_title);
        listView = findViewById(R.id.view_sheet_list);
        findViewById(R.id.view_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * A null listener still lets a tap close the sheet; an empty title hides the title view.
     */
    public void show(String title, String[] items, final ActionSheetDialog.OnSheetItemClickListener listener) {
        titleTv.setText(title);
        titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        // Each call builds a new adapter, so items from an earlier call never linger.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.view_sheet_item, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    // Shifted by one, so tapping the first row reports 1 and the third row reports
                    // 3.
                    listener.onSheetItemClick(position + 1);
                }
            }
        });
        // Called without a check, so the caller must not call it while the activity is finishing.
        show();
    }
}
