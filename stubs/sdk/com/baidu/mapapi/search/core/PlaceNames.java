// Part of the Baidu Map SDK stand-in (no counterpart in the SDK): without the Baidu place service the stand-in can only
// locate a place name that itself holds coordinates, written "latitude,longitude" (as in "Pickup 39.91,116.40").
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceNames {
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d{1,2}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)");

    private PlaceNames() {
    }

    /** The coordinates written in the name, or null when it holds none. */
    public static LatLng locate(String name) {
        if (name == null) {
            return null;
        }
        Matcher matcher = COORDINATES.matcher(name);
        while (matcher.find()) {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                return new LatLng(latitude, longitude);
            }
        }
        return null;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
