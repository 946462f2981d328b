/*
 * Binds a RecordingFragment to the view tree passed in as source. Only the two-argument
 * constructor exists, so the fragment has to supply its own root view, and every id below must be
 * inside that tree. Clickable views are kept in *ClickView fields so unbind() can detach their
 * listeners. unbind() nulls the fragment's view fields and may run only once; a second call
 * throws.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

/**
 * Binds RecordingFragment's views. The six clickable views all go to target.OnClick, which
 * branches on the view id.
 */
public class RecordingFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment; null after unbind(), which is the signal that bindings are already
   * cleared.
   */
  private RecordingFragment target;

  /**
   * These six fields each hold the exact view given a click listener, for removal in unbind().
   */
  private View imgRecordStartClickView;

  private View settingTvClickView;

  private View deviceTvClickView;

  private View syncFileTvClickView;

  private View imgRecordStopClickView;

  private View imgRecordPauseClickView;

  public RecordingFragment_ViewBinding(final RecordingFragment target, View source) {
    this.target = target;

    View view;
    // Views that are only displayed and never clicked use the single find-and-cast call and are
    // not remembered for unbind().
    target.recordingRing = Utils.findRequiredViewAsType(source, R.id.img_recording_ring, "field 'recordingRing'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.img_record_start, "field 'imgRecordStart' and method 'OnClick'");
    target.imgRecordStart = Utils.castView(view, R.id.img_record_start, "field 'imgRecordStart'", ImageView.class);
    imgRecordStartClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // The message names both the field and OnClick, so a missing id reports which field and which
    // handler depend on it.
    view = Utils.findRequiredView(source, R.id.setting_tv, "field 'settingTv' and method 'OnClick'");
    target.settingTv = Utils.castView(view, R.id.setting_tv, "field 'settingTv'", TextView.class);
    settingTvClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // Lookup order has no effect on behaviour; display-only views like this one sit between the
    // clickable ones.
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.device_tv, "field 'deviceTv' and method 'OnClick'");
    target.deviceTv = Utils.castView(view, R.id.device_tv, "field 'deviceTv'", TextView.class);
    deviceTvClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // The id is R.id.test while the field is syncFileTv, so a change to this view has to be made
    // to the layout element with id "test".
    view = Utils.findRequiredView(source, R.id.test, "field 'syncFileTv' and method 'OnClick'");
    target.syncFileTv = Utils.castView(view, R.id.test, "field 'syncFileTv'", TextView.class);
    syncFileTvClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_record_stop, "field 'imgRecordStop' and method 'OnClick'");
    target.imgRecordStop = Utils.castView(view, R.id.img_record_stop, "field 'imgRecordStop'", ImageView.class);
    imgRecordStopClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_record_pause, "field 'imgRecordPause' and method 'OnClick'");
    target.imgRecordPause = Utils.castView(view, R.id.img_record_pause, "field 'imgRecordPause'", ImageView.class);
    imgRecordPauseClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.layoutRecording = Utils.findRequiredViewAsType(source, R.id.layout_recording, "field 'layoutRecording'", LinearLayout.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'timeTv'", TextView.class);
    // The ids and field names differ here: tv_record_top fills recordLeft and record_bottom fills
    // recordRight.
    target.recordLeft = Utils.findRequiredViewAsType(source, R.id.tv_record_top, "field 'recordLeft'", TextView.class);
    target.recordRight = Utils.findRequiredViewAsType(source, R.id.record_bottom, "field 'recordRight'", TextView.class);
  }

  @Override
  public void unbind() {
    RecordingFragment target = this.target;
    // Guards against a second unbind(), which would otherwise call setOnClickListener on view
    // references that have already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field the constructor set, including the display-only views.
    target.recordingRing = null;
    target.imgRecordStart = null;
    target.settingTv = null;
    target.deviceStatus = null;
    target.deviceTv = null;
    target.syncFileTv = null;
    target.imgRecordStop = null;
    target.imgRecordPause = null;
    target.layoutRecording = null;
    target.timeTv = null;
    target.recordLeft = null;
    target.recordRight = null;

    // Listeners are removed in the same order they were added; each anonymous listener captures
    // the fragment, so detaching it frees the fragment from the views.
    imgRecordStartClickView.setOnClickListener(null);
    imgRecordStartClickView = null;
    settingTvClickView.setOnClickListener(null);
    settingTvClickView = null;
    deviceTvClickView.setOnClickListener(null);
    deviceTvClickView = null;
    syncFileTvClickView.setOnClickListener(null);
    syncFileTvClickView = null;
    imgRecordStopClickView.setOnClickListener(null);
    imgRecordStopClickView = null;
    imgRecordPauseClickView.setOnClickListener(null);
    imgRecordPauseClickView = null;
  }
}
