// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.PolylineOptions): describes a Polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private int width = 5;

    public PolylineOptions points(List<LatLng> points) {
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException("when you add polyline, you must at least supply 2 points");
        }
        this.points = new ArrayList<>(points);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Baidu's PolylineOptions also has dottedLine and texture setters; this stub has neither, so
     * every line built here is solid.
     */
    @Override
    Overlay createOverlay() {
        Polyline polyline = new Polyline(points, color, width);
        polyline.zIndex = zIndex;
        polyline.visible = visible;
        return polyline;
    }
}
