/*
 * Wires the views of ScanBtActivity2's layout into its fields and sends clicks on four of them to
 * the activity's single OnClick method. The constructor looks up each id under the given root
 * view, stores the typed view on the activity, and keeps the raw clickable views here so their
 * listeners can be removed later. unbind reverses all of this exactly once: it nulls the
 * activity's view fields, then detaches and drops the four listeners.
 */
package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.view.loadText.FadeInTextView;

public class ScanBtActivity2_ViewBinding implements Unbinder {
  /**
   * The bound activity; set by the constructor and nulled by unbind, and a null value is how a
   * second unbind call is detected.
   */
  private ScanBtActivity2 target;

  /**
   * The raw clickable views (this and the three below) are kept only so unbind can remove their
   * click listeners.
   */
  private View next;

  private View btn_conn;

  private View btn_search;

  private View tv_bottom;

  public ScanBtActivity2_ViewBinding(ScanBtActivity2 target) {
    // Searches under the window's decor view, so the activity's content view must already be set
    // or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public ScanBtActivity2_ViewBinding(final ScanBtActivity2 target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the description string names both the
    // field and the OnClick method in that error.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'OnClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    next = view;
    // The debouncing listener drops rapid repeat clicks before forwarding the view to the
    // activity's OnClick, which tells the four views apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // These three views are only looked up and cast in one step; they get no click listener, so
    // unbind only nulls their fields.
    target.btListView = Utils.findRequiredViewAsType(source, R.id.bt_list_view, "field 'btListView'", ListView.class);
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", FadeInTextView.class);
    target.statusLayout = Utils.findRequiredViewAsType(source, R.id.status_Layout, "field 'statusLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_conn, "field 'btnConn' and method 'OnClick'");
    target.btnConn = Utils.castView(view, R.id.btn_conn, "field 'btnConn'", Button.class);
    btn_conn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'OnClick'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    btn_search = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.btnLayout = Utils.findRequiredViewAsType(source, R.id.btn_layout, "field 'btnLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_bottom, "field 'tvBottom' and method 'OnClick'");
    target.tvBottom = Utils.castView(view, R.id.tv_bottom, "field 'tvBottom'", TextView.class);
    tv_bottom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ScanBtActivity2 target = this.target;
    // A second unbind throws instead of silently passing, because target has already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next = null;
    target.btListView = null;
    target.deviceStatus = null;
    target.statusLayout = null;
    target.btnConn = null;
    target.btnSearch = null;
    target.btnLayout = null;
    target.tvBottom = null;

    // Removing the listeners stops the views from keeping the activity reachable through the
    // anonymous listener classes.
    next.setOnClickListener(null);
    next = null;
    btn_conn.setOnClickListener(null);
    btn_conn = null;
    btn_search.setOnClickListener(null);
    btn_search = null;
    tv_bottom.setOnClickListener(null);
    tv_bottom = null;
  }
}
