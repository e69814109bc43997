package com.zenberel.utils;

public class Geo {

    /**
     * Degrees to microdegrees, as map GeoPoints take them.
     */
    public static int dblToE6(double value) {
        return (int) Math.round(value * 1E6);
    }

    /**
     * Distance in metres, the same measure as LocationUtils.distanceBetween.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return LocationUtils.distanceBetween(lat1, lon1, lat2, lon2);
    }
}
