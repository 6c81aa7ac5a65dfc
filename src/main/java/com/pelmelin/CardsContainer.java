package com.pelmelin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class CardsContainer extends LinearLayout {

    private static final double VIEW_ASPECT_RATIO = 1.5;

    private ViewAspectRatioMeasurer varm = new ViewAspectRatioMeasurer(VIEW_ASPECT_RATIO);

    public CardsContainer(Context context) {
        super(context);
    }

    public CardsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent's specs are replaced by exact specs of the measurer's width and height for the
     * 1.5 ratio before LinearLayout lays out its children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("RSTGAME", "w h: " + widthMeasureSpec + " " + heightMeasureSpec);
        varm.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(varm.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(varm.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

}
