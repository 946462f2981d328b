/*
 * Inflates the user page, binds its views and mirrors a boolean preference, read with getWifiAuto
 * and written with setWifiAuto, in the isAuto field and in which of two images is shown. A click
 * on wifi_switch flips the flag, and switchWifiAuto then stores it and swaps the images. This
 * works only while the views are bound, from onCreateView until onDestroyView.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;

public class MyFragment extends Fragment {
    RelativeLayout titleLayout;
    ImageView headImg;
    TextView tvName;
    TextView tvSize;
    LinearLayout userInfo;
    ImageView imgOn;
    ImageView imgOff;
    LinearLayout wifiSwitch;
    boolean isAuto = false;
    Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_fragment, null);
        // Binding has to come before switchWifiAuto, which uses imgOn and imgOff.
        unbinder = ButterKnife.bind(this, view);
        isAuto = SharedPreferencesUtils.getWifiAuto();
        switchWifiAuto();
        return view;
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.head_img:
                break;
            case R.id.user_info:
                break;
            case R.id.wifi_switch:
                isAuto = !isAuto;
                switchWifiAuto();
                break;
        }
    }

    /**
     * Also writes the flag back when it was just read, as in onCreateView. When true it shows
     * imgOn and hides imgOff; when false it does the reverse.
     */
    private void switchWifiAuto() {
        SharedPreferencesUtils.setWifiAuto(isAuto);
        if (isAuto) {
            imgOn.setVisibility(View.VISIBLE);
            imgOff.setVisibility(View.GONE);
        } else {
            imgOn.setVisibility(View.GONE);
            imgOff.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views and listeners; after this the view fields are null.
        unbinder.unbind();
    }
}
