/*
 * Binds a FileFragment's view pager, tab strip, search views and title layout into its fields, and
 * sends clicks on the search icon and the cancel-search text to its OnClick method. Both clickable
 * views are also kept here, so unbind can remove their listeners after clearing the fragment's
 * fields. unbind throws if it is called twice.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.view.ClearEditText;
import com.library.tabstrip.PagerSlidingTabStrip;

public class FileFragment_ViewBinding implements Unbinder {
  private FileFragment target;

  private View view2131296551;

  private View view2131296318;

  public FileFragment_ViewBinding(final FileFragment target, View source) {
    this.target = target;

    View view;
    // ViewPager comes from the support library, so the layout must use that class or a subclass,
    // or the type check throws.
    target.fileViewpager = Utils.findRequiredViewAsType(source, R.id.file_viewpager, "field 'fileViewpager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.searchFile, "field 'searchFile' and method 'OnClick'");
    target.searchFile = Utils.castView(view, R.id.searchFile, "field 'searchFile'", ImageView.class);
    view2131296551 = view;
    // Both listeners call OnClick with the clicked view, so that method has to dispatch on the
    // view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.searchEdit, "field 'searchEdit'", ClearEditText.class);
    view = Utils.findRequiredView(source, R.id.cancelSearch, "field 'cancelSearch' and method 'OnClick'");
    target.cancelSearch = Utils.castView(view, R.id.cancelSearch, "field 'cancelSearch'", TextView.class);
    view2131296318 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.searchLayout, "field 'searchLayout'", LinearLayout.class);
    // pagerTab is bound without a listener, so its clicks are not routed through OnClick.
    target.pagerTab = Utils.findRequiredViewAsType(source, R.id.pager_tab, "field 'pagerTab'", PagerSlidingTabStrip.class);
  }

  @Override
  public void unbind() {
    FileFragment target = this.target;
    // A second unbind fails here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fileViewpager = null;
    target.searchFile = null;
    target.titleLayout = null;
    target.searchEdit = null;
    target.cancelSearch = null;
    target.searchLayout = null;
    target.pagerTab = null;

    view2131296551.setOnClickListener(null);
    view2131296551 = null;
    view2131296318.setOnClickListener(null);
    view2131296318 = null;
  }
}
