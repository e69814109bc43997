// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.BaiduMap): the map model behind a MapView, its overlays, "my location" and what it shows.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final float DEFAULT_ZOOM = 12f;

    private final MapView mapView;
    private final List<Overlay> overlays = new ArrayList<>();
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MapStatus mapStatus;
    private MapStatusUpdate pendingUpdate;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        invalidate();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        invalidate();
    }

    /** Overlays in drawing order: lower zIndex first, equal ones in the order they were added. */
    List<Overlay> getOverlays() {
        List<Overlay> sorted = new ArrayList<>(overlays);
        java.util.Collections.sort(sorted, new java.util.Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
            }
        });
        return sorted;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The first location shown also centres a map that was not pointed anywhere yet. */
    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        if (mapStatus == null && data != null) {
            mapStatus = new MapStatus(new LatLng(data.latitude, data.longitude), DEFAULT_ZOOM);
        }
        invalidate();
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    /** An update that depends on the view size waits until the view has been laid out. */
    public void setMapStatus(MapStatusUpdate update) {
        if (update.needsViewSize() && (mapView.getWidth() == 0 || mapView.getHeight() == 0)) {
            pendingUpdate = update;
            return;
        }
        mapStatus = update.applyTo(getMapStatus(), mapView.getWidth(), mapView.getHeight());
        invalidate();
    }

    public MapStatus getMapStatus() {
        if (mapStatus == null) {
            mapStatus = new MapStatus(new LatLng(0, 0), DEFAULT_ZOOM);
        }
        return mapStatus;
    }

    void onViewSizeChanged() {
        if (pendingUpdate != null) {
            MapStatusUpdate update = pendingUpdate;
            pendingUpdate = null;
            setMapStatus(update);
        }
    }

    void invalidate() {
        mapView.postInvalidate();
    }
}
