/*
 * Supplies defaults for ExternalMapsManager: most methods do nothing or return null, and the
 * transport mode starts as PUBLIC and is stored for subclasses to read. A full route is reduced to
 * a direction between its first and last points.
 */
package com.zenberel.delivery.maps.external;

import android.content.Context;

import com.zenberel.delivery.maps.DirectionPoint;
import com.zenberel.delivery.maps.Point;
import com.zenberel.delivery.maps.TransportMode;

import java.util.List;

public class BaseExternalMapsManager implements ExternalMapsManager {
	
	protected TransportMode transportMode = TransportMode.PUBLIC;

	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public void showDirection(Context context, Point from, Point to) {
	}

	@Override
	public void showPoint(Context context, Point point) {
	}

	@Override
	public void handleAppNotFound(Context context) {
	}
	
	/**
	 * Intermediate points are dropped, and an empty list throws IndexOutOfBoundsException from
	 * points.get(0).
	 */
	@Override
	public void showFullRoute(Context context, List<DirectionPoint> points) {
		showDirection(context, points.get(0), points.get(points.size() - 1));
	}

	@Override
	public void showOrder(Context context, Point from, Point to) {
	}

	@Override
	public void setTransportMode(TransportMode transportMode) {
		this.transportMode = transportMode;
	}
}
