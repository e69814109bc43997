/*
 * Runs a click action only when the given context is an instance of the required activity class.
 * Otherwise it logs both the context and the required class and reports a non-fatal exception to
 * Crashlytics instead of running the action.
 */
package com.zenberel.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.security.InvalidParameterException;

public class ContextClickHelper {
    public static void click(Context context, Class<?> activityClass, Runnable runnable) {
        // isInstance is false for null, so a null context goes to the logging branch.
        if (activityClass.isInstance(context)){
            runnable.run();
        } else {
            Log.e("Cannot execute onClick from wrong context");
            if (context != null) {
                Log.e("Context is " + context.toString());
            } else {
                Log.e("Context is null");
            }
            Log.e("But required :" + activityClass.toString());
            Exception nonFatalException = new InvalidParameterException("Context is invalid");
            Crashlytics.logException(nonFatalException);
        }
    }
}
