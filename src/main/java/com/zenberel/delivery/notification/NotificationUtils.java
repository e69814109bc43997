/*
 * Base for push registration helpers: it records in SharedPreferences whether the token is
 * registered on the server, and the flag expires after a lifespan. It also offers an observer for
 * token and availability changes. The working instance comes from LocaleFactory. Subclasses supply
 * registration, the token, and the preference store that the expiry logic reads and writes.
 */
package com.zenberel.delivery.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.utils.Log;
import com.zenberel.utils.Observer;

import java.sql.Timestamp;

public abstract class NotificationUtils {
    /**
     * 24 * 60 * 60 * 1000 * 7 = 604800000 ms, which still fits in int arithmetic before widening
     * to long.
     */
    private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 24 * 60 * 60 * 1000 * 7; // 1 week

    private static final String PROPERTY_ON_SERVER = "onServer";
    /**
     * Read by getRegisterOnServerLifespan; when the key is absent, the one-week default applies.
     */
    private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";

    // OnChangeListeners
    public interface OnPushNotificationChangeListener {
        void onPushNotificationTokenRegistered(String pushNotificationToken);
        void onPushNotificationsAvailabilityChanged(boolean isPushNotificationAvailable);
    }

    /**
     * Bound to the application instance when the object is constructed.
     */
    protected Context context = DApplication.getInstance();

    protected final Observer<OnPushNotificationChangeListener> pushNotificationChangeObserver = new Observer<>();

    public static NotificationUtils getInstance() {
        return LocaleFactory.getInstance().getNotificationUtils();
    }

    public abstract void register();
    public abstract String getRegistrationId();
    public abstract boolean isRegistered();
    public abstract boolean isNotificationsEnabled();
    public abstract void onActivityResumed(Activity activity);

    /** Stores state of registration on server in shared preferences **/
    public synchronized void setRegisteredOnServer(boolean registeredOnServer) {
        final SharedPreferences prefs = getNotificationPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_ON_SERVER, registeredOnServer);
        long spanMs = getRegisterOnServerLifespan();
        long expirationTime = System.currentTimeMillis() + spanMs;
        Log.v("Setting registeredOnServer status as " + registeredOnServer +
                " until " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    public synchronized boolean isRegisteredOnServer() {
        final SharedPreferences prefs = getNotificationPreferences();
        boolean registered = prefs.getBoolean(PROPERTY_ON_SERVER, false);
        Log.v("Is registered on server: " + registered);
        // Only a stored true is checked for expiry. A missing stamp reads as -1, so any current
        // time exceeds it and reports false. An expired flag is reported false but left unchanged
        // in preferences.
        if (registered) {
            // check if it is time to unregister
            long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
            if (System.currentTimeMillis() > expirationTime) {
                Log.v("flag expired on: " + new Timestamp(expirationTime));
                registered = false;
            }
        }
        return registered;
    }

    /**
     * Returns the lifespan of the token on the server.
     *
     * @return registration's expiration time in milliseconds.
     */
    private long getRegisterOnServerLifespan() {
        final SharedPreferences prefs = getNotificationPreferences();
        long lifespan = prefs.getLong(PROPERTY_ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN_MS);
        return lifespan;
    }

    /**
     * Returns the same observer on each call, so listeners added through it persist for this
     * instance.
     */
    public Observer<OnPushNotificationChangeListener> getPushNotificationChangeObserver() {
        return pushNotificationChangeObserver;
    }

    /**
     * @return Application's preferences that are used to store service states
     */
    protected abstract SharedPreferences getNotificationPreferences();
}
