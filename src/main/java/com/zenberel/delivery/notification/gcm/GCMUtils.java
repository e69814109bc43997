/*
 * Decides once per instance whether Google Play Services can deliver pushes, then gets a GCM
 * registration ID in the background and saves it with the app version code. onActivityResumed sets
 * the shared gcmEnabled state and notifies listeners. register starts a single RegisterTask chain
 * that reads that state, and each failure reposts the same runnable on the main handler with a
 * growing delay. Saved IDs are read back through restoreRegistrationId, which drops any ID saved
 * under another version code, so after an app update isRegistered is false until a new ID is
 * saved.
 */
package com.zenberel.delivery.notification.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.utils.Log;

import java.io.IOException;

public class GCMUtils extends NotificationUtils {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String SENDER_ID = "";

    /**
     * Bound to the looper of the thread that constructs this object; retry runnables posted here
     * run on that thread.
     */
    private final Handler mainLoopHandler = new Handler();

    private GoogleCloudMessaging gcm;
    /**
     * Three states: null means availability is not yet settled, so onActivityResumed checks again
     * on each resume until this is true or false.
     */
    private Boolean gcmEnabled;

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Limits the resolution dialog to the first recoverable error this instance sees.
     */
    private boolean alertOnce = true;

    private boolean once = true;
    private int backoff = 3 * 1000;

    @Override
    protected SharedPreferences getNotificationPreferences() {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void onActivityResumed(final Activity activity) {
        if (gcmEnabled == null) {
            final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                setGCMEnabled(true);
            } else {
                // A recoverable error leaves gcmEnabled null, so the check runs again on later
                // resumes, for example after the user resolves the problem from the dialog.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    if (alertOnce) {
                        alertOnce = false;
                        if (BaseLocale.not(Locale.CH)) {
                            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    }
                } else {
                    Log.i("Google Play Services: This device is not supported.");
                    setGCMEnabled(false);
                }
            }
        }
    }

    /**
     * Listeners are told the outcome on every call, including repeated calls with the same value.
     */
    private synchronized void setGCMEnabled(boolean gcmEnabled) {
        this.gcmEnabled = gcmEnabled;
        for (OnPushNotificationChangeListener listener : pushNotificationChangeObserver.getListeners()) {
            listener.onPushNotificationsAvailabilityChanged(this.gcmEnabled);
        }
    }

    @Override
    public boolean isNotificationsEnabled() {
        return gcmEnabled == null ? false : gcmEnabled;
    }

    @Override
    public synchronized void register() {
        // Only the first call starts registration; later attempts come only from the backoff
        // retries that RegisterTask posts.
        if (once) {
            once = false;
            registerRunnable.run();
        }
    }

    private Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            new RegisterTask().execute();
        }
    };

    @Override
    public String getRegistrationId() {
        return restoreRegistrationId(context);
    }

    @Override
    public boolean isRegistered() {
        return !TextUtils.isEmpty(getRegistrationId());
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String registrationId = null;
            // If GCM is not known to be enabled, null is returned, which onPostExecute treats as a
            // failure and schedules a retry.
            if (gcmEnabled != null && gcmEnabled) {
                try {
                    // The GoogleCloudMessaging instance is created on first use and reused by
                    // later retries.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    registrationId = gcm.register(SENDER_ID);
                } catch (IOException ex) {
                    Log.d("Cannot register GCM", ex);
                }
            }
            return registrationId;
        }

        @Override
        protected void onPostExecute(String token) {
            if (!TextUtils.isEmpty(token)) {
                storeRegistrationId(context, token);
                // A new ID has not yet been sent to the server, so the registered-on-server flag
                // is cleared before listeners receive the token.
                setRegisteredOnServer(false);

                for (OnPushNotificationChangeListener pushNotificationChangeListener : pushNotificationChangeObserver.getListeners()) {
                    pushNotificationChangeListener.onPushNotificationTokenRegistered(token);
                }
            } else {
                // Backoff trace: the first failure retries after 3000 ms and sets the delay to
                // min(3600000, max(60000, 6000)) = 60000; each later failure doubles it, 120000,
                // 240000 and so on, up to a cap of one hour.
                mainLoopHandler.postDelayed(registerRunnable, backoff);
                backoff = Math.min(60 * 60 * 1000, Math.max(60 * 1000, backoff * 2));
            }
        }

    }

    /**
     * Gets the current app version.
     *
     * @return App version code
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getNotificationPreferences();
        int appVersion = getAppVersion(context);
        Log.i("Google Play Services: Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously on the calling thread, here the main thread, since
        // onPostExecute calls this.
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String restoreRegistrationId(Context context) {
        final SharedPreferences prefs = getNotificationPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (!TextUtils.isEmpty(registrationId)) {
            // A registration ID stored by another app version is discarded
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // A missing stored version reads as Integer.MIN_VALUE, which never equals a valid
            // positive version code, so such an ID is dropped too.
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }

        return registrationId;
    }
}
