// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapActivity: the base
// activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /**
     * Whether the activity currently shows route information (required by the add-on's terms).
     */
    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}
