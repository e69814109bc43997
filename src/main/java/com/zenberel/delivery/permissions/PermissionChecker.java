/*
 * Static helpers that report whether the app holds the overlay permission or a given runtime
 * permission.
 */
package com.zenberel.delivery.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    public static boolean isSystemAlertWindowGranted(Context context) {
        // Below API 23 the overlay permission is granted at install time, so true is returned
        // without a check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }
}
