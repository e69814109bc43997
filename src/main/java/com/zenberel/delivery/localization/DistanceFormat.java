package com.zenberel.delivery.localization;

import android.content.Context;

/**
 * Turns a distance into display text in the locale's units.
 */
public abstract class DistanceFormat {
    public abstract String metersToString(Context context, int meters);
}
