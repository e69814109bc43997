package com.zenberel.delivery.notification.pushy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushyBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service, keeping the device awake while it is launching
        ComponentName serviceComponentName = new ComponentName(context.getPackageName(), PushyIntentService.class.getName());

        // Set the intent component and start WakefulService
        startWakefulService(context, intent.setComponent(serviceComponentName));
    }
}
