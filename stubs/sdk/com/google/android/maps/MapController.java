// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapController: moves and
// zooms a MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /**
     * Moves to the point. The stand-in map has no tiles to scroll, so it moves at once.
     */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /**
     * Picks the largest zoom level at which the given spans (microdegrees) fit in the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }

    public boolean zoomIn() {
        return mapView.setZoomLevel(mapView.getZoomLevel() + 1) != -1;
    }

    public boolean zoomOut() {
        return mapView.setZoomLevel(mapView.getZoomLevel() - 1) != -1;
    }
}
