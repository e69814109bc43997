// Stand-in for the Google Maps v1 add-on class com.google.android.maps.Overlay: something drawn
// over a MapView that may react to taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /**
     * Called twice per frame by MapView, first with shadow true and then with false. The base
     * class draws nothing.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * A tap at the given map point. Returns true when the overlay handled it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
