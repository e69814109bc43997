// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat.StatService). The published
// mtj-sdk jar's classes (class version 51 without stack map frames) fail verification on the host
// JVM, so this class takes its place: events are only written to the log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " (" + label + ") from " + context.getPackageName());
    }
}
