/*
 * Robolectric tests for the custom views, driven by synthetic touch events and exact-size layout
 * passes. touch sends one MotionEvent at the given coordinates. pullDown makes a down, move and up
 * drag from y 10 to y 300. layout measures and places a view at an exact width and height, which
 * the views need before their widths mean anything.
 */
package com.pelmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void pullDown(View list) {
        touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        touch(list, MotionEvent.ACTION_MOVE, 10, 300);
        touch(list, MotionEvent.ACTION_UP, 10, 300);
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void seekBarThumbsCannotCrossAndReportTheirValues() {
        RangeSeekBar<Float> bar = new RangeSeekBar<>(2f, 6f, context);
        // Gives the bar a parent, because its ACTION_DOWN handling calls
        // getParent().requestDisallowInterceptTouchEvent, which needs a non-null parent.
        new android.widget.FrameLayout(context).addView(bar);
        layout(bar, 400, 40);
        float pad = bar.getPadding();
        // The track length, so a touch at pad + track * f lands on the fraction f.
        float track = 400 - 2 * pad;
        List<Float[]> changes = new ArrayList<>();
        List<Float[]> stops = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener((b, min, max) -> changes.add(new Float[]{min, max}));
        bar.setOnRangeSeekBarStopTrackingTouchListener((b, min, max) -> stops.add(new Float[]{min, max}));
        // On the 2..6 range, 3 and 5 are the fractions 0.25 and 0.75.
        bar.setSelectedMinValue(3f);
        bar.setSelectedMaxValue(5f);

        // A touch at 0.25 picks the min thumb; dragging it to 0.9 clamps it at the max thumb's
        // 0.75, so both stop values are 5.
        touch(bar, MotionEvent.ACTION_DOWN, pad + track / 4, 20);
        touch(bar, MotionEvent.ACTION_MOVE, pad + track * 0.9f, 20);
        // notifyWhileDragging is still off, so the drag reports nothing to the change listener.
        assertTrue(changes.isEmpty());
        touch(bar, MotionEvent.ACTION_UP, pad + track * 0.9f, 20);
        assertEquals(5f, stops.get(0)[0], 0.01f);
        assertEquals(5f, stops.get(0)[1], 0.01f);

        bar.setNotifyWhileDragging(true);
        // Both thumbs now sit at 0.75, and a touch 2px to their right picks MAX by the tie rule;
        // dragging to the edge then moves it to 1, which is 6.
        touch(bar, MotionEvent.ACTION_DOWN, pad + track * 0.75f + 2, 20);
        touch(bar, MotionEvent.ACTION_MOVE, 400, 20);
        assertEquals(6f, changes.get(changes.size() - 1)[1], 0.01f);
        touch(bar, MotionEvent.ACTION_UP, 400, 20);
        assertEquals(5f, stops.get(1)[0], 0.01f);
        assertEquals(6f, stops.get(1)[1], 0.01f);
    }

    @Test
    public void filterLetsOnlyWholeNumbersInItsRangeThrough() {
        EditTextFilter filter = new EditTextFilter("1", "10000");
        SpannableStringBuilder text = new SpannableStringBuilder("20");
        // Appending "0" to "20" gives 200, which is inside 1..10000, so null lets the edit
        // through.
        assertNull(filter.filter("0", 0, 1, text, 2, 2));
        assertNull(filter.filter("5", 0, 1, text, 0, 2));
        // Deleting the "2" would leave "0", which is below 1, so the filter returns the deleted
        // "2" to keep it.
        assertEquals("2", filter.filter("", 0, 0, text, 0, 1).toString());
        // "20000" is above 10000, so the insertion is refused by returning the empty replaced
        // span.
        assertEquals("", filter.filter("000", 0, 3, text, 2, 2).toString());
        assertEquals("20", filter.filter("0", 0, 1, text, 0, 2).toString());
        assertEquals("", filter.filter("x", 0, 1, text, 2, 2).toString());
        // "-20" parses as -20, which is below the minimum, so the edit is refused.
        assertEquals("", filter.filter("-", 0, 1, text, 0, 0).toString());
        // Deleting the only character leaves empty text, which is always allowed.
        assertNull(filter.filter("", 0, 0, new SpannableStringBuilder("7"), 0, 1));
    }

    @Test
    public void textShrinksToFitItsWidthDownToTheSmallestSize() {
        AutoResizeTextView view = new AutoResizeTextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("A rather long player name");
        layout(view, 20, 60);
        // The view's 8sp floor, in pixels.
        float smallest = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, context.getResources().getDisplayMetrics());
        assertTrue(view.getTextSize() < 40);
        // Either the text fits in 20px or its size has reached the floor.
        assertTrue(view.getPaint().measureText(view.getText().toString()) <= 20 || view.getTextSize() == smallest);
        // The new text refits from the remembered 40px, and the test expects "Al" to need no
        // shrinking.
        view.setText("Al");
        layout(view, 20, 60);
        assertEquals(40f, view.getTextSize(), 0.01f);
    }

    @Test
    public void cardsContainerTakesTheOneAndAHalfRatioOfItsWidth() {
        CardsContainer cards = new CardsContainer(context);
        // Under a 1000px AT_MOST height, a 300px width is expected to give a 200px height.
        cards.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, cards.getMeasuredWidth());
        assertEquals(200, cards.getMeasuredHeight());
    }

    @Test
    public void pullAtTheTopRefreshesOnceUntilFinished() {
        RefreshableListView list = new RefreshableListView(context);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        layout(list, 300, 400);
        int[] refreshes = {0};
        list.setOnListRefreshListener(l -> refreshes[0]++);

        pullDown(list);
        assertEquals(1, refreshes[0]);
        // The second pull is blocked because finishRefresh has not yet been called.
        pullDown(list);
        assertEquals(1, refreshes[0]);
        list.finishRefresh();

        // Scrolled to row 30, the list is not at its top, so a pull does nothing even though
        // refreshing is cleared.
        list.getListView().setSelection(30);
        layout(list, 300, 400);
        pullDown(list);
        assertEquals(1, refreshes[0]);

        list.getListView().setSelection(0);
        layout(list, 300, 400);
        pullDown(list);
        assertEquals(2, refreshes[0]);
    }
}
