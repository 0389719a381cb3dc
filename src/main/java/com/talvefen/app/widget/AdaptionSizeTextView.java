/*
 * Shrinks its own text whenever a layout leaves it wrapped onto more than one line. It registers
 * itself as a global layout listener while attached to a window and unregisters on detach, so the
 * shrinking only runs while it is on screen.
 */
package com.talvefen.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 根据Textview的宽高自动调节字体大小
 */

public class AdaptionSizeTextView extends AppCompatTextView implements ViewTreeObserver.OnGlobalLayoutListener {

    public AdaptionSizeTextView(Context context) {
        this(context, null);
    }

    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptionSizeTextView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after every layout pass, not just the first, while the view is attached.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the super call, while the view tree observer it registered with at
        // attach time is still the one returned.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    // 超过一行时把字体缩小一个像素
    @Override
    public void onGlobalLayout() {
        int lineCount = getLineCount();
        if (lineCount > 1) {
            float realSize = getTextSize();
            // Changing the size requests a new layout, which fires this listener again, so the
            // text keeps shrinking one pixel per pass until it fits on one line; for example, 30px
            // text on two lines becomes 29px, then 28px, and so on.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize - 1);

        }
    }

}
