/*
 * Vertical LinearLayout that, once inflated, lets a header child show or hide an ExpandableLayout
 * child, and animates an arrow and the header's text colour whenever that layout reports an expand
 * or a collapse. onFinishInflate must run before any other method, because it looks up the header,
 * arrow and extension children by id and reads both colours. Clicking the header toggles the
 * extension, and the extension's state callbacks then rotate the arrow between 0 and 90 degrees
 * and fade the header between the inactive and primary colours. expand, collapse and
 * setExpanded(boolean) switch state without animation, while toggle animates.
 */
package com.zenberel.delivery.ui.expandable;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.github.aakira.expandablelayout.Utils;
import com.zenberel.delivery.R;

public class ExpandableContainer extends LinearLayout implements View.OnClickListener {
    private View titleView;
    private View arrowView;
    private ExpandableLayout expandableLayout;

    /**
     * Header text colours for the expanded (primaryColor) and collapsed (inactiveColor) states;
     * both are read once in onFinishInflate and reused by every animation.
     */
    private int primaryColor;
    private int inactiveColor;

    public ExpandableContainer(Context context) {
        super(context);
    }

    public ExpandableContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(LinearLayout.VERTICAL);

        primaryColor = ContextCompat.getColor(getContext(), R.color.grass);
        inactiveColor = ContextCompat.getColor(getContext(), R.color.text_dark_gray);

        // The inflated children must include views with the ids header, expandArrow and extension,
        // and extension must be an ExpandableLayout or the cast fails.
        titleView = findViewById(R.id.header);
        arrowView = findViewById(R.id.expandArrow);
        expandableLayout = (ExpandableLayout) findViewById(R.id.extension);

        titleView.setOnClickListener(this);

        expandableLayout.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction) {
            }
        });

        // Expand and collapse use mirrored start and end values, so each animation starts from the
        // state the other one left behind.
        expandableLayout.setOnStateListener(new ExpandableLayout.OnStateListener() {
            @Override
            public void onExpand() {
                if (arrowView != null) {
                    createRotateAnimator(arrowView, 0F, 90F).start();
                }

                if (titleView != null) {
                    createTextColorAnimator(titleView, inactiveColor, primaryColor).start();
                }
            }

            @Override
            public void onCollapse() {
                if (arrowView != null) {
                    createRotateAnimator(arrowView, 90F, 0F).start();
                }

                if (titleView != null) {
                    createTextColorAnimator(titleView, primaryColor, inactiveColor).start();
                }
            }
        });
    }

    /**
     * Animates the view's rotation property over the shared expand_time resource, so the arrow
     * turns in step with the extension's own animation.
     */
    private ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(target.getContext().getResources().getInteger(R.integer.expand_time));
        animator.setInterpolator(Utils.createInterpolator(0));
        return animator;
    }

    /**
     * ObjectAnimator drives textColor by reflection, so the target must have a setTextColor(int)
     * setter. ArgbEvaluator blends the channels instead of interpolating the raw ints, and the
     * fade ends 100 ms before the rotation does.
     */
    private ObjectAnimator createTextColorAnimator(final View target, final int from, final int to) {
        final ObjectAnimator colorAnim = ObjectAnimator.ofInt(target, "textColor", from, to);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setDuration(target.getContext().getResources().getInteger(R.integer.expand_time) - 100);
        colorAnim.setInterpolator(Utils.createInterpolator(0));
        return colorAnim;
    }


    public void expand() {
        setExpanded(true, false);
    }

    public void collapse() {
        setExpanded(false, false);
    }

    /**
     * Unlike expand and collapse, toggle animates, and it picks the direction from the current
     * state that ExpandableLayout reports.
     */
    public void toggle() {
        if (isExpanded()) {
            setExpanded(false, true);
        } else {
            setExpanded(true, true);
        }
    }

    /**
     * Every state change goes through this method, and it does nothing before onFinishInflate has
     * set expandableLayout.
     */
    private void setExpanded(final boolean expanded, final boolean animate) {
        if (expandableLayout != null) {
            expandableLayout.setExpanded(expanded, animate);
        }
    }

    public boolean isExpanded() {
        return expandableLayout.isExpanded();
    }

    public void setExpanded(boolean expanded) {
        if (expanded) {
            expand();
        } else {
            collapse();
        }
    }

    public View getHeader() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        // Clicking the header toggles the extension
        expandableLayout.toggle();
    }
}
