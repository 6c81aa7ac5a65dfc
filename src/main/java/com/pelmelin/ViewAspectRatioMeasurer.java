package com.pelmelin;

import android.view.View;

/**
 * Used to handle the common work to make a view obey a target aspect ratio.
 *
 * It requires the target aspect ratio to be known.
 *
 */
public class ViewAspectRatioMeasurer  {

    /**
     * The desired width divided by desired height, e.g. 1 for a square view, 2 for a view whose width is double its height.
     */
    private double aspectRatio;

    private Integer measuredWidth = null;

    private Integer measuredHeight = null;


    public ViewAspectRatioMeasurer(final double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec, this.aspectRatio);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = widthMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = heightMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
            // Possibly pointless case
            // Mutually exclusive dimensions specified. Ignore the aspect ratio but just fit within them
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            // If the height is fixed, set the width according to the aspect ratio and the set height
            this.measuredWidth = Math.min(widthSize, (int)(heightSize * aspectRatio));
            this.measuredHeight = (int)(this.measuredWidth / aspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            // If the width is fixed, set the height to respect aspect ratio
            this.measuredHeight = Math.min(heightSize, (int)(widthSize / aspectRatio));
            this.measuredWidth = (int)(this.measuredHeight * aspectRatio);
        } else {
            // Neither dimensions fixed. Use the aspect ratio to grow within the bounds specified by the measure specs.
            // First presume that the height will fill all available height. If this leads to the width exceeding the available width,
            // then the width will fit exactly.
            if (widthSize > heightSize * aspectRatio) {
                this.measuredHeight = heightSize;
                this.measuredWidth = (int)(this.measuredHeight * aspectRatio);
            } else {
                this.measuredWidth = widthSize;
                this.measuredHeight = (int)(this.measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredWidth() {
        if (this.measuredWidth == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        } else {
            return this.measuredWidth;
        }
    }

    public int getMeasuredHeight() {
        if (this.measuredHeight == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        } else {
            return this.measuredHeight;
        }
    }

}
