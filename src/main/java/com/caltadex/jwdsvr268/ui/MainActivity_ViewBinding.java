/*
 * Looks up MainActivity's content frame and the four tab rows (each a text, an icon and a
 * container) by id, and assigns them to the activity's fields; unbind clears them again. Every
 * lookup is required, so the binding must be created after the activity's layout is set.
 */
package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

/**
 * Binds MainActivity's content frame and tab views. No click is wired here: the three live tabs
 * call OnClick through android:onClick in activity_main.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    // The window's decor view is used as the root, so every id is searched across the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException when the id is absent or the view has a different
    // type, so a layout change fails at bind time rather than later.
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", FrameLayout.class);
    target.recording = Utils.findRequiredViewAsType(source, R.id.recording, "field 'recording'", TextView.class);
    target.imgRecording = Utils.findRequiredViewAsType(source, R.id.img_recording, "field 'imgRecording'", ImageView.class);
    target.mainRecording = Utils.findRequiredViewAsType(source, R.id.main_recording, "field 'mainRecording'", LinearLayout.class);
    target.tranFile = Utils.findRequiredViewAsType(source, R.id.tranFile, "field 'tranFile'", TextView.class);
    target.imgTranFile = Utils.findRequiredViewAsType(source, R.id.img_tranFile, "field 'imgTranFile'", ImageView.class);
    target.mainTranFile = Utils.findRequiredViewAsType(source, R.id.main_tranFile, "field 'mainTranFile'", LinearLayout.class);
    target.recordFile = Utils.findRequiredViewAsType(source, R.id.recordFile, "field 'recordFile'", TextView.class);
    target.imgRecordFile = Utils.findRequiredViewAsType(source, R.id.img_recordFile, "field 'imgRecordFile'", ImageView.class);
    target.mainRecordFile = Utils.findRequiredViewAsType(source, R.id.main_recordFile, "field 'mainRecordFile'", LinearLayout.class);
    target.recordMy = Utils.findRequiredViewAsType(source, R.id.recordMy, "field 'recordMy'", TextView.class);
    target.imgRecordMy = Utils.findRequiredViewAsType(source, R.id.img_recordMy, "field 'imgRecordMy'", ImageView.class);
    target.mainRecordMy = Utils.findRequiredViewAsType(source, R.id.main_recordMy, "field 'mainRecordMy'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to the views once unbind has run.
    target.mainContent = null;
    target.recording = null;
    target.imgRecording = null;
    target.mainRecording = null;
    target.tranFile = null;
    target.imgTranFile = null;
    target.mainTranFile = null;
    target.recordFile = null;
    target.imgRecordFile = null;
    target.mainRecordFile = null;
    target.recordMy = null;
    target.imgRecordMy = null;
    target.mainRecordMy = null;
  }
}
