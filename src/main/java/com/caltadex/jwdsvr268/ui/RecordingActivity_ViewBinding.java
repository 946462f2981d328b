package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

/**
 * Binds the views of a RecordingActivity to its fields and routes their clicks to its OnClick;
 * unbind() undoes both, and only once.
 */
public class RecordingActivity_ViewBinding implements Unbinder {
  private RecordingActivity target;

  /**
   * Each view with a click listener is kept here only so unbind() can remove that listener again.
   */
  private View view2131296605;

  private View view2131296563;

  private View view2131296592;

  private View view2131296493;

  private View view2131296600;

  private View view2131296298;

  private View view2131296299;

  private View view2131296300;

  private View view2131296301;

  private View view2131296566;

  private View view2131296568;

  private View view2131296495;

  private View view2131296599;

  private View view2131296583;

  public RecordingActivity_ViewBinding(RecordingActivity target) {
    // Searches the whole window from the decor view, so the content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public RecordingActivity_ViewBinding(final RecordingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent under source; the description string names the
    // field in that error.
    view = Utils.findRequiredView(source, R.id.syncTime, "field 'syncTime' and method 'OnClick'");
    // castView throws if the found view is not a Button, so a layout change of widget type fails
    // here rather than later.
    target.syncTime = Utils.castView(view, R.id.syncTime, "field 'syncTime'", Button.class);
    view2131296605 = view;
    // The debouncing listener drops a click that arrives before the previous one has been let
    // through; the guard is shared, so it spans all these buttons.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every button calls the same OnClick, so OnClick must tell them apart by the clicked
        // view's id.
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.selectRecord, "field 'selectRecord' and method 'OnClick'");
    target.selectRecord = Utils.castView(view, R.id.selectRecord, "field 'selectRecord'", Button.class);
    view2131296563 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.startRecord, "field 'startRecord' and method 'OnClick'");
    target.startRecord = Utils.castView(view, R.id.startRecord, "field 'startRecord'", Button.class);
    view2131296592 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.pauseRecord, "field 'pauseRecord' and method 'OnClick'");
    target.pauseRecord = Utils.castView(view, R.id.pauseRecord, "field 'pauseRecord'", Button.class);
    view2131296493 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.stopRecord, "field 'stopRecord' and method 'OnClick'");
    target.stopRecord = Utils.castView(view, R.id.stopRecord, "field 'stopRecord'", Button.class);
    view2131296600 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt1, "field 'bt1' and method 'OnClick'");
    target.bt1 = Utils.castView(view, R.id.bt1, "field 'bt1'", Button.class);
    view2131296298 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt2, "field 'bt2' and method 'OnClick'");
    target.bt2 = Utils.castView(view, R.id.bt2, "field 'bt2'", Button.class);
    view2131296299 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt3, "field 'bt3' and method 'OnClick'");
    target.bt3 = Utils.castView(view, R.id.bt3, "field 'bt3'", Button.class);
    view2131296300 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt4, "field 'bt4' and method 'OnClick'");
    target.bt4 = Utils.castView(view, R.id.bt4, "field 'bt4'", Button.class);
    view2131296301 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // Bound without a listener, so no view field is kept and unbind() only nulls the target field.
    target.editSend = Utils.findRequiredViewAsType(source, R.id.edit_send, "field 'editSend'", EditText.class);
    view = Utils.findRequiredView(source, R.id.send_bt, "field 'sendBt' and method 'OnClick'");
    target.sendBt = Utils.castView(view, R.id.send_bt, "field 'sendBt'", Button.class);
    view2131296566 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.sendMsg = Utils.findRequiredViewAsType(source, R.id.send_msg, "field 'sendMsg'", TextView.class);
    target.getMsg = Utils.findRequiredViewAsType(source, R.id.get_msg, "field 'getMsg'", TextView.class);
    target.recordTime = Utils.findRequiredViewAsType(source, R.id.record_time, "field 'recordTime'", TextView.class);
    target.recordState = Utils.findRequiredViewAsType(source, R.id.record_state, "field 'recordState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setting_tv, "field 'settingTv' and method 'OnClick'");
    target.settingTv = Utils.castView(view, R.id.setting_tv, "field 'settingTv'", TextView.class);
    view2131296568 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // A Button with no click listener here; its clicks are not routed to OnClick by this binding.
    target.recordToPlay = Utils.findRequiredViewAsType(source, R.id.record_to_play, "field 'recordToPlay'", Button.class);
    view = Utils.findRequiredView(source, R.id.phoneRecord, "field 'phoneRecord' and method 'OnClick'");
    target.phoneRecord = Utils.castView(view, R.id.phoneRecord, "field 'phoneRecord'", Button.class);
    view2131296495 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.stop, "field 'stop' and method 'OnClick'");
    target.stop = Utils.castView(view, R.id.stop, "field 'stop'", Button.class);
    view2131296599 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.speech, "field 'speech' and method 'OnClick'");
    target.speech = Utils.castView(view, R.id.speech, "field 'speech'", Button.class);
    view2131296583 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    RecordingActivity target = this.target;
    // A second unbind() fails here instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the rest so this binding no longer points at the activity even if a later
    // step throws.
    this.target = null;

    // Nulling the fields lets the activity drop its references to the views.
    target.syncTime = null;
    target.selectRecord = null;
    target.startRecord = null;
    target.pauseRecord = null;
    target.stopRecord = null;
    target.bt1 = null;
    target.bt2 = null;
    target.bt3 = null;
    target.bt4 = null;
    target.editSend = null;
    target.sendBt = null;
    target.sendMsg = null;
    target.getMsg = null;
    target.recordTime = null;
    target.recordState = null;
    target.settingTv = null;
    target.recordToPlay = null;
    target.phoneRecord = null;
    target.stop = null;
    target.speech = null;

    // The listeners capture target, so they are removed to stop the views keeping the activity
    // reachable.
    view2131296605.setOnClickListener(null);
    view2131296605 = null;
    view2131296563.setOnClickListener(null);
    view2131296563 = null;
    view2131296592.setOnClickListener(null);
    view2131296592 = null;
    view2131296493.setOnClickListener(null);
    view2131296493 = null;
    view2131296600.setOnClickListener(null);
    view2131296600 = null;
    view2131296298.setOnClickListener(null);
    view2131296298 = null;
    view2131296299.setOnClickListener(null);
    view2131296299 = null;
    view2131296300.setOnClickListener(null);
    view2131296300 = null;
    view2131296301.setOnClickListener(null);
    view2131296301 = null;
    view2131296566.setOnClickListener(null);
    view2131296566 = null;
    view2131296568.setOnClickListener(null);
    view2131296568 = null;
    view2131296495.setOnClickListener(null);
    view2131296495 = null;
    view2131296599.setOnClickListener(null);
    view2131296599 = null;
    view2131296583.setOnClickListener(null);
    view2131296583 = null;
  }
}
