/*
 * Backs a ViewPager with a list of prebuilt views. Each page is the list's View object itself,
 * added to the container when the page is created and removed when it is destroyed, so views are
 * reused rather than inflated.
 */
package com.caltadex.jwdsvr268.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Describe: 图片适配器
 *
 */

public class ImageViewAdapter extends PagerAdapter {
    private List<View> viewList;

    public ImageViewAdapter(List<View> views){
        viewList = views;
    }
    @Override
    public int getCount() {
        return (viewList!=null)?viewList.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This check works only because instantiateItem returns the View itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
