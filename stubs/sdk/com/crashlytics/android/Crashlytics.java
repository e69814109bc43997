// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, Fabric SDK, not on Maven
// Central): non-fatal exceptions are written to logcat instead of being uploaded.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
