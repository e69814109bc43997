/*
 * Handles each delivered push intent on a worker thread by passing it to the inherited onMessage
 * handling, then releases the wake lock the receiver took.
 */
package com.zenberel.delivery.notification.pushy;

import android.content.Intent;

import com.zenberel.delivery.notification.NotificationIntentService;
import com.zenberel.utils.Log;

public class PushyIntentService extends NotificationIntentService {
    public PushyIntentService() {
        super("PushyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("New GCM intent");
        onMessage(PushyIntentService.this, intent);
        PushyBroadcastReceiver.completeWakefulIntent(intent);
    }
}
