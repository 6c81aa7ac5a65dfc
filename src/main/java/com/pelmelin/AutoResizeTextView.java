/*
 * Shrinks the text size in one-pixel steps until the text's measured width fits the view's inner
 * width, or until the 8sp floor is reached. Each fit starts again from the last size set through
 * setTextSize, so shorter text grows back. A fit runs after every layout and every text change.
 * The fit sets its size through super.setTextSize so that the remembered maximum is left alone.
 */
package com.pelmelin;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks until it fits its width, down to MIN_TEXT_SIZE_SP; it grows back
 * to the size it was given when the text is short again.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * The size in pixels that each fit starts from; only the constructor and the setTextSize
     * override change it.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth() is 0 before the first layout, so this fit returns at once and onLayout does
        // the work later.
        fitText(getWidth());
    }

    private void fitText(int viewWidth) {
        int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        // A copy, so measuring at trial sizes leaves the paint used for drawing untouched.
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > minSize && paint.measureText(text) > available) {
            // Example: starting at 40px with a floor of 8px, the loop tries 39, 38 and so on, and
            // stops at the first size that fits or at 8.
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        // An unchanged size is not set again on every layout.
        if (size != getTextSize()) {
            // Calling the override here would reset maxTextSize to the shrunk size, and the text
            // could never grow back.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
