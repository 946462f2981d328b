/*
 * A ViewPager adapter over a fixed list of prebuilt views and a parallel title array. Each page's
 * key object is the view itself, so isViewFromObject is a plain identity check. instantiateItem
 * adds a page's view to the pager and destroyItem removes it. titles needs at least as many
 * entries as there are views.
 */
package com.caltadex.jwdsvr268.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

public class FilePagerAdapter extends PagerAdapter {

    ArrayList<View> viewList;

    String[] titles;

    public FilePagerAdapter(ArrayList<View> viewArrayList, String[] titles) {
        this.viewList = viewArrayList;
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same prebuilt view that instantiateItem added for this position.
        container.removeView(viewList.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent and addView throws if it already has one, so a view
        // still attached elsewhere has all of its old parent's children removed first.
        ViewParent viewParent = viewList.get(position).getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeAllViews();

        }
        container.addView(viewList.get(position));

        return viewList.get(position);
    }
}
