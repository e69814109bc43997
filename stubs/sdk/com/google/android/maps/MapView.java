// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapView (not on Maven
// Central). It has no map tiles: it draws a plain grid and its overlays in Web Mercator
// projection, pans by dragging, zooms with optional +/- buttons, passes taps to its overlays and
// places child views given MapView.LayoutParams at their map points.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map centre in world pixels of the current zoom, so setZoomLevel reads the centre
 * GeoPoint, changes zoomLevel and then re-projects that point. onLayout puts children that have
 * MapView.LayoutParams at their projected points, and all other children at the bottom right.
 */
public class MapView extends ViewGroup {

    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final String apiKey;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final MercatorProjection projection = new MercatorProjection();
    private final Paint gridPaint = new Paint();
    private final int touchSlop;

    private int zoomLevel = 3;
    /** Map centre in world pixels at the current zoom level. */
    private double centerX;
    private double centerY;

    private LinearLayout zoomControls;

    private float downX, downY, lastX, lastY;
    private boolean dragging;

    /**
     * The real MapView throws unless its context is a MapActivity and fetches tiles with its API
     * key. This stub accepts any Context and only stores apiKey for getApiKey.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        this.apiKey = apiKey;
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
        gridPaint.setColor(Color.rgb(0xD6, 0xD2, 0xC8));
        gridPaint.setStrokeWidth(1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setMapCenter(new GeoPoint(0, 0));
    }

    public String getApiKey() {
        return apiKey;
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public GeoPoint getMapCenter() {
        return projection.worldToGeo(centerX, centerY);
    }

    public void setBuiltInZoomControls(boolean on) {
        if (on && zoomControls == null) {
            zoomControls = new LinearLayout(getContext());
            zoomControls.setOrientation(LinearLayout.HORIZONTAL);
            Button zoomOut = new Button(getContext());
            zoomOut.setText("-");
            zoomOut.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.zoomOut();
                }
            });
            Button zoomIn = new Button(getContext());
            zoomIn.setText("+");
            zoomIn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.zoomIn();
                }
            });
            zoomControls.addView(zoomOut);
            zoomControls.addView(zoomIn);
            addView(zoomControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!on && zoomControls != null) {
            removeView(zoomControls);
            zoomControls = null;
        }
    }

    /**
     * Returns the new zoom level, or -1 when the level was out of range and nothing changed.
     */
    int setZoomLevel(int level) {
        if (level < MIN_ZOOM || level > MAX_ZOOM) {
            return -1;
        }
        GeoPoint center = getMapCenter();
        zoomLevel = level;
        setMapCenter(center);
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        centerX = projection.lonToWorldX(point.getLongitudeE6() / 1E6);
        centerY = projection.latToWorldY(point.getLatitudeE6() / 1E6);
        requestLayout();
        invalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        GeoPoint center = getMapCenter();
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        double lat = center.getLatitudeE6() / 1E6;
        double halfLat = Math.abs(latSpanE6) / 2E6;
        int level = MAX_ZOOM;
        for (; level > MIN_ZOOM; level--) {
            double worldSize = worldSize(level);
            double spanX = Math.abs(lonSpanE6) / 1E6 / 360.0 * worldSize;
            double spanY = Math.abs(latToUnitY(lat - halfLat) - latToUnitY(lat + halfLat)) * worldSize;
            if (spanX <= width && spanY <= height) {
                break;
            }
        }
        zoomLevel = level;
        setMapCenter(center);
    }

    private static double worldSize(int zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double latToUnitY(double lat) {
        double clipped = Math.max(-85.05112878, Math.min(85.05112878, lat));
        double sin = Math.sin(Math.toRadians(clipped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private class MercatorProjection implements Projection {

        double lonToWorldX(double lon) {
            return (lon + 180.0) / 360.0 * worldSize(zoomLevel);
        }

        double latToWorldY(double lat) {
            return latToUnitY(lat) * worldSize(zoomLevel);
        }

        GeoPoint worldToGeo(double x, double y) {
            double size = worldSize(zoomLevel);
            double lon = x / size * 360.0 - 180.0;
            double n = Math.PI - 2 * Math.PI * y / size;
            double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double x = lonToWorldX(in.getLongitudeE6() / 1E6) - centerX + getWidth() / 2.0;
            double y = latToWorldY(in.getLatitudeE6() / 1E6) - centerY + getHeight() / 2.0;
            out.set((int) Math.round(x), (int) Math.round(y));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            return worldToGeo(centerX + x - getWidth() / 2.0, centerY + y - getHeight() / 2.0);
        }
    }

    /**
     * Draws a grid where the real MapView draws map tiles. The grid lines fall on tile edges at
     * the current zoom, so they move as the map is dragged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A grid that moves with the map, one line per tile edge.
        double left = centerX - getWidth() / 2.0;
        double top = centerY - getHeight() / 2.0;
        for (double x = Math.ceil(left / TILE_SIZE) * TILE_SIZE - left; x < getWidth(); x += TILE_SIZE) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), gridPaint);
        }
        for (double y = Math.ceil(top / TILE_SIZE) * TILE_SIZE - top; y < getHeight(); y += TILE_SIZE) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, gridPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    centerX -= event.getX() - lastX;
                    centerY -= event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    requestLayout();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
                    // The overlay added last is on top, so it is asked first.
                    List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
                    for (int i = snapshot.size() - 1; i >= 0; i--) {
                        if (snapshot.get(i).onTap(tapped, this)) {
                            break;
                        }
                    }
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point point = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
                LayoutParams params = (LayoutParams) lp;
                projection.toPixels(params.point, point);
                int x = point.x + params.x;
                int y = point.y + params.y;
                int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                if (horizontal == Gravity.CENTER_HORIZONTAL) {
                    x -= w / 2;
                } else if (horizontal == Gravity.RIGHT) {
                    x -= w;
                }
                if (vertical == Gravity.BOTTOM) {
                    y -= h;
                } else if (vertical == Gravity.CENTER_VERTICAL) {
                    y -= h / 2;
                }
                child.layout(x, y, x + w, y + h);
            } else {
                // Views without a map point (the zoom buttons) sit at the bottom right.
                int right = r - l;
                int bottom = b - t;
                child.layout(right - w, bottom - h, right, bottom);
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, 0, 0,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p != null;
    }

    /**
     * Places a child view at a map point, shifted by (x, y) pixels, aligned by Gravity flags.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
