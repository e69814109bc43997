/*
 * Contract for opening locations in an external map app: a display name, a route between two
 * points or through a list, a single point, an order, a fallback when the app is missing, and the
 * transport mode to use.
 */
package com.zenberel.delivery.maps.external;

import android.content.Context;

import com.zenberel.delivery.maps.DirectionPoint;
import com.zenberel.delivery.maps.Point;
import com.zenberel.delivery.maps.TransportMode;

import java.util.List;

public interface ExternalMapsManager {

    public String getName(Context context);

    public void showDirection(Context context, Point from, Point to);

    public void showFullRoute(Context context, List<DirectionPoint> points);

    public void showPoint(Context context, Point point);
    
    public void showOrder(Context context, Point from, Point to);

    public void handleAppNotFound(Context context);
    
    public void setTransportMode(TransportMode transportMode);
}
