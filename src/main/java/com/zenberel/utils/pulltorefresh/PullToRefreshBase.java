package com.zenberel.utils.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.utils.DIPConvertor;

/**
 * Wraps a scrollable view and lets the user pull it down from its top to ask for a refresh. The
 * pull is shown by a header (label, subtitle and spinner) that the subclass puts on top of the
 * content; its height follows the finger. Released past the header's full height, the header stays
 * open with the spinner and OnRefreshListener.onRefresh() is called; onRefreshComplete() closes
 * it again.
 *
 * setRefreshing() only shows the refreshing header, it does not call the listener: the caller
 * starts its own update.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Direction of the pull that starts a refresh.
     */
    public enum Mode {
        PULL_DOWN_TO_REFRESH
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * The header opens by half the finger's travel, so a pull feels heavy.
     */
    private static final float FRICTION = 2.0f;
    private static final int HEADER_HEIGHT_DP = 64;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final int touchSlop;

    private OnRefreshListener onRefreshListener;
    private State state = State.RESET;

    private float initialY;
    private boolean beingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        headerLayout = new LoadingLayout(context);
        addHeaderView(refreshableView, headerLayout);
        headerLayout.setOpenHeight(0);
        headerLayout.showState(State.PULL_TO_REFRESH);
    }

    /**
     * Creates the wrapped view; the XML attributes of this view are passed on to it.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Puts the pull header at the top of the wrapped view's content.
     */
    protected abstract void addHeaderView(T refreshableView, View header);

    /**
     * True when the wrapped view shows the top of its content, so a downward pull means refresh
     * instead of scrolling.
     */
    protected abstract boolean isReadyForPull();

    /**
     * Brings the top of the content (the header) into view.
     */
    protected abstract void scrollToTop();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Shows the refreshing header and scrolls it into view.
     */
    public void setRefreshing() {
        setRefreshing(true);
    }

    /**
     * Shows the refreshing header; doScroll also scrolls the content to its top so it is seen.
     */
    public void setRefreshing(boolean doScroll) {
        if (state != State.REFRESHING) {
            setState(State.REFRESHING);
            if (doScroll) {
                scrollToTop();
            }
        }
    }

    public void onRefreshComplete() {
        if (state != State.RESET) {
            setState(State.RESET);
        }
    }

    /**
     * A second, smaller line under the header's label, e.g. the time of the last update. Empty
     * text hides it.
     */
    public void setSubtitleLabel(CharSequence label, Mode mode) {
        if (mode == Mode.PULL_DOWN_TO_REFRESH) {
            headerLayout.setSubtitle(label);
        }
    }

    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RESET:
                headerLayout.setOpenHeight(0);
                headerLayout.showState(State.PULL_TO_REFRESH);
                break;
            case PULL_TO_REFRESH:
            case RELEASE_TO_REFRESH:
                headerLayout.showState(newState);
                break;
            case REFRESHING:
                headerLayout.setOpenHeight(headerLayout.getFullHeight());
                headerLayout.showState(State.REFRESHING);
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (state == State.REFRESHING || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Taken over only for a downward move from the top of the content; every other
                // move scrolls the wrapped view as usual.
                if (!beingDragged && event.getY() - initialY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                    initialY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == State.REFRESHING || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. below a short list.
                initialY = event.getY();
                beingDragged = false;
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE: {
                float distance = event.getY() - initialY;
                if (!beingDragged && distance > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                    initialY = event.getY();
                    distance = 0;
                }
                if (beingDragged) {
                    int height = Math.max(0, Math.round(distance / FRICTION));
                    headerLayout.setOpenHeight(height);
                    setState(height >= headerLayout.getFullHeight()
                            ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setState(State.REFRESHING);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * The header: a strip whose visible height is set from outside, with the label, subtitle and
     * spinner kept at its bottom edge, so pulling uncovers them from below.
     */
    private static class LoadingLayout extends FrameLayout {

        private final int fullHeight;
        private final ProgressBar progressBar;
        private final TextView labelView;
        private final TextView subtitleView;

        LoadingLayout(Context context) {
            super(context);
            fullHeight = DIPConvertor.dptopx(HEADER_HEIGHT_DP);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(HORIZONTAL);
            content.setGravity(Gravity.CENTER);

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.rightMargin = DIPConvertor.dptopx(12);
            content.addView(progressBar, progressParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);

            labelView = new TextView(context);
            labelView.setTextColor(getResources().getColor(R.color.text_dark_gray));
            labelView.setTextSize(14);
            texts.addView(labelView);

            subtitleView = new TextView(context);
            subtitleView.setTextColor(getResources().getColor(R.color.text_light_gray));
            subtitleView.setTextSize(12);
            subtitleView.setVisibility(GONE);
            texts.addView(subtitleView);

            content.addView(texts);

            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullHeight, Gravity.BOTTOM));
        }

        int getFullHeight() {
            return fullHeight;
        }

        void setOpenHeight(int height) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = height;
                setLayoutParams(params);
            }
            // Closed completely, it takes no room and can't be seen or touched. A list measures a
            // zero-height row unconstrained, so the content goes too, or it would keep its height.
            getChildAt(0).setVisibility(height == 0 ? GONE : VISIBLE);
        }

        void showState(State state) {
            switch (state) {
                case REFRESHING:
                    progressBar.setVisibility(VISIBLE);
                    labelView.setText(R.string.pull_to_refresh_refreshing_label);
                    break;
                case RELEASE_TO_REFRESH:
                    progressBar.setVisibility(GONE);
                    labelView.setText(R.string.pull_to_refresh_release_label);
                    break;
                default:
                    progressBar.setVisibility(GONE);
                    labelView.setText(R.string.pull_to_refresh_pull_label);
                    break;
            }
        }

        void setSubtitle(CharSequence subtitle) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        }
    }
}
