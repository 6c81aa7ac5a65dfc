/*
 * Keeps each thumb as a fraction of the range, where 0 is absoluteMin and 1 is absoluteMax, and
 * normalizedMin is kept no greater than normalizedMax. Values passed to the setters are mapped
 * from the Number range to such a fraction. Touches are mapped from screen x across a track that
 * is inset by the thumb radius at each end. ACTION_DOWN picks the nearer thumb, and each later
 * move and the release move that thumb and clamp it against the other. Listener calls turn the
 * fractions back into absoluteMin's own Number type.
 */
package com.pelmelin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range within [absoluteMin, absoluteMax]. The thumbs can't
 * cross. While a thumb is dragged the change listener is told (when notifyWhileDragging is on),
 * and when it is released the stop-tracking listener is told.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public interface OnRangeSeekBarStopTrackingTouchListener<T> {
        void onRangeSeekBarStopTrackingTouch(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private enum Thumb { MIN, MAX }

    /**
     * Kept only for its runtime class, which decides the Number type that denormalize returns.
     */
    private final T absoluteMin;
    private final double absoluteMinValue;
    private final double absoluteMaxValue;
    /**
     * 12dp in pixels; it is both the thumb radius and the track's inset at each end.
     */
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fractions in 0..1; the setters and trackTouch clamp the moved thumb against the other, so
     * min never passes max.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private Thumb pressedThumb;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> changeListener;
    private OnRangeSeekBarStopTrackingTouchListener<T> stopTrackingListener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        absoluteMinValue = absoluteMin.doubleValue();
        absoluteMaxValue = absoluteMax.doubleValue();
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekBarStopTrackingTouchListener(OnRangeSeekBarStopTrackingTouchListener<T> listener) {
        stopTrackingListener = listener;
    }

    public void setSelectedMinValue(T value) {
        // A min above the current max is pinned to the max, so to raise both thumbs past the
        // current max, set the max first.
        normalizedMin = Math.min(normalize(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Likewise, a max below the current min is pinned to the min.
        normalizedMax = Math.max(normalize(value), normalizedMin);
        invalidate();
    }

    /** The track's inset from each side: the thumbs' centres never come closer to the edges. */
    public float getPadding() {
        return thumbRadius;
    }

    private double normalize(T value) {
        // An empty range would divide by zero, so every value then sits at the left end.
        if (absoluteMaxValue == absoluteMinValue) {
            return 0d;
        }
        // Example: on a range of 2..6, the value 3 gives (3 - 2) / 4 = 0.25; values outside the
        // range clamp to 0 or 1.
        double normalized = (value.doubleValue() - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
        return Math.min(1d, Math.max(0d, normalized));
    }

    @SuppressWarnings("unchecked")
    private T denormalize(double normalized) {
        // Integer and Long are rounded, not truncated, so 0.5 of a 0..5 Integer range gives 3. Any
        // other Number type comes back as a Double.
        double value = absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue);
        if (absoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        } else if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        // Example: a width of 400 and a radius of 12 put the fraction 0.25 at 12 + 0.25 * 376 =
        // 106.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float screenX) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or when the view is narrower than two radii, every touch maps to 0.
        if (width <= 0) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (screenX - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width, or 200px when the parent sets no limit. The height is one thumb
        // diameter plus 4px, cut down to the parent's limit if there is one.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (thumbRadius * 2 + 4);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // The track is half a radius tall, centred vertically.
        float trackHalf = thumbRadius / 4;
        paint.setColor(Color.GRAY);
        canvas.drawRect(new RectF(thumbRadius, centerY - trackHalf, getWidth() - thumbRadius, centerY + trackHalf), paint);
        paint.setColor(Color.rgb(51, 181, 229));
        // The selected stretch, drawn over the gray track between the two thumb centres.
        canvas.drawRect(new RectF(toScreenX(normalizedMin), centerY - trackHalf, toScreenX(normalizedMax), centerY + trackHalf), paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toScreenX(normalizedMin), centerY, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMax), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = closestThumb(event.getX());
                setPressed(true);
                // Stops a scrolling parent from taking the drag over once the drag has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The thumb jumps to the touch point at once, not only on the first move.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // The release applies its last position before the stop listener hears the
                    // final values, whether or not notifyWhileDragging is on.
                    trackTouch(event.getX());
                    pressedThumb = null;
                    setPressed(false);
                    if (stopTrackingListener != null) {
                        stopTrackingListener.onRangeSeekBarStopTrackingTouch(this, denormalize(normalizedMin), denormalize(normalizedMax));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private Thumb closestThumb(float x) {
        float minDistance = Math.abs(x - toScreenX(normalizedMin));
        float maxDistance = Math.abs(x - toScreenX(normalizedMax));
        // Equal distances also happen when a touch lies exactly midway between two separate
        // thumbs; x is then right of the min thumb, so MAX is chosen.
        if (minDistance == maxDistance) {
            // thumbs on top of each other: the one that can move towards the touch
            return x < toScreenX(normalizedMin) ? Thumb.MIN : Thumb.MAX;
        }
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouch(float x) {
        double normalized = toNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            normalizedMin = Math.min(normalized, normalizedMax);
        } else {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
        // The change listener hears only while notifyWhileDragging is on; the position and the
        // redraw change either way.
        if (notifyWhileDragging && changeListener != null) {
            changeListener.onRangeSeekBarValuesChanged(this, denormalize(normalizedMin), denormalize(normalizedMax));
        }
    }
}
