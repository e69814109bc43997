// Stand-in for the Google Maps v1 add-on class com.google.android.maps.OverlayItem: one marker of
// an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
        this.mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Marker for this item, or null to use the overlay's default marker.
     */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }

    public void setMarker(Drawable marker) {
        this.mMarker = marker;
    }
}
