/*
 * Wires the views of a File2Fragment layout into the fragment's fields and sends clicks on five of
 * them to its onViewClicked method. The constructor finds each view in the source hierarchy,
 * checks it against the field's type and stores it on the target. The five clickable views are
 * also kept in this object's own fields, so unbind can detach their listeners after it has cleared
 * the target's fields. The constructor must run before the fragment uses any bound field, and
 * unbind may be called only once.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.view.ClearEditText;

public class File2Fragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views; unbind sets it to null, which is how a second unbind call is
   * detected.
   */
  private File2Fragment target;

  /**
   * Each clickable view is held here as well as on the target, because unbind nulls the target's
   * fields before it removes the listeners.
   */
  private View view2131296551;

  private View view2131296318;

  private View view2131296358;

  private View view2131296662;

  private View view2131296660;

  public File2Fragment_ViewBinding(final File2Fragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description in its message when the layout has no such id,
    // so a layout change fails at bind time rather than as a later null.
    view = Utils.findRequiredView(source, R.id.searchFile, "field 'searchFile' and method 'onViewClicked'");
    target.searchFile = Utils.castView(view, R.id.searchFile, "field 'searchFile'", ImageView.class);
    view2131296551 = view;
    // Every listener forwards to the same onViewClicked, which must tell the views apart by id;
    // the debouncing base class filters rapid repeat clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.searchEdit, "field 'searchEdit'", ClearEditText.class);
    view = Utils.findRequiredView(source, R.id.cancelSearch, "field 'cancelSearch' and method 'onViewClicked'");
    target.cancelSearch = Utils.castView(view, R.id.cancelSearch, "field 'cancelSearch'", TextView.class);
    view2131296318 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.searchLayout, "field 'searchLayout'", LinearLayout.class);
    target.fileList = Utils.findRequiredViewAsType(source, R.id.file_list, "field 'fileList'", ListView.class);
    target.noFile = Utils.findRequiredViewAsType(source, R.id.noFile, "field 'noFile'", TextView.class);
    // Bound as a plain View with no cast, so a view of any type with this id is accepted.
    target.recordView = Utils.findRequiredView(source, R.id.recordView, "field 'recordView'");
    view = Utils.findRequiredView(source, R.id.edit_file, "field 'editFile' and method 'onViewClicked'");
    target.editFile = Utils.castView(view, R.id.edit_file, "field 'editFile'", TextView.class);
    view2131296358 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'onViewClicked'");
    target.tvCancel = Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    view2131296662 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_all, "field 'tvAll' and method 'onViewClicked'");
    target.tvAll = Utils.castView(view, R.id.tv_all, "field 'tvAll'", TextView.class);
    view2131296660 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    File2Fragment target = this.target;
    // Clearing target first makes a repeated unbind throw here instead of dereferencing fields
    // that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchFile = null;
    target.titleLayout = null;
    target.searchEdit = null;
    target.cancelSearch = null;
    target.searchLayout = null;
    target.fileList = null;
    target.noFile = null;
    target.recordView = null;
    target.editFile = null;
    target.tvCancel = null;
    target.tvAll = null;

    // Removing the listener drops the anonymous class's captured reference to the fragment, which
    // would otherwise stay reachable through the view.
    view2131296551.setOnClickListener(null);
    view2131296551 = null;
    view2131296318.setOnClickListener(null);
    view2131296318 = null;
    view2131296358.setOnClickListener(null);
    view2131296358 = null;
    view2131296662.setOnClickListener(null);
    view2131296662 = null;
    view2131296660.setOnClickListener(null);
    view2131296660 = null;
  }
}
