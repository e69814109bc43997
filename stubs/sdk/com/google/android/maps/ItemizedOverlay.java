// Stand-in for the Google Maps v1 add-on class com.google.android.maps.ItemizedOverlay: an overlay
// of markers, one per OverlayItem, supplied by the subclass through size() and createItem().
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds so the middle of the drawable's bottom edge is at (0, 0): a pin whose tip
     * marks the point.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    /**
     * Sets the bounds so the drawable's centre is at (0, 0).
     */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again from the subclass. Must follow every change of the subclass's data.
     */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The stand-in draws no marker shadows.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point point = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Finds the topmost marker under the tap and passes its index to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), point);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * The item at index was tapped. Returns true when handled.
     */
    protected boolean onTap(int index) {
        return false;
    }
}
