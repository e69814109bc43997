/*
 * A scrolling profile container. expandViewAndScroll opens an expandable section and then scrolls
 * to the bottom once layout has been redone; expandTransportView is an empty hook for subclasses.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.zenberel.delivery.ui.expandable.ExpandableContainer;

public class BaseProfileView extends ScrollView {

    public BaseProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void expandTransportView() {

    }

    protected void expandViewAndScroll(ExpandableContainer expandableContainer) {
        if (expandableContainer != null) {
            expandableContainer.expand();
            // Scrolling has to wait for the next layout pass so the expanded content's height is
            // known. The listener removes itself after the first scroll, and isDone blocks any
            // further call made before removal.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean isDone = false;
                @Override
                public void onGlobalLayout() {
                    if (!isDone  ) {
                        fullScroll(FOCUS_DOWN);
                        isDone = true;
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    };
}
