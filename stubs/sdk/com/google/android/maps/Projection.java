// Stand-in for the Google Maps v1 add-on interface com.google.android.maps.Projection: converts
// between map coordinates and screen pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /**
     * Screen position of the point. Written into out when it is not null, else into a new Point.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
