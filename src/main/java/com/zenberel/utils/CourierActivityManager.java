/*
 * Keeps two timestamps in static fields shared across the process: when the app was last in the
 * foreground and when active orders were last updated. Both live only in memory and are null until
 * set.
 */
package com.zenberel.utils;

import android.content.Context;

import com.zenberel.delivery.DApplication;

import org.joda.time.DateTime;

public class CourierActivityManager {
    private static final String COURIER_ACTIVITY_PREFERENCES = "COURIER_ACTIVITY_PREFERENCES";
    private static final String LAST_APP_FOREGROUND_TIME_PREF = "LAST_APP_FOREGROUND_TIME_PREF";
    private static final String LAST_ACTIVE_ORDERS_UPDATE_TIME_PREF = "LAST_ACTIVE_ORDERS_UPDATE_TIME_PREF";

    private static DateTime lastAppForegroundTime;
    private static DateTime lastActiveOrdersUpdateTime;

    /**
     * While DApplication reports the app in the foreground this returns the current time.
     * Otherwise it returns the stored value, which may be null.
     */
    public static DateTime getLastAppForegroundTime(Context context) {
        if (DApplication.getInstance() != null && DApplication.getInstance().isInForeground()) {
            return DateTime.now();
        } else if (lastAppForegroundTime != null) {
            return lastAppForegroundTime;
        } else {
            return lastAppForegroundTime;
        }
    }

    public static void setLastAppForegroundTime(DateTime lastAppForegroundTime) {
        CourierActivityManager.lastAppForegroundTime = lastAppForegroundTime;
    }

    public static DateTime getLastActiveOrdersUpdateTime(Context context) {
        return lastActiveOrdersUpdateTime;
    }

    public static void setLastActiveOrdersUpdateTime(DateTime lastActiveOrdersUpdateTime) {
        CourierActivityManager.lastActiveOrdersUpdateTime = lastActiveOrdersUpdateTime;
    }
}
