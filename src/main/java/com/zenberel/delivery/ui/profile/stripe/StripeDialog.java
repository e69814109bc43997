package com.zenberel.delivery.ui.profile.stripe;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.Messenger;

/**
 * Tells the courier that a Stripe account must be connected before orders can be paid out, and
 * offers to open the Stripe login. Shown over the activity now in front; nothing happens when
 * there is none.
 */
public class StripeDialog {

    public static void show() {
        final Activity activity = BaseActivity.getCurrentActivity();
        if (activity == null) {
            return;
        }
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.stripe_dialog_title);
        builder.setMessage(R.string.stripe_dialog_message);
        builder.setIcon(Icon.WARNING);
        builder.setPositiveButton(R.string.stripe_dialog_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, StripeLoginActivity.class));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        new DAlertDialog(activity, builder.create()).show();
    }
}
