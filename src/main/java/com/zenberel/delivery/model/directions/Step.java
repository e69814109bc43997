/*
 * Reads one route step from JSON, keeping its encoded polyline (drawn in black) and its transit
 * details when present. usesSubway checks whether the transit vehicle type is SUBWAY.
 */
package com.zenberel.delivery.model.directions;

import android.graphics.Color;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class Step {
    private int durationInSeconds;
    private String duration;
    private int distanceInMeters;
    private String distance;
    private GeoPoint start;
    private GeoPoint finish;
    private DirectionsRequest.TravelMode mode;
    private Polyline polyline;
    private TransitDetails transitDetails;

    Step(JSONObject json) throws JSONException {
        polyline = new Polyline(json.getJSONObject("polyline").getString("points"),
                Color.BLACK);

        // isNull is true both for a missing key and for an explicit JSON null, so steps without
        // transit data leave transitDetails null.
        if (!json.isNull("transit_details")) {
            transitDetails = new TransitDetails(json.getJSONObject("transit_details"));
        }
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public boolean usesSubway() {
        return transitDetails != null && transitDetails.getVehicleType() == VehicleType.SUBWAY;
    }

}
