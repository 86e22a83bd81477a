/*
 * Adds load-more to pull-down refresh: dispatchTouchEvent records the finger's y on down and
 * checks the gesture on up. When the gesture qualifies, it calls setLoading(true) and then the
 * listener. setLoading(true) sets the flag and hangs a footer on the first ListView child. The
 * flag blocks further loads until setLoading(false), which takes the footer off again.
 */
package com.selvora.xingji;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A SwipeRefreshLayout around a list that also loads more: pulling up at the list's last item
 * calls the OnLoadListener, and a loading footer shows until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private OnLoadListener onLoadListener;
    /**
     * Set only by setLoading; while true, dispatchTouchEvent starts no further load.
     */
    private boolean loading = false;
    /**
     * Y of the last ACTION_DOWN, compared with the y of the ACTION_UP that follows it.
     */
    private float downY;
    /**
     * Built on the first setLoading and reused for every load, so removeFooterView is always
     * handed the view that was added.
     */
    private View footer;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnLoadListener {
        void onLoad();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    /**
     * Returns the first direct child that is a ListView, or null when there is none; every call
     * repeats the scan.
     */
    private ListView getListView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                return (ListView) getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Positive when the finger moved up: for example, down at y 300 and up at y 100 gives
            // 200, which counts as a pull up as long as it reaches the scaled touch slop.
            boolean pulledUp = downY - event.getY() >= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            ListView listView = getListView();
            // Each check guards a case: a load already running, no listener, no list or no
            // adapter. The last condition holds only when the adapter's last position is on
            // screen; with an empty adapter both sides are -1.
            if (pulledUp && !loading && onLoadListener != null && listView != null && listView.getAdapter() != null
                    && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
                setLoading(true);
                onLoadListener.onLoad();
            }
        }
        // The event always goes on to SwipeRefreshLayout, so pull-down refresh and the list's
        // scrolling still see every touch.
        return super.dispatchTouchEvent(event);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        ListView listView = getListView();
        // Without a list only the flag changes, and no footer is built.
        if (listView == null) {
            return;
        }
        if (footer == null) {
            TextView text = new TextView(getContext());
            text.setText(R.string.loading);
            text.setPadding(0, 24, 0, 24);
            text.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            footer = text;
        }
        // Removing first keeps the footer from being added twice when setLoading(true) comes while
        // it already shows.
        listView.removeFooterView(footer);
        if (loading) {
            // Added as not selectable, so the footer row takes no list clicks.
            listView.addFooterView(footer, null, false);
        }
    }
}
