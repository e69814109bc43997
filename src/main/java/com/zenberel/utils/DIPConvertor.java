package com.zenberel.utils;

import android.util.DisplayMetrics;

import com.zenberel.delivery.DApplication;

/**
 * Converts between density-independent pixels and screen pixels using the application's display
 * metrics.
 */
public class DIPConvertor {

    private static float density() {
        DisplayMetrics metrics = DApplication.getInstance().getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static int dptopx(int dp) {
        return Math.round(dp * density());
    }

    public static float pxtodp(int px) {
        return px / density();
    }
}
