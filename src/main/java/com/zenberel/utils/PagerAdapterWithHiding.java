package com.zenberel.utils;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of page views, any of which can be hidden. A hidden page leaves
 * the pager (and the tabs set up with it) until it is shown again; it keeps its place in the order
 * of addView. The adapter sets itself as the pager's adapter.
 *
 * Positions given to the pager count visible pages only. Each visible page view gets its visible
 * position as its id, so contentContainer.findViewById(tabPosition) finds the page of a tab.
 */
public class PagerAdapterWithHiding extends PagerAdapter {

    private final ViewPager pager;
    private final List<View> views = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Boolean> visibilities = new ArrayList<>();
    private final List<View> visibleViews = new ArrayList<>();

    public PagerAdapterWithHiding(ViewPager pager) {
        this.pager = pager;
        pager.setAdapter(this);
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * Appends a visible page.
     */
    public void addView(View view, String title) {
        views.add(view);
        titles.add(title);
        visibilities.add(true);
        notifyDataSetChanged();
    }

    /**
     * index is the page's place in the order of addView. An index outside the added pages (e.g.
     * -1 for a page that was never added) is ignored.
     */
    public void setViewVisibility(int index, boolean visible) {
        if (index < 0 || index >= views.size()) {
            return;
        }
        if (visibilities.get(index) != visible) {
            visibilities.set(index, visible);
            notifyDataSetChanged();
        }
    }

    public void setViewVisibility(View view, boolean visible) {
        setViewVisibility(views.indexOf(view), visible);
    }

    public boolean isViewVisible(View view) {
        int index = views.indexOf(view);
        return index >= 0 && visibilities.get(index);
    }

    @Override
    public void notifyDataSetChanged() {
        visibleViews.clear();
        for (int i = 0; i < views.size(); i++) {
            if (visibilities.get(i)) {
                View view = views.get(i);
                view.setId(visibleViews.size());
                visibleViews.add(view);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = visibleViews.get(position);
        // A page the pager is still holding from before a data change is moved, not added twice.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The visible position of a page view, or POSITION_NONE for a hidden or unknown page, which
     * makes the pager drop it.
     */
    @Override
    public int getItemPosition(Object object) {
        int position = visibleViews.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(views.indexOf(visibleViews.get(position)));
    }
}
