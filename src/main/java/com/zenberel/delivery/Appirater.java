/*
 * Keeps all its state in the private "appirater" preferences, so the counts survive restarts.
 * appLaunched must run on each start to stamp the version and the first-use time.
 * userDidSignificantEvent adds an event and then checks ratingConditionsHaveBeenMet. The alert
 * appears only when every check passes, and its buttons write the flags or reminder time that
 * later checks read.
 */
package com.zenberel.delivery;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.Log;

/**
 * "Rate this app" prompt. It counts launches and significant events (a completed order) for the
 * installed version and asks for a rating once the courier has used this version for a few days
 * and completed a few orders. "Later" asks again after a pause; "Rate" and "No, thanks" end it for
 * this version.
 */
public class Appirater {

    private static final String PREFERENCES = "appirater";
    private static final String PREF_VERSION = "version";
    private static final String PREF_FIRST_USE_DATE = "first_use_date";
    private static final String PREF_USE_COUNT = "use_count";
    private static final String PREF_EVENT_COUNT = "significant_event_count";
    private static final String PREF_RATED = "rated_current_version";
    private static final String PREF_DECLINED = "declined_to_rate";
    private static final String PREF_REMINDER_DATE = "reminder_request_date";

    /**
     * One day is 86,400,000 ms; as a long it keeps products such as 3 * DAY_MS in long arithmetic.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int USES_UNTIL_PROMPT = 5;
    private static final int EVENTS_UNTIL_PROMPT = 3;
    private static final int DAYS_BEFORE_REMINDING = 2;

    private final Context context;

    public Appirater(Context context) {
        // Keeps the application context when there is one, so the stored context is not an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Counts one launch. A new app version starts the counters again.
     */
    public void appLaunched() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        int useCount = prefs.getInt(PREF_USE_COUNT, 0);
        // A stored version other than Consts.APP_VERSION (a missing one reads as -1) clears every
        // key, including events, rated, declined and reminder, and restarts the clock at this
        // launch.
        if (prefs.getInt(PREF_VERSION, -1) != Consts.APP_VERSION) {
            editor.clear();
            // The count was read before clear(), so it is zeroed by hand; this launch is then
            // stored as 1.
            useCount = 0;
            editor.putInt(PREF_VERSION, Consts.APP_VERSION);
            editor.putLong(PREF_FIRST_USE_DATE, System.currentTimeMillis());
        }
        editor.putInt(PREF_USE_COUNT, useCount + 1);
        editor.apply();
    }

    /**
     * Counts one significant event and, when canPromptForRating is true and the conditions are
     * met, asks the courier to rate the app.
     */
    public void userDidSignificantEvent(boolean canPromptForRating) {
        SharedPreferences prefs = getPreferences();
        // apply() updates the in-memory preferences at once, so the check below already sees this
        // event.
        prefs.edit().putInt(PREF_EVENT_COUNT, prefs.getInt(PREF_EVENT_COUNT, 0) + 1).apply();

        if (canPromptForRating && ratingConditionsHaveBeenMet()) {
            showRatingAlert();
        }
    }

    private boolean ratingConditionsHaveBeenMet() {
        SharedPreferences prefs = getPreferences();
        if (prefs.getBoolean(PREF_RATED, false) || prefs.getBoolean(PREF_DECLINED, false)) {
            return false;
        }

        long now = System.currentTimeMillis();
        // With no first-use time (appLaunched never ran) the default is now, the difference is 0,
        // and no prompt is shown.
        long firstUse = prefs.getLong(PREF_FIRST_USE_DATE, now);
        // Example: 3 * 86,400,000 = 259,200,000 ms must have passed since the first launch of this
        // version.
        if (now - firstUse < DAYS_UNTIL_PROMPT * DAY_MS) {
            return false;
        }
        if (prefs.getInt(PREF_USE_COUNT, 0) < USES_UNTIL_PROMPT) {
            return false;
        }
        if (prefs.getInt(PREF_EVENT_COUNT, 0) < EVENTS_UNTIL_PROMPT) {
            return false;
        }

        // This is 0 when Later was never pressed, so the gap is the whole current time and passes.
        // After Later, 2 days (172,800,000 ms) must pass, checked on the next significant event.
        long reminderDate = prefs.getLong(PREF_REMINDER_DATE, 0);
        return now - reminderDate >= DAYS_BEFORE_REMINDING * DAY_MS;
    }

    private void showRatingAlert() {
        String appName = context.getString(R.string.app_name);
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder()
                .setTitle(context.getString(R.string.appirater_title, appName))
                .setMessage(context.getString(R.string.appirater_message, appName))
                .setCancelable(false)
                .setPositiveButton(R.string.appirater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This ends prompting for this version; appLaunched clears the flag again
                        // once the app version changes.
                        getPreferences().edit().putBoolean(PREF_RATED, true).apply();
                        openStorePage();
                    }
                })
                .setNeutralButton(R.string.appirater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Does not touch the counters, so once two days pass the next significant
                        // event prompts again.
                        getPreferences().edit().putLong(PREF_REMINDER_DATE, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.appirater_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPreferences().edit().putBoolean(PREF_DECLINED, true).apply();
                    }
                });
        builder.create().show();

        Analytics.trackRateAlertShow(context, AuthorizationManager.getInstance().getCurrentUser());
    }

    private void openStorePage() {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the stored context is usually the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("No market app, opening the store page in a browser");
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
