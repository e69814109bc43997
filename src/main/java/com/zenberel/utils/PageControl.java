/*
 * Shows a horizontal row of page-indicator dots and marks the one for the selected page. Setting
 * the page count or a size change rebuilds the dots in refillDots. That method fits as many dots
 * as the width allows, then reapplies the selection through setSelectedPage. Until the view has a
 * width, no dots are built.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenberel.delivery.R;

public class PageControl extends LinearLayout {

    public static final int DISTANCE_BETWEEN_DOTS_DP = 12;

    private int pagesCount;
    private int selectedPage;

    public PageControl(Context context) {
        this(context, null);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    private void addDot() {
        ImageView dot = new ImageView(getContext());
        dot.setImageResource(R.drawable.dot_selector);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each dot gets half the spacing as margin on every side, so two neighbouring dots end up
        // a full DISTANCE_BETWEEN_DOTS_DP apart.
        int halfDistance = DIPConvertor.dptopx(DISTANCE_BETWEEN_DOTS_DP / 2);
        params.topMargin = halfDistance;
        params.leftMargin = halfDistance;
        params.rightMargin = halfDistance;
        params.bottomMargin = halfDistance;

        dot.setLayoutParams(params);
        addView(dot);
    }


    private int clamp(int value, int minValue, int maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        refillDots(getWidth());
    }

    @Override
    protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Posted so the dots are removed and re-added after the current layout pass instead of
        // inside the size callback.
        post(new Runnable() {

            @Override
            public void run() {
                refillDots(w);
            }
        });
    }

    private void refillDots(int viewWidth) {
        if (viewWidth == 0) return;

        Bitmap dot = BitmapFactory.decodeResource(getResources(), R.drawable.dot_selected);
        int dotWidth = dot.getWidth();

        int distanceBetweenDots = DIPConvertor.dptopx(DISTANCE_BETWEEN_DOTS_DP);

        // For example, with a width of 1080px, a 30px dot bitmap and conversions giving 48px and
        // 36px, at most (1080 - 48) / (30 + 36) = 15 dots are shown, even with more pages.
        int maxDots = (viewWidth - DIPConvertor.dptopx(16)) / (dotWidth + distanceBetweenDots);

        removeAllViews();
        for (int i = 0; i < pagesCount && i < maxDots; i++) {
            addDot();
        }

        // Clamping keeps the index inside the page range. With zero pages it becomes 0, and
        // setSelectedPage returns early because no dots exist.
        setSelectedPage(clamp(selectedPage, 0, pagesCount - 1));
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;

        if (getChildCount() == 0) {
            return;
        }

        // Wrap the page index around when there are fewer dots than pages
        while(selectedPage > getChildCount() - 1) {
            selectedPage -= getChildCount();
        }

        // With 8 pages shown as 5 dots, page 7 has become 7 - 5 = 2 here, so only the third dot is
        // selected, while the field keeps 7.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selectedPage);
        }
    }
}
