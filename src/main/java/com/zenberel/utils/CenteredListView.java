/*
 * Shows adapter items as fixed-height cells in a vertical scroller and snaps so one cell sits at
 * the vertical center, reporting that cell as the selection. A very tall container holds each cell
 * at an absolute offset from its middle, so virtual indexes can be negative. onScrollChanged
 * creates cells entering the viewport and recycles those leaving it, mapping virtual indexes to
 * adapter positions with wrap-around in infinite mode. Flings run on a private Scroller stepped on
 * the main looper, and when motion stops scrollToCenterIndex snaps to the nearest cell and
 * notifies the listener. setSelectedIndex does nothing until an adapter with items is set.
 */
package com.zenberel.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * ListView that shows "selected" item in the middle of the screen vertically. It's similar to spinner in a way
 */
public class CenteredListView extends ScrollView implements View.OnTouchListener {
    /**
     * Receives the adapter position of the centered cell and how many cells the center moved since
     * the last selection, counted in virtual indexes, so in infinite mode it can exceed the item
     * count and its sign gives the direction.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(CenteredListView parent, int position, int positionOffsetToPreviousPosition);
    }

    /**
     * Cells are placed relative to CONTAINER_MIDDLE, so roughly half of this height is room for
     * negative indexes and half for positive ones.
     */
    private static final int CONTAINER_SIZE = 100000;
    private static final int CONTAINER_MIDDLE = CONTAINER_SIZE / 2;

    private Adapter adapter;
    /**
     * Detached cells waiting to be handed back to the adapter as convertView.
     */
    private LinkedList<View> viewsToReuse = new LinkedList<View>();
    /**
     * Attached cells keyed by virtual index, which can be negative or beyond the adapter count in
     * infinite mode.
     */
    private Map<Integer, View> visibleViews = new HashMap<Integer, View>();
    private RelativeLayout container;
    /**
     * Stays false until the first global layout has settled cellHeight, and onScrollChanged builds
     * no cells before then.
     */
    private boolean layoutFinished = false;

    /**
     * Adapter position last reported to the listener, or the raw position last passed to
     * setSelectedIndex.
     */
    private int selectedIndex;
    /**
     * Virtual index last centered, used to compute the delta passed to the listener.
     */
    private int lastRealIndex;

    private boolean infinite;

    private int cellHeight;
    private OnItemSelectedListener listener;

    private Scroller scroller;
    private Runnable scrollerTask;

