/*
 * Stand-in for com.library.tabstrip.PagerSlidingTabStrip: astuetz's PagerSlidingTabStrip plus the
 * two setters the app calls that it lacks. setSelectedTextColor gives the selected tab's title its
 * own colour; setIndicatorinFollower(true) makes the indicator follow the title, as wide as the
 * title's text rather than the whole tab, sliding between titles while the pager scrolls.
 */
package com.library.tabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {
    private final Paint followerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener userListener;
    private Integer selectedTextColor;
    private boolean indicatorFollower;
    private int indicatorColor;
    private int position;
    private float positionOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        indicatorColor = super.getIndicatorColor();
        super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float offset, int offsetPixels) {
                position = pos;
                positionOffset = offset;
                invalidate();
                if (userListener != null) {
                    userListener.onPageScrolled(pos, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int pos) {
                applySelectedColor(pos);
                if (userListener != null) {
                    userListener.onPageSelected(pos);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (userListener != null) {
                    userListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /** Colour of the selected tab's title; the others keep setTextColor's colour. */
    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        applySelectedColor(currentItem());
    }

    /** true: the indicator is drawn only under the title text and follows it. */
    public void setIndicatorinFollower(boolean follower) {
        indicatorFollower = follower;
        super.setIndicatorColor(follower ? Color.TRANSPARENT : indicatorColor);
        invalidate();
    }

    @Override
    public void setIndicatorColor(int color) {
        indicatorColor = color;
        super.setIndicatorColor(indicatorFollower ? Color.TRANSPARENT : color);
    }

    @Override
    public int getIndicatorColor() {
        return indicatorColor;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        userListener = listener;
    }

    @Override
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        position = pager.getCurrentItem();
        super.setViewPager(pager);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        applySelectedColor(currentItem());
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        applySelectedColor(currentItem());
    }

    private int currentItem() {
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    private void applySelectedColor(int selected) {
        LinearLayout tabs = (LinearLayout) getChildAt(0);
        if (selectedTextColor == null || tabs == null) {
            return;
        }
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(i == selected ? selectedTextColor : getTextColor());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LinearLayout tabs = (LinearLayout) getChildAt(0);
        if (!indicatorFollower || isInEditMode() || tabs == null || position >= tabs.getChildCount()) {
            return;
        }
        float[] cur = textBounds(tabs.getChildAt(position));
        float left = cur[0];
        float right = cur[1];
        if (positionOffset > 0f && position + 1 < tabs.getChildCount()) {
            float[] next = textBounds(tabs.getChildAt(position + 1));
            left += (next[0] - left) * positionOffset;
            right += (next[1] - right) * positionOffset;
        }
        followerPaint.setColor(indicatorColor);
        int height = getHeight();
        canvas.drawRect(left, height - getIndicatorHeight(), right, height, followerPaint);
    }

    /** Left and right of the tab's title text, or of the whole tab when it has no text. */
    private float[] textBounds(View tab) {
        if (tab instanceof TextView) {
            TextView text = (TextView) tab;
            float width = Math.min(text.getPaint().measureText(text.getText().toString()), tab.getWidth());
            float left = tab.getLeft() + (tab.getWidth() - width) / 2f;
            return new float[]{left, left + width};
        }
        return new float[]{tab.getLeft(), tab.getRight()};
    }
}
