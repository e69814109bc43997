// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.Marker): an icon pinned at a point, its bottom centre on the point.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Stored only: this stub handles no touches, so unlike Baidu's Marker a draggable marker
     * cannot be dragged.
     */
    private boolean draggable;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Marker(LatLng position, BitmapDescriptor icon, boolean draggable) {
        this.position = position;
        this.icon = icon;
        this.draggable = draggable;
    }

    @Override
    void draw(Canvas canvas, MapView mapView) {
        if (position == null) {
            return;
        }
        PointF p = mapView.toScreen(position);
        Bitmap bitmap = icon != null ? icon.getBitmap(mapView.getContext()) : null;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), paint);
        } else {
            paint.setColor(Color.RED);
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
    }
}
