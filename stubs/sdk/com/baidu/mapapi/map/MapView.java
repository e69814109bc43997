// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.MapView): a plain map view. It has no map tiles; it draws its overlays and
// "my location" in Web Mercator projection around the map's centre and zoom.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private static final int BACKGROUND_COLOR = 0xFFEFEBE3;
    private static final int MY_LOCATION_COLOR = 0xFF2F80ED;

    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        map = new BaiduMap(this);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void onPause() {
        setVisibility(INVISIBLE);
    }

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }

    /** Position of a point on the Web Mercator world map of 256 * 2^zoom pixels a side. */
    static double[] worldPixels(LatLng latLng, float zoom) {
        double scale = 256 * Math.pow(2, zoom);
        double x = (latLng.longitude + 180) / 360 * scale;
        double sinLat = Math.sin(Math.toRadians(latLng.latitude));
        sinLat = Math.max(-0.9999, Math.min(0.9999, sinLat));
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * scale;
        return new double[]{x, y};
    }

    /** Screen position of a point, with the map centre in the middle of the view. */
    PointF toScreen(LatLng latLng) {
        MapStatus status = map.getMapStatus();
        double[] center = worldPixels(status.target, status.zoom);
        double[] point = worldPixels(latLng, status.zoom);
        return new PointF((float) (point[0] - center[0] + getWidth() / 2.0),
                (float) (point[1] - center[1] + getHeight() / 2.0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onViewSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        if (destroyed) {
            return;
        }
        for (Overlay overlay : map.getOverlays()) {
            if (overlay.isVisible()) {
                overlay.draw(canvas, this);
            }
        }
        MyLocationData location = map.getLocationData();
        if (map.isMyLocationEnabled() && location != null) {
            PointF p = toScreen(new LatLng(location.latitude, location.longitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 14, paint);
            paint.setColor(MY_LOCATION_COLOR);
            canvas.drawCircle(p.x, p.y, 10, paint);
        }
    }
}
