/*
 * Finds MyFragment's title layout, head image, name and size texts, user info row, on/off images
 * and switch row in the inflated layout, and assigns them to the fragment's fields. The head
 * image, user info row and switch row also get click listeners that call onViewClicked. Those
 * three views are kept in this object's fields so unbind can detach their listeners. The
 * fragment's onCreateView gets this object from ButterKnife.bind and calls unbind from
 * onDestroyView.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.jwdsvr268.R;

public class MyFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind, so a second unbind throws.
   */
  private MyFragment target;

  private View view2131296401;

  private View view2131296694;

  private View view2131296702;

  public MyFragment_ViewBinding(final MyFragment target, View source) {
    this.target = target;

    View view;
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.head_img, "field 'headImg' and method 'onViewClicked'");
    target.headImg = Utils.castView(view, R.id.head_img, "field 'headImg'", ImageView.class);
    view2131296401 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tv_size, "field 'tvSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.user_info, "field 'userInfo' and method 'onViewClicked'");
    target.userInfo = Utils.castView(view, R.id.user_info, "field 'userInfo'", LinearLayout.class);
    view2131296694 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // MyFragment.switchWifiAuto reads these two fields right after bind returns, so they must
    // resolve here.
    target.imgOn = Utils.findRequiredViewAsType(source, R.id.img_on, "field 'imgOn'", ImageView.class);
    target.imgOff = Utils.findRequiredViewAsType(source, R.id.img_off, "field 'imgOff'", ImageView.class);
    // Clicks here reach the wifi_switch case in onViewClicked, which flips the fragment's isAuto
    // flag.
    view = Utils.findRequiredView(source, R.id.wifi_switch, "field 'wifiSwitch' and method 'onViewClicked'");
    target.wifiSwitch = Utils.castView(view, R.id.wifi_switch, "field 'wifiSwitch'", LinearLayout.class);
    view2131296702 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    MyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleLayout = null;
    target.headImg = null;
    target.tvName = null;
    target.tvSize = null;
    target.userInfo = null;
    target.imgOn = null;
    target.imgOff = null;
    target.wifiSwitch = null;

    // Detaching each listener drops its captured reference to the fragment.
    view2131296401.setOnClickListener(null);
    view2131296401 = null;
    view2131296694.setOnClickListener(null);
    view2131296694 = null;
    view2131296702.setOnClickListener(null);
    view2131296702 = null;
  }
}
