/*
 * Registers this device with Pushy in the background and keeps the returned token in private
 * preferences. onActivityResumed starts Pushy.listen once per instance. register starts a single
 * RegisterTask chain, and each failure reposts the same runnable on the main handler with a
 * growing delay. Notifications are always reported as enabled, and the saved token is returned
 * without any app-version check.
 */
package com.zenberel.delivery.notification.pushy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.utils.Log;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

public class PushyUtils extends NotificationUtils {

    private static final String API_KEY = "YOUR_PUSHY_API_KEY";
    private static final String PROPERTY_REG_ID = "registration_id";


    /**
     * Set on the first resume so that Pushy.listen is called once per instance.
     */
    private boolean initialized;

    private final Handler mainLoopHandler = new Handler();


    private boolean once = true;
    private int backoff = 30 * 1000;

    @Override
    protected SharedPreferences getNotificationPreferences() {
        return context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
    }


    @Override
    public synchronized void onActivityResumed(final Activity activity) {
        if (!initialized) {
            initialized = true;
            Pushy.listen(activity);
        }
    }


    @Override
    public boolean isNotificationsEnabled() {
        return true;
    }


    @Override
    public synchronized void register() {
        // Only the first call starts registration; retries are posted by RegisterTask itself.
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
        return !TextUtils.isEmpty(restoreRegistrationId(context));
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String deviceToken = null;
            // Pushy.register runs here off the main thread; a PushyException leaves the token
            // null, which onPostExecute treats as a failure.
            try {
                // Assign a unique token to this device
                deviceToken = Pushy.register(context);
            } catch (PushyException exc) {
                Log.e("Failed to register to pushy", exc);
            }
            return deviceToken;
        }

        @Override
        protected void onPostExecute(String token) {
            if (!TextUtils.isEmpty(token)) {
                Log.d("Pushy token registered: " + token);
                storeRegistrationId(context, token);
                // The new token is marked as not yet sent to the server before listeners are
                // notified.
                setRegisteredOnServer(false);

                for (OnPushNotificationChangeListener pushNotificationChangeListener : pushNotificationChangeObserver.getListeners()) {
                    pushNotificationChangeListener.onPushNotificationTokenRegistered(token);
                }
            } else {
                mainLoopHandler.postDelayed(registerRunnable, backoff);
                // Backoff trace: the first failure retries after 30000 ms, then the delay becomes
                // max(60000, 60000) = 60000 and doubles with each failure, capped at 3600000 ms.
                backoff = Math.min(60 * 60 * 1000, Math.max(60 * 1000, backoff * 2));
            }
        }

    }


    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getNotificationPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.commit();
    }

    private String restoreRegistrationId(Context context) {
        final SharedPreferences prefs = getNotificationPreferences();
        // Returns an empty string when no token has been saved, which isRegistered reads as not
        // registered.
        return prefs.getString(PROPERTY_REG_ID, "");
    }
}
