/*
 * Opens routes and points in Google Maps. Routes are sent as maps.google.com web URLs, and points
 * as geo: URIs bound to the Google Maps package. Each show method records an analytics event and
 * then starts the intent. An ActivityNotFoundException sends the user to the Play Store listing
 * through handleAppNotFound. The inherited transportMode only adds travelmode=driving when it is
 * AUTO; any other mode leaves the parameter out.
 */
package com.zenberel.delivery.maps.external;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.DirectionPoint;
import com.zenberel.delivery.maps.Point;
import com.zenberel.delivery.maps.TransportMode;
import com.zenberel.utils.Log;

import java.util.List;
import java.util.Locale;

public class GoogleExternalMapsExternalManager extends BaseExternalMapsManager {
    @Override
    public String getName(Context context) {
        return context.getString(R.string.map_type_google);
    }

    @Override
    public void showDirection(Context context, Point from, Point to) {
        Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_ROUTE, Analytics.MapsType.GOOGLE);

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("https://maps.google.com/maps?");
            sb.append("saddr=");
            // Addresses are appended unencoded, and a point with no address contributes lat,lon
            // through getAddressSmart.
            sb.append(from.getAddressSmart());
            sb.append("&daddr=");
            sb.append(to.getAddressSmart());
            sb.append("&hl=ru");
            sb.append("&ie=UTF8");
            // The remaining parameters are fixed constants appended to every route request.
            sb.append("&sll=55.7618,37.519685");
            sb.append("&sspn=0.136374,0.363579");
            sb.append("&dirflg=rS");
            sb.append("&ttype=now");
            sb.append("&noexp=0");
            if (transportMode == TransportMode.AUTO)
            	sb.append("&travelmode=driving");
            sb.append("&noal=0");
            sb.append("&sort=def");
            sb.append("&mra=prev");
            sb.append("&t=m");
            sb.append("&z=12");
            sb.append("&start=0");

            Log.d("Opening google map " + sb.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            handleAppNotFound(context);
        }
    }

    @Override
    public void showPoint(Context context, Point point) {
        Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_POINT, Analytics.MapsType.GOOGLE);

        try {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
            // %f prints six decimals, so lat 55.75 becomes 55.750000.
            String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%s&z=19", point.getLat(), point.getLon(), point.getAddressSmart());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            // Restricting the intent to this package means it fails with ActivityNotFoundException
            // when Google Maps is absent, instead of opening another geo handler.
            intent.setPackage("com.google.android.apps.maps");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            handleAppNotFound(context);
        }
    }

    /**
     * Expects at least two points: the first is the start, the second is the destination, and any
     * further points are chained as +to: waypoints. Fewer than two points throw
     * IndexOutOfBoundsException from points.get, which the catch does not handle.
     */
    @Override
    public void showFullRoute(Context context, List<DirectionPoint> points) {
        Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_FULL_ROUTE, Analytics.MapsType.GOOGLE);

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("https://maps.google.com/maps?");
            sb.append("saddr=");
            sb.append(points.get(0).getAddressSmart());
            sb.append("&daddr=");
            sb.append(points.get(1).getAddressSmart());
            
            if (points.size() > 2) {
            	// Example with points A, B, C, D: daddr becomes B+to:C,+to:D, since a comma
            	// follows every added waypoint except the last.
            	for (int i = 2; i < points.size(); ++i) {
            		sb.append("+to:" + points.get(i).getAddressSmart());
            		if (i != points.size() - 1)
            			sb.append(",");
            	}
            }
            
            sb.append("&hl=ru");
            sb.append("&ie=UTF8");
            // Unlike showDirection, no sll parameter is sent here.
            sb.append("&sspn=0.136374,0.363579");
            sb.append("&dirflg=rS");
            sb.append("&ttype=now");
            sb.append("&noexp=0");
            if (transportMode == TransportMode.AUTO)
            	sb.append("&travelmode=driving");
            sb.append("&noal=0");
            sb.append("&sort=def");
            sb.append("&mra=prev");
            sb.append("&t=m");
            sb.append("&z=12");
            sb.append("&start=0");

            Log.d("Opening google map " + sb.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            handleAppNotFound(context);
        }
    }

    @Override
    public void handleAppNotFound(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
        context.startActivity(intent);
    }
}
