/*
 * Opens 2GIS web URLs for a route or a single point and hands them to any app that views http
 * URIs. The URLs are built from the current Region's 2GIS name and the points' coordinates. Both
 * show methods record an analytics event first. Coordinates are written longitude first, and the
 * comma between them is passed through UrlEncodeUtils.encode. Nothing checks whether an activity
 * exists before startActivity, and handleAppNotFound does nothing.
 */
package com.zenberel.delivery.maps.external;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.Point;
import com.zenberel.delivery.model.Region;
import com.zenberel.utils.Log;
import com.zenberel.utils.UrlEncodeUtils;

public class DoubleGisExternalMapsExternalManager extends BaseExternalMapsManager {
    @Override
    public String getName(Context context) {
        return context.getString(R.string.map_type_2gis);
    }

    @Override
    public void showDirection(Context context, Point from, Point to) {
        Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_ROUTE, Analytics.MapsType.DGIS);

        // The map is centred on the origin at zoom 12, and the route type is always bus, whatever
        // the transportMode is.
        int zoom = 12;
        StringBuilder sb = new StringBuilder();
        sb.append("http://2gis.ru/");
        sb.append(Region.getCurrentRegion().get2GisName());
        sb.append("/routeSearch");
        sb.append("/center/");
        sb.append(from.getLon());
        sb.append(UrlEncodeUtils.encode(","));
        sb.append(from.getLat());
        sb.append("/zoom/");
        sb.append(zoom);
        sb.append("/routeTab");
        String routeType = "bus";
        sb.append("/rsType/");
        sb.append(routeType);
        sb.append("/from/");
        sb.append(from.getLon());
        sb.append(UrlEncodeUtils.encode(","));
        sb.append(from.getLat());
        // An encoded character follows each point's coordinates, and then comes its label from
        // getAddressSmart, which falls back to the coordinates when the point has no address.
        sb.append(UrlEncodeUtils.encode("╎"));
        sb.append(from.getAddressSmart());
        sb.append("/to/");
        sb.append(to.getLon());
        sb.append(UrlEncodeUtils.encode(","));
        sb.append(to.getLat());
        sb.append(UrlEncodeUtils.encode("╎"));
        sb.append(to.getAddressSmart());

        Log.d("Opening 2gis map " + sb.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
        context.startActivity(intent);
    }

    @Override
    public void showPoint(Context context, Point point) {
        Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_POINT, Analytics.MapsType.DGIS);

        // For lon 37.62 and lat 55.75, the path becomes /geo/37.62, then an encoded comma, then
        // 55.75; the queryState repeats the same coordinates after an encoded slash and ends with
        // /zoom/12.
        int zoom = 12;
        StringBuilder sb = new StringBuilder();
        sb.append("http://2gis.ru/");
        sb.append(Region.getCurrentRegion().get2GisName());
        sb.append("/geo/");
        sb.append(point.getLon());
        sb.append(UrlEncodeUtils.encode(","));
        sb.append(point.getLat());
        sb.append("?");

        sb.append("queryState=center");
        sb.append(UrlEncodeUtils.encode("/"));
        sb.append(point.getLon());
        sb.append(UrlEncodeUtils.encode(","));
        sb.append(point.getLat());
        sb.append("/zoom/");
        sb.append(zoom);

        Log.d("Opening 2gis map " + sb.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
        context.startActivity(intent);
    }

    @Override
    public void handleAppNotFound(Context context) {
    }
}
