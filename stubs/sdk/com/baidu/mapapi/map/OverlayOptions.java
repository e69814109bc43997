// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.OverlayOptions): the description an overlay is built from by BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    int zIndex;
    boolean visible = true;

    abstract Overlay createOverlay();
}
