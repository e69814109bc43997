/*
 * Stand-in for the helper class Utils of the aakira expandable-layout library
 * (com.github.aakira:expandable-layout, served from JitPack, not Maven Central). The app calls
 * only createInterpolator(int), with type 0. Written from that caller; the type numbers below
 * are this stand-in's own.
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    public static final int ACCELERATE_DECELERATE_INTERPOLATOR = 0;
    public static final int ACCELERATE_INTERPOLATOR = 1;
    public static final int DECELERATE_INTERPOLATOR = 2;
    public static final int LINEAR_INTERPOLATOR = 3;

    private Utils() {
    }

    /**
     * A new interpolator of the given type; an unknown type gives accelerate-decelerate.
     */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        switch (interpolatorType) {
            case ACCELERATE_INTERPOLATOR:
                return new AccelerateInterpolator();
            case DECELERATE_INTERPOLATOR:
                return new DecelerateInterpolator();
            case LINEAR_INTERPOLATOR:
                return new LinearInterpolator();
            case ACCELERATE_DECELERATE_INTERPOLATOR:
            default:
                return new AccelerateDecelerateInterpolator();
        }
    }
}
