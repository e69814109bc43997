/*
 * Decides whether the recommender-selection dialog should appear, and records in shared
 * preferences that it has been shown so that it appears at most once.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.model.User;

public class ReccommenderSelectManager {
    private static final String RECOMMENDERS_PREFERENCES = "RECOMMENDERS_PREFERENCES";
    private static final String RECOMMENDERS_DIALOG_SHOWED_PREF = "RECOMMENDERS_DIALOG_SHOWED";

    /**
     * Outside the KO locale, this returns true only when the user's cached completed orders exist,
     * there are exactly two of them and the dialog has not been recorded as shown. For example,
     * three orders give false.
     */
    public static boolean userMustSelectRecommenders(Context context, User user) {
        // not shown in the Korean locale
        if (BaseLocale.is(Locale.KO)) {
            return false;
        }

        if (user == null || user.getCache() == null || user.getCache().getCompletedOrders() == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(RECOMMENDERS_PREFERENCES, Context.MODE_APPEND);
        boolean recommendersSelectDialogShowed = prefs.getBoolean(RECOMMENDERS_DIALOG_SHOWED_PREF, false);

        return user.getCache().getCompletedOrders().getOrders().size() == 2 && !recommendersSelectDialogShowed;
    }

    /**
     * Uses commit, which writes synchronously, so the next userMustSelectRecommenders call already
     * sees the flag.
     */
    public static void setDialogShowed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RECOMMENDERS_PREFERENCES, Context.MODE_APPEND);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(RECOMMENDERS_DIALOG_SHOWED_PREF, true);
        editor.commit();
    }
}
