/*
 * Binds the views of a RealTranFragment layout into the fragment's fields: a log text, two
 * editable result fields, language labels, several action texts and an image. Clicks on seven of
 * these views go to the fragment's OnClick method. Those seven views are also held in this
 * object's fields, so unbind can remove their listeners after it has nulled every fragment field.
 * Construction must finish before the fragment uses any bound field, and unbind can run only once,
 * because a second call finds target null and throws.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

public class RealTranFragment_ViewBinding implements Unbinder {
  /**
   * Cleared first in unbind, so a repeat call is caught at its null check.
   */
  private RealTranFragment target;

  /**
   * One field per clickable view, in the order they are bound; unbind clears them in the same
   * order.
   */
  private View view2131296649;

  private View view2131296664;

  private View view2131296673;

  private View view2131296674;

  private View view2131296507;

  private View view2131296639;

  private View view2131296644;

  public RealTranFragment_ViewBinding(final RealTranFragment target, View source) {
    this.target = target;

    View view;
    target.tvLog = Utils.findRequiredViewAsType(source, R.id.tv_log, "field 'tvLog'", TextView.class);
    // edResult and tranResult are bound as EditText, so the views with these ids must be EditText
    // or a subclass, or the type check throws with the quoted field name.
    target.edResult = Utils.findRequiredViewAsType(source, R.id.ed_result, "field 'edResult'", EditText.class);
    target.tranResult = Utils.findRequiredViewAsType(source, R.id.tran_result, "field 'tranResult'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tran_setting, "field 'tranSetting' and method 'OnClick'");
    target.tranSetting = Utils.castView(view, R.id.tran_setting, "field 'tranSetting'", TextView.class);
    view2131296649 = view;
    // All seven listeners call the same OnClick with the clicked view. OnClick therefore has to
    // tell tran_setting, tv_edit, tv_save, tv_share, recLang, tranLang and tran_img apart by id.
    // The debouncing base class filters rapid repeat clicks first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_edit, "field 'tvEdit' and method 'OnClick'");
    target.tvEdit = Utils.castView(view, R.id.tv_edit, "field 'tvEdit'", TextView.class);
    view2131296664 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_save, "field 'tvSave' and method 'OnClick'");
    target.tvSave = Utils.castView(view, R.id.tv_save, "field 'tvSave'", TextView.class);
    view2131296673 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_share, "field 'tvShare' and method 'OnClick'");
    target.tvShare = Utils.castView(view, R.id.tv_share, "field 'tvShare'", TextView.class);
    view2131296674 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.recLang, "field 'recLang' and method 'OnClick'");
    target.recLang = Utils.castView(view, R.id.recLang, "field 'recLang'", TextView.class);
    view2131296507 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tranLang, "field 'tranLang' and method 'OnClick'");
    target.tranLang = Utils.castView(view, R.id.tranLang, "field 'tranLang'", TextView.class);
    view2131296639 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // tranLayout, tvFrom and tvTo are bound without listeners and are not touched again until
    // unbind.
    target.tranLayout = Utils.findRequiredViewAsType(source, R.id.tran_layout, "field 'tranLayout'", LinearLayout.class);
    target.tvFrom = Utils.findRequiredViewAsType(source, R.id.tv_from, "field 'tvFrom'", TextView.class);
    target.tvTo = Utils.findRequiredViewAsType(source, R.id.tv_to, "field 'tvTo'", TextView.class);
    // tranImg is the only clickable view bound as an ImageView; the other six are TextViews.
    view = Utils.findRequiredView(source, R.id.tran_img, "field 'tranImg' and method 'OnClick'");
    target.tranImg = Utils.castView(view, R.id.tran_img, "field 'tranImg'", ImageView.class);
    view2131296644 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    RealTranFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvLog = null;
    target.edResult = null;
    target.tranResult = null;
    target.tranSetting = null;
    target.tvEdit = null;
    target.tvSave = null;
    target.tvShare = null;
    target.recLang = null;
    target.tranLang = null;
    target.tranLayout = null;
    target.tvFrom = null;
    target.tvTo = null;
    target.tranImg = null;

    // Listeners are removed after the fragment fields are nulled, which works because this
    // object's own fields still reference the views.
    view2131296649.setOnClickListener(null);
    view2131296649 = null;
    view2131296664.setOnClickListener(null);
    view2131296664 = null;
    view2131296673.setOnClickListener(null);
    view2131296673 = null;
    view2131296674.setOnClickListener(null);
    view2131296674 = null;
    view2131296507.setOnClickListener(null);
    view2131296507 = null;
    view2131296639.setOnClickListener(null);
    view2131296639 = null;
    view2131296644.setOnClickListener(null);
    view2131296644 = null;
  }
}
