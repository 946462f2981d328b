/*
 * Connects the views of Setting2Activity's layout to its fields and click handler using
 * ButterKnife's view-lookup helpers. The two-argument constructor looks up each view by resource
 * id under a root view and stores it in the activity's field. For eleven of those views it keeps
 * its own reference and attaches a debouncing listener that calls the activity's single OnClick
 * method. unbind reverses all of this once. It clears the activity's fields and detaches the
 * listeners, and a second call throws.
 */
package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

public class Setting2Activity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind uses null here to detect that the bindings
   * were already cleared.
   */
  private Setting2Activity target;

  /**
   * The clickable views are held here as well as in the activity's fields, so unbind can still
   * remove their listeners after it has nulled the activity's fields.
   */
  private View imgBackClickView;

  private View layoutRecordTypeClickView;

  private View layoutSwitchClickView;

  private View layoutLightClickView;

  private View layoutTimeClickView;

  private View layoutAppUpdateClickView;

  private View layoutAboutClickView;

  private View disDevicesClickView;

  private View btStartClickView;

  private View btStopClickView;

  private View layoutAppGuideClickView;

  /**
   * Uses the window's decor view as the lookup root. It must run after the activity has set its
   * content view, or the required lookups below find nothing and throw.
   */
  public Setting2Activity_ViewBinding(Setting2Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Lookups run in order and stop at the first failure. If a view is missing or has the wrong
   * type, an exception is thrown and the fields bound before it stay set on the target.
   */
  public Setting2Activity_ViewBinding(final Setting2Activity target, View source) {
    this.target = target;

    View view;
    // The description string only feeds the exception message when the id is absent under source.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'OnClick'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackClickView = view;
    // ButterKnife's debouncing listener drops a click that arrives while an earlier debounced
    // click is still pending. For example, tapping back and then a button in the same frame runs
    // only the first handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every clickable view in this class calls this same method, so OnClick must tell the
        // cases apart by the id of v.
        target.OnClick(v);
      }
    });
    // Display-only views such as this one get a field but no listener, so no click-view reference
    // is kept for them.
    target.recordType = Utils.findRequiredViewAsType(source, R.id.record_type, "field 'recordType'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_record_type, "field 'layoutRecordType' and method 'OnClick'");
    target.layoutRecordType = Utils.castView(view, R.id.layout_record_type, "field 'layoutRecordType'", RelativeLayout.class);
    layoutRecordTypeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.tv = Utils.findRequiredViewAsType(source, R.id.tv, "field 'tv'", TextView.class);
    target.shutdownTime = Utils.findRequiredViewAsType(source, R.id.shutdown_time, "field 'shutdownTime'", TextView.class);
    // imgOn and imgOff are bound without listeners; taps on the switch area reach OnClick only
    // through the enclosing layoutSwitch.
    target.imgOn = Utils.findRequiredViewAsType(source, R.id.img_on, "field 'imgOn'", ImageView.class);
    target.imgOff = Utils.findRequiredViewAsType(source, R.id.img_off, "field 'imgOff'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.layout_switch, "field 'layoutSwitch' and method 'OnClick'");
    target.layoutSwitch = Utils.castView(view, R.id.layout_switch, "field 'layoutSwitch'", LinearLayout.class);
    layoutSwitchClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_light, "field 'layoutLight' and method 'OnClick'");
    target.layoutLight = Utils.castView(view, R.id.layout_light, "field 'layoutLight'", RelativeLayout.class);
    layoutLightClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.lightTime = Utils.findRequiredViewAsType(source, R.id.light_time, "field 'lightTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_time, "field 'layoutTime' and method 'OnClick'");
    target.layoutTime = Utils.castView(view, R.id.layout_time, "field 'layoutTime'", RelativeLayout.class);
    layoutTimeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.versionName = Utils.findRequiredViewAsType(source, R.id.version_name, "field 'versionName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_app_update, "field 'layoutAppUpdate' and method 'OnClick'");
    target.layoutAppUpdate = Utils.castView(view, R.id.layout_app_update, "field 'layoutAppUpdate'", RelativeLayout.class);
    layoutAppUpdateClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_about, "field 'layoutAbout' and method 'OnClick'");
    target.layoutAbout = Utils.castView(view, R.id.layout_about, "field 'layoutAbout'", RelativeLayout.class);
    layoutAboutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dis_devices, "field 'disDevices' and method 'OnClick'");
    // castView throws if the view with this id is not a Button, so changing the layout's widget
    // type requires changing the cast here too.
    target.disDevices = Utils.castView(view, R.id.dis_devices, "field 'disDevices'", Button.class);
    disDevicesClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_start, "field 'btStart' and method 'OnClick'");
    target.btStart = Utils.castView(view, R.id.bt_start, "field 'btStart'", Button.class);
    btStartClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_stop, "field 'btStop' and method 'OnClick'");
    target.btStop = Utils.castView(view, R.id.bt_stop, "field 'btStop'", Button.class);
    btStopClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_app_guide, "field 'layoutAppGuide' and method 'OnClick'");
    target.layoutAppGuide = Utils.castView(view, R.id.layout_app_guide, "field 'layoutAppGuide'", RelativeLayout.class);
    layoutAppGuideClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  /**
   * Call this once, typically when the activity is torn down, to drop the references these
   * bindings hold.
   */
  @Override
  public void unbind() {
    Setting2Activity target = this.target;
    // Repeat calls fail here rather than silently succeeding, because target was nulled on the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other step, so a later call throws even if this one fails partway.
    this.target = null;

    // The local copy of target is used below because the field is already null; the activity's
    // view fields go back to null.
    target.imgBack = null;
    target.recordType = null;
    target.layoutRecordType = null;
    target.tv = null;
    target.shutdownTime = null;
    target.imgOn = null;
    target.imgOff = null;
    target.layoutSwitch = null;
    target.layoutLight = null;
    target.lightTime = null;
    target.layoutTime = null;
    target.versionName = null;
    target.layoutAppUpdate = null;
    target.layoutAbout = null;
    target.disDevices = null;
    target.btStart = null;
    target.btStop = null;
    target.layoutAppGuide = null;

    // Each anonymous listener captures the activity, so removing it stops the view from keeping
    // the activity reachable after unbind.
    imgBackClickView.setOnClickListener(null);
    imgBackClickView = null;
    layoutRecordTypeClickView.setOnClickListener(null);
    layoutRecordTypeClickView = null;
    layoutSwitchClickView.setOnClickListener(null);
    layoutSwitchClickView = null;
    layoutLightClickView.setOnClickListener(null);
    layoutLightClickView = null;
    layoutTimeClickView.setOnClickListener(null);
    layoutTimeClickView = null;
    layoutAppUpdateClickView.setOnClickListener(null);
    layoutAppUpdateClickView = null;
    layoutAboutClickView.setOnClickListener(null);
    layoutAboutClickView = null;
    disDevicesClickView.setOnClickListener(null);
    disDevicesClickView = null;
    btStartClickView.setOnClickListener(null);
    btStartClickView = null;
    btStopClickView.setOnClickListener(null);
    btStopClickView = null;
    layoutAppGuideClickView.setOnClickListener(null);
    layoutAppGuideClickView = null;
  }
}
