/*
 * Holds the one BaseLocale for the app, created on first request by loading the LocaleImpl class
 * by name.
 */
package com.zenberel.delivery.localization;

import com.zenberel.utils.Log;

public class LocaleFactory {

    private static BaseLocale locale;

    public static BaseLocale getInstance() {
        if (locale != null) {
            return locale;
        } else {
            try {
                // The class is found at run time and needs a public no-argument constructor for
                // newInstance.
                Class<?> clazz = Class.forName("com.zenberel.delivery.localization.LocaleImpl");
                locale = (BaseLocale) clazz.newInstance();
            } catch (ClassNotFoundException e) {
                Log.e("Cannot find locale class " + e.getMessage());
                Log.e("Using default implementation " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Cannot create locale instance " + e.getMessage());
                e.printStackTrace();
            }
            // After a failure the field stays null, so null is returned and the next call tries to
            // load the class again.
            return locale;
        }
    }
}
