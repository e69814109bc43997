// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.Overlay): something drawn on the map view over its geographic position.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    int zIndex;
    boolean visible = true;
    BaiduMap map;

    public boolean isVisible() {
        return visible;
    }

    /** Takes this overlay off its map. */
    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }

    abstract void draw(Canvas canvas, MapView mapView);
}
