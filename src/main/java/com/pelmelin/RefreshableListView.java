/*
 * Wraps a full-size ListView and looks at every touch before passing it on unchanged. A gesture
 * that starts at the list's top, or reaches the top during the gesture, records its y. Once the
 * finger is more than three touch slops below that y, the listener's Refresh runs. The refreshing
 * flag then blocks further refreshes until finishRefresh clears it.
 */
package com.pelmelin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView in a layout that calls its listener's Refresh when the user pulls the list down while
 * it is at its top. It refreshes once until finishRefresh is called.
 */
public class RefreshableListView extends LinearLayout {

    public interface onListRefreshListener {
        void Refresh(RefreshableListView listView);
    }

    private final ListView listView;
    private final int pullDistance;
    private onListRefreshListener refreshListener;
    private boolean refreshing;
    /**
     * -1 means no pull is being tracked; otherwise this is the y at which the list was last seen
     * at its top in this gesture.
     */
    private float downY = -1;

    public RefreshableListView(Context context) {
        this(context, null);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnListRefreshListener(onListRefreshListener listener) {
        refreshListener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    private boolean isAtTop() {
        // An empty list counts as being at its top; otherwise the first visible row must be item 0
        // and must not be scrolled above the top padding.
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = isAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that starts mid-list and scrolls up to the top counts its pull from
                // the point where the top was reached.
                if (downY < 0 && isAtTop()) {
                    downY = event.getY();
                } else if (downY >= 0 && !refreshing && event.getY() - downY > pullDistance && refreshListener != null) {
                    refreshing = true;
                    // Clearing downY ends this pull, so one gesture can refresh at most once, even
                    // if finishRefresh is called during it.
                    downY = -1;
                    refreshListener.Refresh(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        // Every event still reaches the list, whether or not it counted as a pull.
        return super.dispatchTouchEvent(event);
    }
}
