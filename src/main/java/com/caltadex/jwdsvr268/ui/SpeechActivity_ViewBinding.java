/*
 * Wires SpeechActivity's views by id: it looks up record_start, record_stop, result and bt_record,
 * stores them in the activity's fields, and forwards clicks on the three buttons to OnClick
 * through debouncing listeners. unbind reverses this by nulling the fields and detaching the
 * listeners, and it may be called only once.
 */
package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

public class SpeechActivity_ViewBinding implements Unbinder {
  private SpeechActivity target;

  private View recordStartView;
  private View recordStopView;
  private View btRecordView;

  public SpeechActivity_ViewBinding(SpeechActivity target) {
    // Binds against the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public SpeechActivity_ViewBinding(final SpeechActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.record_start, "field 'recordStart' and method 'OnClick'");
    target.recordStart = Utils.castView(view, R.id.record_start, "field 'recordStart'", Button.class);
    // The view is kept so unbind can detach its listener.
    recordStartView = view;
    // The debouncing listener drops rapid repeated clicks, so a double tap reaches OnClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.record_stop, "field 'recordStop' and method 'OnClick'");
    target.recordStop = Utils.castView(view, R.id.record_stop, "field 'recordStop'", Button.class);
    recordStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // result gets only the field assignment and no click handler.
    target.edResult = Utils.findRequiredViewAsType(source, R.id.result, "field 'edResult'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bt_record, "field 'btRecord' and method 'OnClick'");
    target.btRecord = Utils.castView(view, R.id.bt_record, "field 'btRecord'", Button.class);
    btRecordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SpeechActivity target = this.target;
    // A second call throws because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recordStart = null;
    target.recordStop = null;
    target.edResult = null;
    target.btRecord = null;

    recordStartView.setOnClickListener(null);
    recordStartView = null;
    recordStopView.setOnClickListener(null);
    recordStopView = null;
    btRecordView.setOnClickListener(null);
    btRecordView = null;
  }
}
