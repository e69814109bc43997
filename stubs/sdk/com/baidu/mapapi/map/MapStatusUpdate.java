// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.MapStatusUpdate): a change of what the map shows, applied by BaiduMap.setMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, LatLngBounds bounds) {
        this.target = target;
        this.bounds = bounds;
    }

    boolean needsViewSize() {
        return bounds != null;
    }

    /**
     * A new centre keeps the zoom. Bounds take their centre and the closest zoom at which they fit
     * in 80% of the view.
     */
    MapStatus applyTo(MapStatus current, int viewWidth, int viewHeight) {
        if (target != null) {
            return new MapStatus(target, current.zoom);
        }
        float zoom = MapStatus.MIN_ZOOM;
        for (float z = MapStatus.MAX_ZOOM; z >= MapStatus.MIN_ZOOM; z -= 1f) {
            double[] ne = MapView.worldPixels(bounds.northeast, z);
            double[] sw = MapView.worldPixels(bounds.southwest, z);
            if (Math.abs(ne[0] - sw[0]) <= viewWidth * 0.8 && Math.abs(ne[1] - sw[1]) <= viewHeight * 0.8) {
                zoom = z;
                break;
            }
        }
        return new MapStatus(bounds.getCenter(), zoom);
    }
}
