/*
 * Binds ScanBtActivity's layout views to its fields and routes clicks on the next, connect, search
 * and bottom-text views to the activity's OnClick. The activity-only constructor uses the window's
 * decor view as the search root and delegates to the two-argument form, which does all the
 * lookups. The four clickable views are also held here because unbind needs them to clear their
 * listeners after it has nulled the activity's fields. unbind may run only once per binding.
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

public class ScanBtActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind reads it into a local and throws if it is
   * already null.
   */
  private ScanBtActivity target;

  /**
   * Holds the raw view behind target.next; like the other three view fields, it exists solely so
   * unbind can clear its listener.
   */
  private View next;

  private View btn_conn;

  private View btn_search;

  private View tv_bottom;

  public ScanBtActivity_ViewBinding(ScanBtActivity target) {
    // The decor view contains the content view, so this works only after setContentView has run.
    this(target, target.getWindow().getDecorView());
  }

  public ScanBtActivity_ViewBinding(final ScanBtActivity target, View source) {
    this.target = target;

    View view;
    // Lookup and cast are split here because the untyped view is also needed for the listener; a
    // missing id makes findRequiredView throw.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'OnClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    next = view;
    // Each click on these views reaches the same OnClick, filtered by the debouncing listener so
    // fast double taps are not delivered twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // Views without click handling use findRequiredViewAsType, which combines lookup and cast and
    // throws on a missing id or wrong type.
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
    ScanBtActivity target = this.target;
    // Guards against double unbind: the binding is single-use once cleared.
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

    // Listeners are cleared after the activity's fields are nulled; both are needed so neither the
    // activity nor its views keep references to each other through this binding.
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
