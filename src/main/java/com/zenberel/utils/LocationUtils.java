package com.zenberel.utils;

import android.location.Location;

public class LocationUtils {

    /**
     * Distance in metres between two points (WGS84 ellipsoid).
     */
    public static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
