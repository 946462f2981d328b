/*
 * Connects SyncFileActivity's fields and click handler to its layout. The constructor looks up the
 * two buttons and the list by ID and stores them in the target's fields. It gives both buttons a
 * debouncing listener that calls onViewClicked with the clicked view. The one-argument form
 * searches the window's decor view, so the content view must already be set. unbind clears the
 * fields and listeners, and a second call throws IllegalStateException.
 */
package com.caltadex.jwdsvr268.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

public class SyncFileActivity_ViewBinding implements Unbinder {
  private SyncFileActivity target;

  /**
   * Kept only so unbind can remove the listener set on this button.
   */
  private View syncFileClickView;

  private View startFileClickView;

  public SyncFileActivity_ViewBinding(SyncFileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SyncFileActivity_ViewBinding(final SyncFileActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.sync_file, "field 'syncFile' and method 'onViewClicked'");
    target.syncFile = Utils.castView(view, R.id.sync_file, "field 'syncFile'", Button.class);
    syncFileClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.start_file, "field 'startFile' and method 'onViewClicked'");
    target.startFile = Utils.castView(view, R.id.start_file, "field 'startFile'", Button.class);
    startFileClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.syncList = Utils.findRequiredViewAsType(source, R.id.sync_list, "field 'syncList'", ListView.class);
  }

  @Override
  public void unbind() {
    SyncFileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.syncFile = null;
    target.startFile = null;
    target.syncList = null;

    syncFileClickView.setOnClickListener(null);
    syncFileClickView = null;
    startFileClickView.setOnClickListener(null);
    startFileClickView = null;
  }
}
