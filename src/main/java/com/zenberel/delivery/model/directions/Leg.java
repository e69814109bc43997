/*
 * Models one leg of a directions route read from JSON. Distance and duration each come as display
 * text plus a numeric value, and the steps array becomes Step objects in the same order.
 * usesSubway reports whether any of those steps rides a subway.
 */
package com.zenberel.delivery.model.directions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leg {
    private final ArrayList<Step> steps = new ArrayList<Step>();

    private final String distance;
    private final int distanceInMeters;

    private final String duration;
    private final int durationInSeconds;

    /**
     * Each getJSONObject, getString or getInt call throws JSONException on a missing key, so the
     * constructor fails as a whole. The distance value is stored as meters and the duration value
     * as seconds.
     */
    Leg(JSONObject json) throws JSONException {
        distance = json.getJSONObject("distance").getString("text");
        distanceInMeters = json.getJSONObject("distance").getInt("value");
        duration = json.getJSONObject("duration").getString("text");
        durationInSeconds = json.getJSONObject("duration").getInt("value");

        JSONArray arr = json.getJSONArray("steps");
        for (int i = 0; i < arr.length(); i++) {
            steps.add(new Step(arr.getJSONObject(i)));
        }
    }

    public List<Step> getSteps() {
        // Callers get a read-only view, so the step list can change only inside this class.
        return Collections.unmodifiableList(steps);
    }

    public String getDistance() {
        return distance;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public String getDuration() {
        return duration;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * Stops at the first subway step; an empty step list gives false.
     */
    public boolean usesSubway() {
        boolean result = false;

        for (Step step : steps) {
            if (step.usesSubway()) {
                result = true;
                break;
            }
        }

        return result;
    }
}
