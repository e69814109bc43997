// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker, not on Maven
// Central). Nothing is sent anywhere: each hit is merged with the tracker's own fields and
// written to logcat.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv3";

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * A field sent with every later hit, e.g. "&cd" for the screen name.
     */
    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        Log.d(TAG, "hit " + trackingId + ": " + hit);
    }
}
