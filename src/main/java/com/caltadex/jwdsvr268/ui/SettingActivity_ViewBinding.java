/*
 * Wires a SettingActivity to its layout. The constructor looks up each view by id and stores it in
 * the activity's fields, and it hooks each clickable view to a debounced listener. It also keeps
 * its own reference to every clickable view, so unbind() can detach those listeners later.
 * unbind() may run only once; it nulls the activity's view fields, and a second call throws. The
 * one-argument constructor searches the window's decor view, so the activity must have set its
 * content view before binding.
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

/**
 * Binds SettingActivity's views. The nine clickable views all go to target.OnClick, which
 * branches on the view id.
 */
public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; set to null in unbind(), which is how a second unbind() is detected.
   */
  private SettingActivity target;

  /**
   * Each *ClickView field holds the same View object whose listener was set, so unbind() can
   * remove that listener even after the activity's field has been nulled.
   */
  private View disDevicesClickView;

  private View imgBackClickView;

  private View layoutAboutClickView;

  private View layoutRecLangClickView;

  private View layoutRecordTypeClickView;

  private View layoutBackLightClickView;

  private View layoutShutdownClickView;

  private View layoutSwitchClickView;

  private View layoutAppUpdateClickView;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // The decor view is the root of the activity's whole window, so any id from the content layout
    // can be found from it once setContentView has run.
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    // Reused for every clickable view: it is found once, cast into the activity field, remembered
    // for unbind() and given its listener.
    View view;
    // Finds the view and casts it in one step; the quoted text is used only in the error raised
    // when the id is missing or the type does not match.
    target.tv = Utils.findRequiredViewAsType(source, R.id.tv1, "field 'tv'", TextView.class);
    target.versionName = Utils.findRequiredViewAsType(source, R.id.version_name, "field 'versionName'", TextView.class);
    target.recLang = Utils.findRequiredViewAsType(source, R.id.rec_lang, "field 'recLang'", TextView.class);
    target.recordType = Utils.findRequiredViewAsType(source, R.id.record_type, "field 'recordType'", TextView.class);
    target.lightTime = Utils.findRequiredViewAsType(source, R.id.light_time, "field 'lightTime'", TextView.class);
    target.shutdownTime = Utils.findRequiredViewAsType(source, R.id.shutdown_time, "field 'shutdownTime'", TextView.class);
    target.imgOff = Utils.findRequiredViewAsType(source, R.id.img_off, "field 'imgOff'", ImageView.class);
    target.imgOn = Utils.findRequiredViewAsType(source, R.id.img_on, "field 'imgOn'", ImageView.class);
    // Clickable views are looked up as plain Views first, so the same object can be cast into the
    // activity field and also kept for unbind(); the message names both the field and the click
    // method that need it.
    view = Utils.findRequiredView(source, R.id.dis_devices, "field 'disDevices' and method 'OnClick'");
    target.disDevices = Utils.castView(view, R.id.dis_devices, "field 'disDevices'", Button.class);
    disDevicesClickView = view;
    // The debouncing listener keeps rapid repeated taps from each reaching OnClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Uses the captured constructor argument; unbind() removes this listener, so after
        // unbinding no click reaches the activity through it.
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'OnClick'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackClickView = view;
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
    view = Utils.findRequiredView(source, R.id.layout_rec_lang, "field 'layoutRecLang' and method 'OnClick'");
    target.layoutRecLang = Utils.castView(view, R.id.layout_rec_lang, "field 'layoutRecLang'", RelativeLayout.class);
    layoutRecLangClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_record_type, "field 'layoutRecordType' and method 'OnClick'");
    target.layoutRecordType = Utils.castView(view, R.id.layout_record_type, "field 'layoutRecordType'", RelativeLayout.class);
    layoutRecordTypeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_back_light, "field 'layoutBackLight' and method 'OnClick'");
    target.layoutBackLight = Utils.castView(view, R.id.layout_back_light, "field 'layoutBackLight'", RelativeLayout.class);
    layoutBackLightClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_shutdown, "field 'layoutShutdown' and method 'OnClick'");
    target.layoutShutdown = Utils.castView(view, R.id.layout_shutdown, "field 'layoutShutdown'", RelativeLayout.class);
    layoutShutdownClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_switch, "field 'layoutSwitch' and method 'OnClick'");
    // This one is cast to LinearLayout while the other layouts are RelativeLayout; castView fails
    // if the view in the layout is of a different type.
    target.layoutSwitch = Utils.castView(view, R.id.layout_switch, "field 'layoutSwitch'", LinearLayout.class);
    layoutSwitchClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_app_update, "field 'layoutAppUpdate' and method 'OnClick'");
    target.layoutAppUpdate = Utils.castView(view, R.id.layout_app_update, "field 'layoutAppUpdate'", RelativeLayout.class);
    layoutAppUpdateClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  /**
   * Order matters: the target is cleared first so a repeated call is caught, then the activity's
   * view fields, then the listeners that still reference the activity.
   */
  @Override
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references to its views so they are not held through these fields after
    // unbinding.
    target.tv = null;
    target.versionName = null;
    target.recLang = null;
    target.recordType = null;
    target.lightTime = null;
    target.shutdownTime = null;
    target.imgOff = null;
    target.imgOn = null;
    target.disDevices = null;
    target.imgBack = null;
    target.layoutAbout = null;
    target.layoutRecLang = null;
    target.layoutRecordType = null;
    target.layoutBackLight = null;
    target.layoutShutdown = null;
    target.layoutSwitch = null;
    target.layoutAppUpdate = null;

    // Removing each listener breaks the link from the view to the anonymous listener, which
    // captures the activity.
    disDevicesClickView.setOnClickListener(null);
    disDevicesClickView = null;
    imgBackClickView.setOnClickListener(null);
    imgBackClickView = null;
    layoutAboutClickView.setOnClickListener(null);
    layoutAboutClickView = null;
    layoutRecLangClickView.setOnClickListener(null);
    layoutRecLangClickView = null;
    layoutRecordTypeClickView.setOnClickListener(null);
    layoutRecordTypeClickView = null;
    layoutBackLightClickView.setOnClickListener(null);
    layoutBackLightClickView = null;
    layoutShutdownClickView.setOnClickListener(null);
    layoutShutdownClickView = null;
    layoutSwitchClickView.setOnClickListener(null);
    layoutSwitchClickView = null;
    layoutAppUpdateClickView.setOnClickListener(null);
    layoutAppUpdateClickView = null;
  }
}
