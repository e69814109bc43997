package com.zenberel.delivery;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.utils.CourierActivityManager;
import com.zenberel.utils.Log;

import org.joda.time.DateTime;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application object. Everything that reads resources or preferences through getInstance()
 * may run only after attachBaseContext, so the instance is published there, before any content
 * provider, enum or static initialiser can ask for it.
 */
public class DApplication extends Application implements AuthorizationManager.OnCurrentUserChangedListener {

    private static final String GLOBAL_PREFERENCES = "global_preferences";
    private static final String DEFAULT_FONT_PATH = "fonts/Roboto-Light.ttf";

    private static DApplication instance;

    /**
     * Number of activities between onStart and onStop. The app is in the foreground while it is
     * above zero.
     */
    private int startedActivities;

    /**
     * Once per process: the important reminder is shown on the first resume of the orders screen
     * only.
     */
    private boolean importantReminderShown;

    private Appirater appirater;
    private ScheduledWorkManager scheduledWorkManager;
    private NotificationUtils notificationUtils;

    /**
     * True while a token upload is in flight, so a second trigger does not send it twice.
     */
    private boolean tokenUploadInProgress;

    public static DApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        registerActivityLifecycleCallbacks(activityCounter);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(DEFAULT_FONT_PATH)
                .build());

        // AppEventsLogger needs an initialised SDK. As in BaseActivity, an empty id means Facebook
        // is not used in this build.
        String facebookAppId = getString(R.string.facebook_app_id);
        if (!TextUtils.isEmpty(facebookAppId)) {
            FacebookSdk.setApplicationId(facebookAppId);
            FacebookSdk.sdkInitialize(this);
        }

        appirater = new Appirater(this);
        appirater.appLaunched();

        // The scheduled-work notification follows the user from the start: the restored user now,
        // and every login or logout later.
        scheduledWorkManager = new ScheduledWorkManager();
        AuthorizationManager.getInstance().addOnCurrentUserChangedListener(scheduledWorkManager);
        scheduledWorkManager.setUser(AuthorizationManager.getInstance().getCurrentUser());

        // Push registration for the current locale. A token is uploaded once it exists and a user
        // is logged in, whichever happens last.
        notificationUtils = NotificationUtils.getInstance();
        notificationUtils.getPushNotificationChangeObserver().addStrongListener(pushNotificationChangeListener);
        AuthorizationManager.getInstance().addOnCurrentUserChangedListener(this);
        notificationUtils.register();
        sendPushTokenIfNeeded();
    }

    public SharedPreferences getGlobalPreferences() {
        return getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    public boolean isImportantReminderShown() {
        return importantReminderShown;
    }

    public void setImportantReminderShown(boolean importantReminderShown) {
        this.importantReminderShown = importantReminderShown;
    }

    public Appirater getAppirater() {
        return appirater;
    }

    @Override
    public void onCurrentUserChanged(User newUser) {
        // The server ties the push token to the courier, so another user has to send it again.
        if (notificationUtils.isRegistered()) {
            notificationUtils.setRegisteredOnServer(false);
        }
        sendPushTokenIfNeeded();
    }

    private final NotificationUtils.OnPushNotificationChangeListener pushNotificationChangeListener =
            new NotificationUtils.OnPushNotificationChangeListener() {
                @Override
                public void onPushNotificationTokenRegistered(String pushNotificationToken) {
                    sendPushTokenIfNeeded();
                }

                @Override
                public void onPushNotificationsAvailabilityChanged(boolean isPushNotificationAvailable) {
                    Log.d("Push notifications available: " + isPushNotificationAvailable);
                }
            };

    /**
     * Sends the stored token with SEND_GCM_TOKEN when there is a token and a user, and the server
     * has not confirmed this token yet (or the confirmation has expired).
     */
    private void sendPushTokenIfNeeded() {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user == null || tokenUploadInProgress || !notificationUtils.isRegistered()
                || notificationUtils.isRegisteredOnServer()) {
            return;
        }
        tokenUploadInProgress = true;
        new SendPushTokenTask(user, notificationUtils.getRegistrationId()).execute();
    }

    private class SendPushTokenTask extends AsyncTask<Void, Void, Response> {
        private final User user;
        private final String token;

        SendPushTokenTask(User user, String token) {
            this.user = user;
            this.token = token;
        }

        @Override
        protected Response doInBackground(Void... params) {
            return Server.sendRequest(Consts.Methods.SEND_GCM_TOKEN, user, "token", token);
        }

        @Override
        protected void onPostExecute(Response response) {
            tokenUploadInProgress = false;
            if (response != null && response.isSuccessful()
                    && user == AuthorizationManager.getInstance().getCurrentUser()) {
                Log.d("Push token sent to server");
                notificationUtils.setRegisteredOnServer(true);
            } else {
                Log.w("Cannot send push token to server: " + (response == null ? null : response.getError()));
            }
            // The user may have changed while the request was in flight.
            sendPushTokenIfNeeded();
        }
    }

    private final ActivityLifecycleCallbacks activityCounter = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0) {
                startedActivities--;
            }
            if (startedActivities == 0) {
                // Remembered for CourierActivityManager, which reports "now" only while in the
                // foreground.
                CourierActivityManager.setLastAppForegroundTime(DateTime.now());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
