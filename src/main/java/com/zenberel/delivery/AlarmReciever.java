package com.zenberel.delivery;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.utils.Log;

/**
 * Receives the app's alarms. The "type" extra says which one fired:
 * 1 - an active order's start time (User.scheduleAlarmForOrder): the order is now in execution,
 * so tracking starts and the active orders are refreshed, which also sets the next alarm;
 * 3 - an urgent push notification's lifetime ended (NotificationIntentService): the notification
 * with the id in "ALARM_NOTIFICATION_ID_PARAM" is cancelled.
 */
public class AlarmReciever extends BroadcastReceiver {

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_NOTIFICATION_ID = "ALARM_NOTIFICATION_ID_PARAM";

    public static final int TYPE_ORDER_START = 1;
    public static final int TYPE_CANCEL_NOTIFICATION = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        switch (type) {
            case TYPE_ORDER_START:
                onOrderStart(context);
                break;
            case TYPE_CANCEL_NOTIFICATION:
                cancelNotification(context, intent);
                break;
            default:
                Log.w("Unknown alarm type: " + type);
                break;
        }
    }

    private void onOrderStart(Context context) {
        Log.i("Order start alarm");
        if (LocationTrackingService.shouldBeRunning() && !LocationTrackingService.isRunning()) {
            Intent i = new Intent();
            i.setClass(context, LocationTrackingService.class);
            context.startService(i);
        }

        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null) {
            user.getCache().getActiveOrders().update();
        }
    }

    private void cancelNotification(Context context, Intent intent) {
        if (!intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            Log.w("Notification alarm without a notification id");
            return;
        }
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        Log.d("Notification " + notificationId + " cancelled by alarm");
    }
}
