/*
 * Keeps an ongoing notification for each process id whose title and text count down the seconds
 * until the order's finish time. requestNotification stores the order data and the order in maps
 * keyed by id, vibrates, posts the first notification and starts a one-second Timer. Each tick
 * calls updateNotification, which either ends the process once time is up or posts a refresh to
 * the UI thread. stopNotification cancels the timer, drops both map entries and cancels the
 * notification on the main thread. Timer threads and the main thread share the maps, so the entry
 * points and the UI-thread refresh synchronize on this instance.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.urgentpopup.DefaultUrgentOrderData;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;
import com.zenberel.delivery.permissions.PermissionChecker;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.utils.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class DefaultUrgentNotificationsManager implements NotificationsManager {
    /**
     * Milliseconds per second, used as the timer period.
     */
    private static final int SECOND = 1000;
    private final String TAG = getClass().getSimpleName();

    private NotificationManager notificationManager;
    /**
     * One Timer per live notification, so stopTimer can cancel the ticks for a single id.
     */
    private HashMap<Long, Timer> timers = new HashMap<>();
    private HashMap<Long, UrgentOrderData> data = new HashMap<>();
    private HashMap<Long, Order> orders = new HashMap<>();

    @Override
    public void init(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public synchronized void requestNotification(final Context context, UrgentOrderData urgentOrderData, final long processId, Order order) {
        if (notificationManager == null) {
            init(context);
        }
        String normalText = urgentOrderData.getTextTemplate();
        String titleText = urgentOrderData.getTitleTemplate();
        String countdown = String.valueOf(getTimeLast(urgentOrderData));

        // Both maps must be filled before addNotification, because buildNotification reads the
        // order and the data back by id.
        addData(urgentOrderData, processId);
        addOrder(order, processId);

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibrate_pattern = new long[]{10, 100, 50, 300, 50, 500, 50, 1000};
        // A repeat index of -1 plays the pattern once; the values alternate off and on durations
        // in milliseconds, starting with a 10 ms wait.
        v.vibrate(vibrate_pattern, -1);

        addNotification(context, processId, buildCountdownText(titleText, countdown), buildCountdownText(normalText, countdown));
        // The first tick fires with no delay, so updateNotification refreshes the countdown right
        // after the first post.
        startTimer(context, processId);
    }

    public synchronized void updateNotification(final Context context, final long popupId) {
        // A tick that arrives after stopNotification removed the data finds null here and does
        // nothing.
        if (data.get(popupId) != null) {

            //stop when order expires
            if (getTimeLast(data.get(popupId)) <= 0){
                // Because getTimeLast truncates, 0.9 s left already counts as 0, so the process
                // ends here with a no-decision analytics event.
                Analytics.trackUrgentOrderEvent(context, Analytics.UrgentOrderPopupEvent.COURIER_DOES_NOT_MAKE_DECISION, null);
                stopNotification(popupId);
                return;
            }

            executeOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later on the main thread, so it takes the same lock and
                    // checks the data again in case stopNotification ran in between.
                    synchronized (DefaultUrgentNotificationsManager.this) {
                    if (data.get(popupId) != null) {
                        String normalText = data.get(popupId).getTextTemplate();
                        String titleText = data.get(popupId).getTitleTemplate();
                        String countdown = String.valueOf(getTimeLast(data.get(popupId)));
                        refreshNotification(context, popupId, buildCountdownText(titleText, countdown), buildCountdownText(normalText, countdown));
                    }
                    }
                }
            });
        }
    }

    @Override
    public synchronized void stopNotification(final long popupId) {
        stopTimer(popupId);
        removeData(popupId);
        removeOrder(popupId);
        executeOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeNotification(popupId);
            }
        });
    }


    public void addNotification(Context context, long popupId, String titleText, String text) {
        // The notification id is the process id cast to int. The data is cast to
        // DefaultUrgentOrderData because buildNotification puts it into an intent extra.
        Notification notification = buildNotification(context, titleText, text, orders.get(popupId), (DefaultUrgentOrderData) data.get(popupId), (int) popupId);
        notificationManager.notify((int) popupId, notification);
    }

    public void refreshNotification(Context context, long popupId, String titleText, String text) {
        Notification notification = buildNotification(context, titleText, text, orders.get(popupId), (DefaultUrgentOrderData) data.get(popupId), (int) popupId);
        // Notifying with the same id replaces the existing notification in place; setOnlyAlertOnce
        // keeps these one-second updates silent.
        notificationManager.notify((int) popupId, notification);
    }

    private void removeNotification(long popupId) {
        notificationManager.cancel((int) popupId);
    }

    private void addData(UrgentOrderData urgentOrderData, long popupId) {
        data.put(popupId, urgentOrderData);
    }

    private void removeData(long popupId) {
        data.remove(popupId);
    }

    private void addOrder(Order order, long popupId) {
        orders.put(popupId, order);
    }

    private void removeOrder(long popupId) {
        orders.remove(popupId);
    }


    private void startTimer(final Context context, final long popupId) {
        Log.d(TAG, "start timer " + String.valueOf(popupId));
        Timer timer = new Timer();
        TimerTask tickerTask = new TimerTask() {
            @Override
            public void run() {
                updateNotification(context, popupId);
            }
        };
        // The timer is stored before scheduling so that stopTimer can find it even if the first
        // tick runs at once.
        timers.put(popupId, timer);
        timer.scheduleAtFixedRate(tickerTask, 0, SECOND);
    }

    private void stopTimer(long popupId) {
        Log.d(TAG, "stop timer: " + String.valueOf(popupId));
        // An id with no timer is ignored, so stopping the same id twice does no harm.
        if (timers.get(popupId) != null) {
            timers.get(popupId).cancel();
            timers.remove(popupId);
        }
    }

    private String buildCountdownText(String text, String countdown) {
        // Replaces every occurrence of the placeholder; with "Take in {popup_timeout_seconds} s"
        // and countdown "42" the result is "Take in 42 s".
        String newString = text.replace("{popup_timeout_seconds}", countdown);
        return newString;
    }

    private Notification buildNotification(Context context, String titleText, String text, Order order, DefaultUrgentOrderData urgentOrderData, int notificationId) {
        // Ongoing and not auto-cancelled, so the user cannot swipe it away and only
        // stopNotification removes it. Sound, vibration and lights fire only on the first notify
        // for the id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentText(text)
                .setContentTitle(titleText)
                .setSmallIcon(R.drawable.icon_notification)
                .setColor(Color.RED)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(Uri.parse(("android.resource://" + context.getPackageName() + "/2131099650")))
                .setVibrate(new long[] { 200, 200, 500 })
                .setLights(Color.GREEN, 3000, 3000)
                .setOnlyAlertOnce(true)
                ;

        // With the overlay permission the floating alert is already on screen, so a tap opens
        // OrdersActivity. Without the permission, a tap opens UrgentOrderActivity carrying the
        // order, the id and the data.
        if (PermissionChecker.isSystemAlertWindowGranted(context)) {
            Intent notificationIntent = new Intent(context, OrdersActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the notification id as the request code keeps the PendingIntents of concurrent
            // notifications apart.
            PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0);
            builder.setContentIntent(intent);
        } else {
            Intent activityOverPopupIntent = new Intent(context, UrgentOrderActivity.class);
            activityOverPopupIntent.putExtra(UrgentOrderActivity.ORDER_EXTRA, order);
            activityOverPopupIntent.putExtra(UrgentOrderActivity.NOTIFICATION_ID_EXTRA, notificationId);
            activityOverPopupIntent.putExtra(UrgentOrderActivity.URGENT_ORDER_DATA_EXTRA, urgentOrderData);

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent for this request code take the
            // latest extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, activityOverPopupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }

        return builder.build();
    }

    private long getTimeLast(UrgentOrderData urgentOrderData) {
        // Seconds left, truncated toward zero, and negative once the finish time has passed.
        int timeLast = (int)((urgentOrderData.getFinishDateTime().getMillis() - DateTime.now().getMillis()) / 1000);
        return timeLast;
    }


    private void executeOnUiThread(Runnable runnable) {
        // Bound to the main looper whatever thread calls it, so the runnable always runs on the UI
        // thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(runnable);
    }

}
