package com.zenberel.utils.pageindicator;

import android.support.v4.view.PagerAdapter;

/**
 * PagerAdapter whose pages can be marked, e.g. a tab with new content that the indicator
 * highlights.
 */
public abstract class IndicatedPagerAdapter extends PagerAdapter {

    /**
     * True when the page at position should be shown as marked in the indicator.
     */
    public abstract boolean isPageIndicated(int position);
}
