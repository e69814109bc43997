/*
 * Decides whether to offer an app update and shows the offer. shouldShowUpdateDialog combines a
 * locale setting, a per-process flag and a non-empty URL, and only then compares the installed
 * versionCode with lastBuild. show builds the dialog, whose positive button hands the URL to
 * DownloadsManager, and then sets the flag, so later checks in the same process return false.
 */
package com.zenberel.delivery.ui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DownloadsManager;

public class ApplicationUpdateDialog
{
    /**
     * Static, so it resets only when the process restarts; show sets it and shouldShowUpdateDialog
     * reads it.
     */
    private static boolean dialogShown = false;

    public static boolean shouldShowUpdateDialog(Context context, String lastBuild, String lastBuildUrl)
    {
        // The ternary binds after the whole && chain, so the package lookup runs only when all
        // three earlier checks pass.
        return LocaleFactory.getInstance().shouldShowAvailableUpdatesDialog()
                &&
                !dialogShown
                &&
                !TextUtils.isEmpty(lastBuildUrl)
                ?
                isCurrentVersionOutdated(context, lastBuild) : false;
    }

    private static boolean isCurrentVersionOutdated(Context context, String lastBuild)
    {
        boolean outdated = false;

        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // lastBuild must parse as a long, or Long.valueOf throws. For example, installed code
            // 41 with lastBuild "42" gives true, while an equal or higher installed code gives
            // false.
            if(pInfo.versionCode < Long.valueOf(lastBuild))
            {
                outdated = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, outdated stays false and no dialog is offered.
            e.printStackTrace();
        }

        return outdated;
    }

    public static void show(final Context context, final String updateUrl)
    {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.update_available_dialog_title);
        builder.setMessage(context.getString(R.string.update_available_dialog_message));
        builder.setPositiveButton(R.string.update_available_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadsManager.downloadFile(context, updateUrl, "apk");
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        DAlertDialog dialog = new DAlertDialog(context, builder.create());
        dialog.show();

        dialogShown = true;
    }
}
