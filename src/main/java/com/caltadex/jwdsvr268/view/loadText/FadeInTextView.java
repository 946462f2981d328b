package com.caltadex.jwdsvr268.view.loadText;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Status text whose suffix (e.g. "...") fades in one character after another, over and over,
 * until stopped. stopFadeInAnimation() leaves the text as it is, so a text set just before stays.
 */
public class FadeInTextView extends TextView {

    private static final long CHAR_DURATION = 500;

    private String baseText = "";
    private String suffix = "";
    private ValueAnimator animator;

    public FadeInTextView(Context context) {
        super(context);
    }

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param text           the fixed text, shown at once
     * @param animatedSuffix the characters that fade in after it while animating
     */
    public void setTextString(String text, String animatedSuffix) {
        baseText = text == null ? "" : text;
        suffix = animatedSuffix == null ? "" : animatedSuffix;
        setText(baseText);
    }

    public void startFadeInAnimation() {
        stopFadeInAnimation();
        setText(baseText);
        if (suffix.length() == 0) {
            return;
        }
        animator = ValueAnimator.ofFloat(0, suffix.length());
        animator.setDuration(CHAR_DURATION * suffix.length());
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void stopFadeInAnimation() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    public boolean isLoading() {
        return animator != null;
    }

    /**
     * @param value characters of the suffix shown so far; the fraction is the alpha of the last one
     */
    private void showProgress(float value) {
        int full = Math.min((int) value, suffix.length());
        float fraction = value - full;
        SpannableStringBuilder builder = new SpannableStringBuilder(baseText);
        builder.append(suffix, 0, full);
        if (full < suffix.length()) {
            int start = builder.length();
            builder.append(suffix.charAt(full));
            int color = getCurrentTextColor();
            int alpha = (int) (Color.alpha(color) * fraction);
            builder.setSpan(new ForegroundColorSpan((color & 0x00FFFFFF) | (alpha << 24)),
                    start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopFadeInAnimation();
        super.onDetachedFromWindow();
    }
}
