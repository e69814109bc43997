// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker, not on
// Maven Central): sends a screen view for each started activity through the default tracker.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Sends an app view for each started activity through the shared default tracker; unlike the real
 * EasyTracker, it reads no analytics.xml settings.
 */
public class EasyTracker {
    private static final String TAG = "GAv3";

    private static EasyTracker instance;

    private final Tracker tracker;
    private int activeActivities;

    private EasyTracker(Context context) {
        tracker = GoogleAnalytics.getInstance(context).getDefaultTracker();
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context);
        }
        return instance;
    }

    public synchronized void activityStart(Activity activity) {
        activeActivities++;
        tracker.set("&cd", activity.getClass().getName());
        tracker.send(MapBuilder.createAppView().build());
    }

    public synchronized void activityStop(Activity activity) {
        if (activeActivities > 0) {
            activeActivities--;
        }
        if (activeActivities == 0) {
            Log.d(TAG, "app in background, session ends");
        }
    }
}
