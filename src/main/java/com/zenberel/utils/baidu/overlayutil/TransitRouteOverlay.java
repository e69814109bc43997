/*
 * Keeps the handles of everything it added to the map, so the route can be redrawn or removed
 * without touching other overlays. The route is only read when drawing or zooming, so setData
 * alone changes nothing on screen.
 */
package com.zenberel.utils.baidu.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.zenberel.delivery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one transit route on a Baidu map: a line per step (walking legs and riding legs in
 * different colours) and a pin at each end. setData, then addToMap; zoomToSpan fits the route in
 * the view.
 */
public class TransitRouteOverlay {
    private static final int WALK_COLOR = 0xFF4CAF50;
    private static final int RIDE_COLOR = 0xFF1E88E5;
    private static final int LINE_WIDTH = 10;

    private final BaiduMap baiduMap;
    /**
     * Null until setData; until then, drawing and zooming produce nothing.
     */
    private TransitRouteLine routeLine;
    /**
     * Handles returned by addOverlay, in drawing order; emptied by removeFromMap.
     */
    private final List<Overlay> overlays = new ArrayList<>();

    public TransitRouteOverlay(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public void setData(TransitRouteLine routeLine) {
        this.routeLine = routeLine;
    }

    /**
     * Builds the options fresh from routeLine on each call: lines first, then the start and end
     * pins. No route gives an empty list.
     */
    private List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> options = new ArrayList<>();
        if (routeLine == null) {
            return options;
        }
        for (TransitRouteLine.TransitStep step : routeLine.getAllStep()) {
            List<LatLng> points = step.getWayPoints();
            // A line needs at least two points, so steps with fewer are skipped instead of drawn.
            if (points != null && points.size() >= 2) {
                // Every step type other than WAKLING is drawn in the ride colour.
                boolean walking = step.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING;
                options.add(new PolylineOptions()
                        .points(points)
                        .color(walking ? WALK_COLOR : RIDE_COLOR)
                        .width(LINE_WIDTH)
                        .zIndex(5));
            }
        }
        if (routeLine.getStarting() != null && routeLine.getStarting().getLocation() != null) {
            // The pins get a higher zIndex than the lines, so they sit on top where the route
            // starts and ends. A missing start or end location just leaves out its pin.
            options.add(new MarkerOptions()
                    .position(routeLine.getStarting().getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_black_24dp))
                    .zIndex(9));
        }
        if (routeLine.getTerminal() != null && routeLine.getTerminal().getLocation() != null) {
            options.add(new MarkerOptions()
                    .position(routeLine.getTerminal().getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_black_24dp))
                    .zIndex(9));
        }
        return options;
    }

    /** Replaces what this overlay drew before with the current route. */
    public void addToMap() {
        // Clearing first keeps a repeated call from stacking a second copy of the route.
        removeFromMap();
        for (OverlayOptions options : getOverlayOptions()) {
            overlays.add(baiduMap.addOverlay(options));
        }
    }

    public void removeFromMap() {
        for (Overlay overlay : overlays) {
            overlay.remove();
        }
        // Cleared so a later removeFromMap or addToMap does not touch overlays that were already
        // removed.
        overlays.clear();
    }

    /** Moves the map so the whole route is in view. Does nothing before a route is set. */
    public void zoomToSpan() {
        if (routeLine == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds cover every waypoint of every step, not only the ends, so stretches that
        // curve away from the straight line stay in view.
        for (TransitRouteLine.TransitStep step : routeLine.getAllStep()) {
            List<LatLng> points = step.getWayPoints();
            if (points != null) {
                for (LatLng point : points) {
                    builder.include(point);
                }
            }
        }
        if (routeLine.getStarting() != null && routeLine.getStarting().getLocation() != null) {
            builder.include(routeLine.getStarting().getLocation());
        }
        if (routeLine.getTerminal() != null && routeLine.getTerminal().getLocation() != null) {
            builder.include(routeLine.getTerminal().getLocation());
        }
        LatLngBounds bounds = builder.build();
        if (bounds != null) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
        }
    }
}
