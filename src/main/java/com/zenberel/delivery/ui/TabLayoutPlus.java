/*
 * Tab layout that gives itself the toolbar elevation; every constructor runs init, so the
 * elevation applies however the view is created.
 */
package com.zenberel.delivery.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.zenberel.delivery.R;
import com.zenberel.utils.DIPConvertor;

public class TabLayoutPlus extends TabLayout {

    public TabLayoutPlus(Context context) {
        super(context);
        init();
    }

    public TabLayoutPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabLayoutPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The dimension is in pixels and is truncated to an int before it is applied through
        // ViewCompat.
        int elevation = (int)getContext().getResources().getDimension(R.dimen.toolbar_elevation);
        ViewCompat.setElevation(this, elevation);
    }
}
