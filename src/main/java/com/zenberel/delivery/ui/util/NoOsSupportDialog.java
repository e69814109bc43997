/*
 * Warns that the running Android release will lose support, but only on API levels below
 * ICE_CREAM_SANDWICH_MR1. A boolean in the default SharedPreferences records that the warning was
 * shown, so it is not repeated across restarts.
 */
package com.zenberel.delivery.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Messenger;

public class NoOsSupportDialog
{
    private static String DIALOG_SHOWN_PREF = "DIALOG_SHOWN_PREF";

    public static void showNoOsSupportDialog(Context context)
    {
        if (!isDialogShown(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(R.string.warning);
            // Build.VERSION.RELEASE, the device's release string, fills the format placeholder.
            builder.setMessage(context.getString(R.string.no_further_android_support_format, Build.VERSION.RELEASE));

            DAlertDialog dialog = new DAlertDialog(context, builder.create());
            dialog.show();

            setDialogShown(context);
        }
    }

    private static void setDialogShown(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is stored before this returns and a quick
        // relaunch still sees it.
        prefs.edit().putBoolean(DIALOG_SHOWN_PREF, true).commit();
    }

    private static boolean isDialogShown(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a fresh install shows the warning once.
        return prefs.getBoolean(DIALOG_SHOWN_PREF, false);
    }
}
