/*
 * EditText whose right-hand compound drawable acts as a clear button. The icon comes from the XML
 * right drawable or, failing that, from a default drawable. It is sized once and hidden at start.
 * Touches are hit-tested against the icon's column when the finger lifts.
 */
package com.caltadex.jwdsvr268.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.caltadex.jwdsvr268.R;

/**
 * EditText with a clear icon at its right end; a tap on the icon empties the text. The owner
 * decides when the icon shows (setClearIconVisible), typically while there is text.
 */
public class ClearEditText extends EditText {

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        // Passes the platform editTextStyle so the view keeps the normal EditText look when it is
        // inflated from XML.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 is the right drawable, so a right drawable set in XML is reused as the clear
        // icon.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(context, R.drawable.view_clear);
        }
        // setCompoundDrawables draws a drawable only within the bounds set on it, so the icon is
        // given its intrinsic size here once.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot is swapped; the left, top and bottom drawables are passed back
        // unchanged.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The icon column runs from width minus totalPaddingRight to width minus paddingRight. For
        // example, with a width of 300, paddingRight of 10, a 24-pixel icon and no drawable
        // padding, taps at x from 266 to 290 clear the text. The y position is not checked, and
        // only the lift (ACTION_UP) is handled here.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()
                && event.getX() <= getWidth() - getPaddingRight()) {
            setText("");
            // The lift is consumed, so EditText does not also handle it.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
