/*
 * Formats a distance in meters as short text: under 100 meters shows a fixed "<100" label,
 * otherwise kilometers with at most one decimal.
 */
package com.zenberel.delivery.localization;

import android.content.Context;

import com.zenberel.delivery.R;

import java.text.DecimalFormat;

public class KilometersDistanceFormat extends DistanceFormat {
    @Override
    public String metersToString(Context context, int distanceM) {
        String distanceString;
        // Exactly 100 meters already takes the kilometer branch, giving 0.1.
        if (distanceM < 100) {
            distanceString = "<100 " + context.getString(R.string.meters_short);
        } else {
            float distanceKM = distanceM / 1000.0f;
            DecimalFormat numberFormat = LocaleFactory.getInstance().getDecimalFormat();
            // Sets the digit limit on the locale's shared DecimalFormat, so the setting stays for
            // its other users; 2340 meters becomes 2.34 and prints as 2.3.
            numberFormat.setMaximumFractionDigits(1);
            distanceString = numberFormat.format(distanceKM) + " " + context.getString(R.string.kilometers_short);
        }
        return distanceString;
    }
}
