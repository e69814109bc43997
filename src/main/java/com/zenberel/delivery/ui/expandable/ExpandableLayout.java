package com.zenberel.delivery.ui.expandable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.github.aakira.expandablelayout.Utils;
import com.zenberel.delivery.R;

/**
 * The part of an ExpandableContainer that opens and closes. Its children are measured at full
 * size and the layout shows the expansion fraction of their height: 0 when collapsed, 1 when
 * expanded. It starts collapsed. Animated changes take R.integer.expand_time.
 */
public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        /**
         * Called for every change of the shown fraction, 0 (collapsed) to 1 (expanded).
         */
        void onExpansionUpdate(float expansionFraction);
    }

    public interface OnStateListener {
        void onExpand();

        void onCollapse();
    }

    private float expansion = 0f;
    private boolean expanded = false;
    private ValueAnimator animator;

    private OnExpansionUpdateListener onExpansionUpdateListener;
    private OnStateListener onStateListener;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.onExpansionUpdateListener = listener;
    }

    public void setOnStateListener(OnStateListener listener) {
        this.onStateListener = listener;
    }

    /**
     * The state being shown or, during an animation, the one being moved to.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        setExpanded(!expanded, true);
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    /**
     * The state listener hears of every change of state, animated or not; setting the state the
     * layout is already in does nothing.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        if (expanded == this.expanded) {
            return;
        }
        this.expanded = expanded;

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        float target = expanded ? 1f : 0f;
        if (animate) {
            animateTo(target);
        } else {
            setExpansion(target);
        }

        if (onStateListener != null) {
            if (expanded) {
                onStateListener.onExpand();
            } else {
                onStateListener.onCollapse();
            }
        }
    }

    private void animateTo(float target) {
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(Utils.createInterpolator(0));
        animator.setDuration(getResources().getInteger(R.integer.expand_time));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                }
            }
        });
        animator.start();
    }

    public float getExpansion() {
        return expansion;
    }

    private void setExpansion(float expansion) {
        if (this.expansion == expansion) {
            return;
        }
        this.expansion = expansion;
        requestLayout();
        if (onExpansionUpdateListener != null) {
            onExpansionUpdateListener.onExpansionUpdate(expansion);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int fullHeight = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), Math.round(fullHeight * expansion));
    }

    @Override
    protected void onDetachedFromWindow() {
        // An animation cut short by detaching jumps to its end state.
        if (animator != null) {
            animator.cancel();
            animator = null;
            setExpansion(expanded ? 1f : 0f);
        }
        super.onDetachedFromWindow();
    }
}
