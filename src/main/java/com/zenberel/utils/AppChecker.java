package com.zenberel.utils;

import android.content.pm.PackageManager;

import com.zenberel.delivery.DApplication;

public class AppChecker {

    /**
     * True when an app with this package name is installed on the device.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            DApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