    private Handler mainLoopHandler;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keys are copied so the map can be changed while iterating.
            Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());

            for (Integer index : visibleIndexes) {
                View viewToRefresh = visibleViews.get(index);
                // Each visible cell is passed back as convertView. If the adapter returns a
                // different view, the new one takes the old one's layout params and therefore its
                // top offset. It is added before the old view is removed, and the old view goes to
                // the reuse queue.
                View viewAfterRefresh = adapter.getView(indexInAdapter(index), viewToRefresh, container);
                if (viewToRefresh != viewAfterRefresh) {
                    container.addView(viewAfterRefresh, viewToRefresh.getLayoutParams());
                    container.removeView(viewToRefresh);
                    visibleViews.put(index, viewAfterRefresh);
                    viewsToReuse.add(viewToRefresh);
                }
            }
        }

        @Override
        public void onInvalidated() {}
    };

    public CenteredListView(Context context) {
        this(context, null);
    }

    public CenteredListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No handler in the layout editor; stopScroller allows for its absence.
        if (!isInEditMode()) {
            mainLoopHandler = new Handler(Looper.getMainLooper());
        }

        this.setVerticalFadingEdgeEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setClickable(false);
        this.setFocusable(false);

        container = new RelativeLayout(context);
        // A fixed CONTAINER_SIZE height gives a scroll range that covers both negative and
        // positive virtual indexes.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTAINER_SIZE);
        container.setLayoutParams(params);
        this.addView(container);

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A cell height of 0 means none was set, so each cell takes this view's full
                // height.
                if (cellHeight == 0) {
                    cellHeight = getHeight();
                }

                layoutFinished = true;
                // A cell's top is CONTAINER_MIDDLE + index * cellHeight, and subtracting half the
                // spare height centers it. E.g. height 300, cellHeight 100, index 2: 50000 + 200 -
                // 100 = 50100, which shows cells 1 to 3 with cell 2 in the middle.
                scrollTo(0, CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2);
                // Runs once, so later layouts don't reset the scroll position.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        scroller = new Scroller(getContext());
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                // Each step applies the Scroller's position for the elapsed time, then reposts
                // itself until the fling finishes.
                scroller.computeScrollOffset();
                scrollTo(0, scroller.getCurrY());

                // In finite mode the fling is cut off once the center leaves [0, count). The
                // following snap clamps back into range.
                if (!infinite) {
                    int currentY = getScrollY();
                    int middleVisibleIndex;

                    // Java division truncates toward zero, so above CONTAINER_MIDDLE 1 is
                    // subtracted. An offset 1 to cellHeight-1 pixels above the middle then maps to
                    // -1 instead of 0.
                    if (getHeight() / 2 + currentY >= CONTAINER_MIDDLE) {
                        middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
                    }
                    else {
                        middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;
                    }

                    if (middleVisibleIndex < 0) {
                        scroller.forceFinished(true);
                    }

                    if (middleVisibleIndex >= adapter.getCount()) {
                        scroller.forceFinished(true);
                    }
                }

                if (!scroller.isFinished()) {
                    mainLoopHandler.post(this);
                }
                else {
                    // Once the fling ends, the view snaps to a cell and reports the selection.
                    scrollToCenterIndex();
                }
            }
        };

        setOnTouchListener(this);
    }

    /**
     * Snaps the cell under the center into the middle, updates lastRealIndex and selectedIndex,
     * then notifies the listener. Does nothing without items.
     */
    private void scrollToCenterIndex() {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }

        int middleVisibleIndex = currentMiddleIndex();

        smoothScrollTo(0, CONTAINER_MIDDLE + cellHeight * middleVisibleIndex - (getHeight() - cellHeight) / 2);

        // The delta uses virtual indexes. With 5 items, moving from virtual 4 to 6 gives delta 2
        // while the reported position is 6 mod 5 = 1.
        final int delta = middleVisibleIndex - lastRealIndex;
        lastRealIndex = middleVisibleIndex;
        selectedIndex = indexInAdapter(middleVisibleIndex);

        if (listener != null) {
            listener.onItemSelected(this, selectedIndex, delta);
        }
    }

    /**
     * Virtual index of the cell under the view's vertical center, clamped to [0, count - 1] in
     * finite mode.
     */
    private int currentMiddleIndex() {
        int currentY = getScrollY();
        int middleVisibleIndex;

        if (getHeight() / 2 + currentY >= CONTAINER_MIDDLE) {
            middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
        }
        else {
            // Adding 1 makes truncating division act as floor for negative offsets. With
            // cellHeight 100, offset -100 gives (-99)/100 - 1 = -1, and offset -101 gives -2.
            middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE + 1) / cellHeight - 1;
        }

        if (!infinite) {
            if (middleVisibleIndex < 0) middleVisibleIndex = 0;
            if (middleVisibleIndex >= adapter.getCount()) middleVisibleIndex = adapter.getCount() - 1;
        }

        return middleVisibleIndex;
    }

    /**
     * Wraps a virtual index into adapter range. With 5 items, -7 gives rem 2 and position 3, and
     * -5 gives 0. The adapter must be non-empty, since its count is the divisor.
     */
    private int indexInAdapter(int indexInView) {
        int indexInAdapter;

        if (indexInView >= 0) {
            indexInAdapter = indexInView % adapter.getCount();
        }
        else {
            int rem = (-indexInView) % adapter.getCount();
            if (rem == 0) {
                indexInAdapter = 0;
            }
            else {
                indexInAdapter = adapter.getCount() - rem;
            }
        }

        return indexInAdapter;
    }

    /**
     * Recycles cells outside the visible index range and creates the missing ones at topMargin
     * CONTAINER_MIDDLE + cellHeight * index. With height 300, cellHeight 100 and t 50100 the range
     * is 1 to 4. In finite mode, indexes outside [0, count) get no cell.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!layoutFinished || adapter == null || adapter.getCount() == 0) {
            return;
        }

        int firstVisibleIndex;
        if (t >= CONTAINER_MIDDLE) {
            firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight;
        } else {
            firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;
        }

        int lastVisibleIndex;
        if (getHeight() + t >= CONTAINER_MIDDLE) {
            lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight;
        } else {
            lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight - 1;
        }

        Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());
        for (Integer index : visibleIndexes) {
            if (index < firstVisibleIndex || index > lastVisibleIndex) {
                View viewToRemove = visibleViews.get(index);
                container.removeView(viewToRemove);
                visibleViews.remove(index);
                viewsToReuse.add(viewToRemove);
            }
        }

        for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
            if (visibleViews.get(i) == null) {
                if ((infinite || (i >= 0 && i < adapter.getCount()))) {
                    int indexInAdapter = indexInAdapter(i);
                    // poll gives null when the queue is empty, so the adapter must then create a
                    // new view.
                    View newView = adapter.getView(indexInAdapter, viewsToReuse.poll(), container);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
                    params.topMargin = CONTAINER_MIDDLE + cellHeight * i;
                    newView.setLayoutParams(params);
                    container.addView(newView);
                    visibleViews.put(i, newView);
                }
            }
        }
    }

    /**
     * Acts only on events the ScrollView consumed. On release with no fling running it snaps at
     * once; if a fling is running, scrollerTask snaps when it ends. A press stops any running
     * fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eventConsumed = super.onTouchEvent(ev);

        if (eventConsumed) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (scroller.isFinished()) {
                    scrollToCenterIndex();
                }
            }
            else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                stopScroller();
            }
        }

        return eventConsumed;
    }

    /**
     * Swaps the observed adapter, recycles every visible cell and recenters on position 0. If the
     * target scroll equals the current one, scrollTo would not call onScrollChanged, so it is
     * called directly to build cells. lastRealIndex is read later in a posted runnable.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataObserver); 
        
        Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());
        for (Integer index : visibleIndexes) {
            View viewToRemove = visibleViews.get(index);
            container.removeView(viewToRemove);
            visibleViews.remove(index);
            viewsToReuse.add(viewToRemove);
        }

        selectedIndex = 0;
        int y = CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2;

        if (y == getScrollY()) {
            onScrollChanged(0, y, 0, 0);
        }
        else {
            scrollTo(0, y);
        }

        post(new Runnable() {
            @Override
            public void run() {
                lastRealIndex = currentMiddleIndex();
            }
        });
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Drives the fling with the private Scroller, bounded by 0 and the container height, so
     * scrollerTask can cut it short in finite mode and end it with a snap.
     */
    @Override
    public void fling(int velocityY) {
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
        mainLoopHandler.post(scrollerTask);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return listener;
    }

    /**
     * Read on every scroll. If it is still 0 at the first layout it becomes this view's height,
     * and cells already built keep their old height.
     */
    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Infinite mode wraps virtual indexes over the adapter and drops the range checks on flinging,
     * centering and cell creation.
     */
    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public boolean isInfinite() {
        return infinite;
    }

    /**
     * The position is used unwrapped as a virtual index and stored as selectedIndex. The view
     * scrolls instantly without notifying the listener, and any running fling is stopped.
     */
    public void setSelectedIndex(int position) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }

        selectedIndex = position;
        int y = CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2;
        if (y == getScrollY()) {
            onScrollChanged(0, y, 0, 0);
        }
        else {
            scrollTo(0, y);
        }

        post(new Runnable() {
            @Override
            public void run() {
                lastRealIndex = currentMiddleIndex();
            }
        });

        stopScroller();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Asks ancestors not to intercept the current gesture, so an enclosing scrolling parent
     * doesn't take over the drag.
     */
    private void attemptClaimDrag() {
        ViewParent mParent = getParent();
        if (mParent != null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Claims the drag on press and returns false, so onTouchEvent still handles the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            attemptClaimDrag();
        }

        return false;
    }

    private void stopScroller() {
        if (mainLoopHandler != null && scrollerTask != null) {
            mainLoopHandler.removeCallbacks(scrollerTask);
            scroller.forceFinished(true);
        }
    }
}
