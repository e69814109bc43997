package com.zenberel.delivery.model.directions;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.List;

/**
 * A step's path, given in Google's encoded polyline format, drawn as a line over the map.
 */
public class Polyline {
    /**
     * Line width in dp.
     */
    private static final int STROKE_WIDTH_DP = 4;

    private final List<GeoPoint> points;
    private final int color;
    /**
     * Made on the first draw, on the main thread.
     */
    private Paint paint;

    public Polyline(String encodedPoints, int color) {
        this.points = decode(encodedPoints);
        this.color = color;
    }

    /**
     * Draws the path in screen coordinates of the map's current projection. Fewer than two points
     * draw nothing.
     */
    public void draw(Canvas canvas, MapView mapView) {
        if (points.size() < 2) {
            return;
        }
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DIPConvertor.dptopx(STROKE_WIDTH_DP));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        Projection projection = mapView.getProjection();
        Point pixel = new Point();
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            projection.toPixels(points.get(i), pixel);
            if (i == 0) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Decodes the encoded polyline format: each coordinate is the difference from the previous
     * one, in 1e-5 degrees, zig-zag signed and written as 5-bit chunks plus 63, lowest chunk first,
     * with 0x20 marking that another chunk follows. For example "_p~iF~ps|U" is (38.5, -120.2).
     */
    static List<GeoPoint> decode(String encoded) {
        List<GeoPoint> result = new ArrayList<GeoPoint>();
        if (encoded == null) {
            return result;
        }
        int index = 0;
        int lat = 0;
        int lon = 0;
        int length = encoded.length();
        while (index < length) {
            int[] latDelta = readValue(encoded, index);
            if (latDelta == null) {
                break;
            }
            index = latDelta[1];
            int[] lonDelta = readValue(encoded, index);
            if (lonDelta == null) {
                break;
            }
            index = lonDelta[1];
            lat += latDelta[0];
            lon += lonDelta[0];
            // 1e-5 degrees to 1e-6 degrees.
            result.add(new GeoPoint(lat * 10, lon * 10));
        }
        return result;
    }

    /**
     * Returns {value, next index}, or null when the text ends inside a value.
     */
    private static int[] readValue(String encoded, int index) {
        int shift = 0;
        int accumulated = 0;
        int chunk;
        do {
            if (index >= encoded.length()) {
                return null;
            }
            chunk = encoded.charAt(index++) - 63;
            accumulated |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        int value = (accumulated & 1) != 0 ? ~(accumulated >> 1) : (accumulated >> 1);
        return new int[]{value, index};
    }
}
