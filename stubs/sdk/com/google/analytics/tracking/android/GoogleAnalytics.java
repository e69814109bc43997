// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics, not on
// Maven Central): one instance per process that hands out trackers by id.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static final String DEFAULT_TRACKING_ID = "default";

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private Tracker defaultTracker;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        if (defaultTracker == null) {
            defaultTracker = tracker;
        }
        return tracker;
    }

    /**
     * The first tracker made, made here if there is none yet.
     */
    public synchronized Tracker getDefaultTracker() {
        if (defaultTracker == null) {
            getTracker(DEFAULT_TRACKING_ID);
        }
        return defaultTracker;
    }
}
