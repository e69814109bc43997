/*
 * Turns incoming push message extras into effects on the device. These are cache and user
 * refreshes posted to the main thread, callbacks to registered listeners for order-related types,
 * and system notifications whose tap opens an activity chosen by message type. onMessage stops
 * when there are no extras or no signed-in user, and sends the urgent-order popup type to its own
 * handler. Other types go through a switch into showNotification, which picks a builder by
 * platform version and can schedule removal three minutes later. A rotating static counter
 * supplies both pending-intent request codes and notification ids, and a static list of weak
 * references holds the order listeners.
 */
package com.zenberel.delivery.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.zenberel.delivery.AlarmReciever;
import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.NotificationsAlarmReciever;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.GCMNotificationType;
import com.zenberel.delivery.model.server.NotificationsManager;
import com.zenberel.delivery.ui.help.Reporter;
import com.zenberel.delivery.ui.messages.MessageDetailsActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.delivery.ui.urgentpopup.UrgentOrderHandler;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.LinkedList;

public abstract class NotificationIntentService extends IntentService {
    /**
     * Counter shared by pending-intent request codes and notification ids; getNextUniqueInteger
     * keeps it within 200..999.
     */
    private static int uniqueInteger = 200;
    /**
     * Listeners are held weakly, so registering does not keep them alive; cleared entries are
     * pruned during notifyObservers and removeListener, and all access goes through static
     * synchronized methods.
     */
    private static LinkedList<WeakReference<OnPushNotificationListener>> observers = new LinkedList<>();

    public NotificationIntentService(String name) {
        super(name);
    }

    /**
     * Synchronized so concurrent callers never get the same value; when the field reaches 1000 it
     * is reset first, so the sequence runs 200, 201, ... 999, then 200 again, repeating after 800
     * calls.
     */
    private static synchronized int getNextUniqueInteger() {
        if (uniqueInteger == 1000) uniqueInteger = 200;
        return uniqueInteger++;
    }

    /**
     * Writes all notification extras to the debug log
     *
     * @param extras
     */
    private void logGCMNotification(Bundle extras) {
        StringBuilder message = new StringBuilder();
        message.append("Recieved GCM message from server ");
        for (String key : extras.keySet()) {
            message.append(key);
            message.append("=");
            message.append(extras.get(key).toString());
            message.append(' ');
        }
        Log.d(message.toString());
    }

    /**
     * Performs handling of incoming push notification from server
     *
     * @param context
     * @param intent
     */
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // Nothing to dispatch without extras, so no listener, cache or notification work happens.
        if (extras == null) {
            Log.d("Recieved empty GCM message from server");
            return;
        } else {
            logGCMNotification(extras);
        }
        final GCMNotificationType type = GCMNotificationType.fromString(extras.getString("type"));
        final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        // Posting through a main-looper handler runs the cache and user refreshes on the UI thread
        // rather than on the calling thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // With no signed-in user the message is dropped entirely, including the popup, listener
        // and inbox steps below.
        if (currentUser == null)
            return;

        // The popup type is handled only by UrgentOrderHandler; any exception is logged and
        // swallowed, and the early return skips the listener step and the switch.
        if (type.equals(GCMNotificationType.SUITABLE_ORDER_POPUP)) {
            try {
                UrgentOrderHandler.getInstance().processUrgentOrder(DApplication.getInstance(), extras);
                Analytics.trackUrgentOrderEvent(DApplication.getInstance(), Analytics.UrgentOrderPopupEvent.PUSH_RECEIVED, null);
            } catch (Exception e) {
                Log.e(e.toString());
            }
            return;
        }
        // For these four order types with an order_id, the extras are saved and listeners are told
        // before the switch. Listeners still hear of an ORDER_CHANGE even when the switch later
        // returns on an unknown status.
        if (EnumSet.of(GCMNotificationType.URGENT, GCMNotificationType.CHANGE, GCMNotificationType.NEW_MESSAGES, GCMNotificationType.ORDER_CHANGE).contains(type)) {
            final String order_id = extras.getString("order_id");
            if (order_id != null) {
                NotificationsManager.getInstance().saveGCMNotification(extras);
                notifyObservers(order_id);
            }
        }

        // Independent of the type: when the flag parses as true, an inbox refresh is queued on the
        // main thread.
        if (extras.containsKey("is_duplicated_in_message")) {
            boolean isDuplicatedInMessage = ParseUtils.objToBoolean(extras.get("is_duplicated_in_message"));
            if (isDuplicatedInMessage && currentUser != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentUser.getCache().getInboxMessages().update();
                    }
                });
            }
        }

        // Each case reads its own extra keys; keys absent from the bundle come back as null and
        // flow into the intents and text as such.
        switch (type) {
            case URGENT: {
                final String orderId = extras.getString("order_id");
                String orderName = extras.getString("order_name");
                if (currentUser != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            currentUser.getCache().getUnattachedOrders().update(orderId);
                        }
                    });
                    Intent notificationIntent = new Intent(context, OrderDetailsActivity.class);
                    notificationIntent.putExtra("order_id", orderId);
                    notificationIntent.putExtra("order_name", orderName);
                    notificationIntent.putExtra("track_notification_click", true);
                    // A fresh request code keeps each order's PendingIntent distinct; with
                    // FLAG_UPDATE_CURRENT, reusing a code for the same activity would overwrite
                    // the extras of an earlier, still-pending notification.
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Passing true schedules this notification's removal after three minutes.
                    showNotification(context, context.getString(R.string.notification_name_urgent), orderName, pendingIntent, true, null);
                }
            }
            break;
            case DEMAND: {
                final String courierId = extras.getString("courier_id");
                String amount = extras.getString("amount");
                if (currentUser != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            currentUser.update();
                        }
                    });
                    Intent notificationIntent = new Intent(context, ProfileActivity.class);
                    // Uses the fixed request code 0 instead of the counter; this intent carries no
                    // extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The amount extra is inserted into the localized format string, so a missing
                    // amount is formatted as null.
                    showNotification(context, context.getString(R.string.notification_name_demand), String.format(context.getString(R.string.notification_text_demand), amount), pendingIntent, false, null);
                }
            }
            break;
            case CHANGE: {
                final String courierId = extras.getString("courier_id");
                final String orderId = extras.getString("order_id");
                String orderName = extras.getString("order_name");
                String orderState = extras.getString("state");
                if (currentUser != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            currentUser.getCache().getUnattachedOrders().update(orderId);
                        }
                    });

                    String shownString = null;
                    CustomSound customSound = null;
                    // State "active" gives the now-active text with the ORDER_APPLY sound and
                    // "completed" gives the completed text with default sound. Any other state
                    // leaves shownString null, so no notification appears, though the cache
                    // refresh was already posted.
                    if ("active".equalsIgnoreCase(orderState)) {
                        shownString = String.format(getString(R.string.notification_change_now_active), orderName);
                        customSound = CustomSound.ORDER_APPLY;
                    } else if ("completed".equalsIgnoreCase(orderState))
                        shownString = String.format(getString(R.string.notification_change_now_complete), orderName);
                    if (shownString != null) {
                        Intent notificationIntent = new Intent(context, OrderDetailsActivity.class);
                        notificationIntent.putExtra("order_id", orderId);
                        notificationIntent.putExtra("order_name", orderName);
                        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        showNotification(context, context.getString(R.string.notification_name_change), shownString, pendingIntent, false, customSound);
                    }
                }
            }
            break;
            case NEW_MESSAGES: {
                String message = extras.getString("message");
                final String orderId = extras.getString("order_id");
                final String orderName = extras.getString("order_name");
                // Unlike the other cases, the user is read again when the runnable runs, falling
                // back to the default cache manager if nobody is signed in by then.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
                        CacheManager cache;
                        if (null == currentUser) {
                            cache = CacheManager.getDefaultManager();
                        } else {
                            cache = currentUser.getCache();
                        }
                        cache.getUnattachedOrders().update(orderId);
                    }
                });
                // An empty or missing message yields only the cache refresh, with no notification.
                if (!TextUtils.isEmpty(message)) {
                    Intent notificationIntent = new Intent(context, OrderDetailsActivity.class);
                    notificationIntent.putExtra("order_id", orderId);
                    notificationIntent.putExtra("order_name", orderName);
                    notificationIntent.putExtra("track_notification_click", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(context, context.getString(R.string.app_name), message, pendingIntent, true, null);
                }
            }
            break;
            case REFERRAL_COMPLETE:
            case REFERRAL_REGISTERED: {
                String email = extras.getString("email");
                if (currentUser != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            currentUser.update();
                        }
                    });
                    String string;
                    // Both referral types share this case; only the format string differs, with
                    // the referred email filled in.
                    if (type == GCMNotificationType.REFERRAL_REGISTERED) {
                        string = String.format(context.getString(R.string.notification_referral_registered), email);
                    } else {
                        string = String.format(context.getString(R.string.notification_referral_complete), email);
                    }
                    Intent notificationIntent = new Intent(context, ProfileActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(context, context.getString(R.string.notification_name_referral), string, pendingIntent, false, null);
                }
            }
            break;
            case PERSONAL_MESSAGE: {
                String messageId = extras.getString("message_id");
                String messageTitle = extras.getString("message_title");

                if (currentUser != null) {
                    Intent notificationIntent = new Intent(context, MessageDetailsActivity.class);
                    notificationIntent.putExtra("message_id", messageId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // No cache refresh is posted for personal messages; the notification uses the
                    // DISPATCHER sound and opens the message by message_id.
                    showNotification(context, context.getString(R.string.notification_name_personal_message), messageTitle, pendingIntent, false, CustomSound.DISPATCHER);
                }
            }
            break;
            case REMINDER: {
                String message = extras.getString("message");
                if (currentUser != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            currentUser.update();
                        }
                    });
                    if (!TextUtils.isEmpty(message)) {
                        Intent notificationIntent = new Intent(context, ProfileActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        showNotification(context, context.getString(R.string.app_name), message, pendingIntent, false, null);
                    }
                }
            }
            break;
            case GENERAL: {
                String message = extras.getString("message");
                if (!TextUtils.isEmpty(message)) {
                    Intent notificationIntent = new Intent(context, OrdersActivity.class);
                    // CLEAR_TOP makes an already running OrdersActivity come forward with the
                    // activities above it in the task finished, rather than stacking a new one.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(context, context.getString(R.string.app_name), message, pendingIntent, false, CustomSound.DISPATCHER);
                }
            }
            break;
            case PROFILE_CHANGE: {
                final String message = extras.getString("message");
                if (currentUser != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            currentUser.update();
                        }
                    });
                    if (!TextUtils.isEmpty(message)) {
                        Intent notificationIntent = new Intent(context, ProfileActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        showNotification(context, context.getString(R.string.app_name), message, pendingIntent, false, null);
                    }
                }
            }
            break;
            case ORDER_CHANGE: {
                // Status codes map 1 to AVAILABLE, 2 to ACTIVE and 3 to COMPLETED; any other
                // value, for example 0 from a missing extra, is reported through Log.sendException
                // and returns before the refresh and notification.
                int statusCode = ParseUtils.objToInt(extras.get("status"));
                Order.Type status;
                switch (statusCode) {
                    case 1:
                        status = Order.Type.AVAILABLE;
                        break;
                    case 2:
                        status = Order.Type.ACTIVE;
                        break;
                    case 3:
                        status = Order.Type.COMPLETED;
                        break;
                    default:
                        Log.sendException("Unknown type: ", new Exception("Unknown order type: " + String.valueOf(statusCode)));
                        return;
                }
                String message = extras.getString("message");
                final String orderId = extras.getString("order_id");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
                        CacheManager cache;
                        if (null == currentUser) {
                            cache = CacheManager.getDefaultManager();
                        } else {
                            cache = currentUser.getCache();
                        }
                        cache.getUnattachedOrders().update(orderId);
                    }
                });
                if (!TextUtils.isEmpty(message)) {
                    Intent notificationIntent = new Intent(context, OrderDetailsActivity.class);
                    notificationIntent.putExtra("order_id", orderId);
                    notificationIntent.putExtra("order_name", extras.getString("order_name"));
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationIntentService.this, getNextUniqueInteger(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(context, context.getString(R.string.app_name), message, pendingIntent, false, null);
                }
                break;
            }
            case SEND_APP_REPORT:
                // Sends an automatic report with no notification shown.
                Reporter.sendAutoReport("From push notification");
                break;
            default:
                // Unmatched types are logged together with all extras.
                Log.w("Unknown GCM type: " + type + ", other extras: " + extras.toString());
                break;
        }
    }

    /**
     * Shows a notification
     *
     * @param context
     * @param title
     * @param text
     * @param pendingIntent
     * @param cancelAutomatically Automatically cancels notification after specified time.
     */
    private void showNotification(Context context, String title, String text, PendingIntent pendingIntent, boolean cancelAutomatically, @Nullable CustomSound customSound) {
        // Jelly Bean and later get the expandable style; earlier versions get the plain builder.
        // Each notification takes a new id from the shared counter, so it adds a new entry instead
        // of replacing an earlier one.
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = getExpandableNotification(context, title, text, pendingIntent, customSound);
        } else {
            notification = getRegularNotification(context, title, text, pendingIntent, customSound);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = getNextUniqueInteger();
        notificationManager.notify(notificationId, notification);
        // Scheduled removal sends a broadcast to NotificationsAlarmReciever carrying the cancel
        // type and this id. The id doubles as the request code, so alarms for different
        // notifications do not replace one another, and FLAG_ONE_SHOT lets the intent fire once.
        if (cancelAutomatically) {
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, NotificationsAlarmReciever.class);
            i.putExtra(AlarmReciever.EXTRA_TYPE, AlarmReciever.TYPE_CANCEL_NOTIFICATION);
            i.putExtra(AlarmReciever.EXTRA_NOTIFICATION_ID, notificationId);
            // We want the alarm to go off 3 minutes from now
            PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, i, PendingIntent.FLAG_ONE_SHOT);

            // RTC_WAKEUP is based on wall-clock time and wakes the device; 3 * 60 * 1000 = 180000
            // ms ahead of now.
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (3 * 60 * 1000), pi);
        }
    }

    /**
     * Builds the pre-Jelly Bean form: HTML markup is flattened to plain text and a vibration
     * pattern is set. There is no auto-cancel, color or default flags, so without a custom sound
     * no sound is set.
     */
    private Notification getRegularNotification(Context context, String title, String text, PendingIntent pendingIntent, @Nullable CustomSound customSound) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(Html.fromHtml(text).toString())
                .setVibrate(new long[]{200L})
                .setContentIntent(pendingIntent);
        if (customSound != null) {
            builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + customSound.getId()));
        }
        return builder.build();
    }

    /**
     * Builds the Jelly Bean and later form: BigTextStyle shows the full flattened text when
     * expanded, auto-cancel removes it on tap, and the accent color comes from resources. A custom
     * sound replaces the defaults; otherwise DEFAULT_ALL applies the default sound, vibration and
     * lights.
     */
    private Notification getExpandableNotification(Context context, String title, String text, PendingIntent pendingIntent, @Nullable CustomSound customSound) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(Html.fromHtml(text).toString())
                .setColor(getResources().getColor(R.color.notification_color))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(Html.fromHtml(text).toString()))
                .setContentIntent(pendingIntent);
        if (customSound != null) {
            builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + customSound.getId()));
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        return builder.build();
    }

    private int getNotificationIcon() {
        // Lollipop and later get icon_notification; earlier versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification : R.drawable.ic_launcher;
    }

    /**
     * Iterates by index; after removing a cleared reference, i is decremented so the element
     * shifted into that slot is not skipped. Listener callbacks run on the calling thread while
     * the class lock is held.
     */
    private static synchronized void notifyObservers(String orderId) {
        for (int i = 0; i < observers.size(); ++i) {
            WeakReference<OnPushNotificationListener> observerRef = observers.get(i);
            OnPushNotificationListener obs = observerRef.get();
            if (obs == null) {
                observers.remove(i--);
                continue;
            }
            obs.onNewNotificationAboutOrder(orderId);
        }
    }

    public static synchronized void addListener(OnPushNotificationListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per order
        // notification.
        observers.add(new WeakReference<>(listener));
    }

    /**
     * Removes every entry that refers to this listener by identity, along with any cleared
     * references met on the way.
     */
    public static synchronized void removeListener(OnPushNotificationListener listener) {
        for (int i = 0; i < observers.size(); ++i) {
            WeakReference<OnPushNotificationListener> observerRef = observers.get(i);
            OnPushNotificationListener obs = observerRef.get();
            if (obs == null || obs == listener) {
                observers.remove(i--);
            }
        }
    }

    /**
     * Called with the order_id of each saved order-related push; see notifyObservers for
     * threading.
     */
    public interface OnPushNotificationListener {
        void onNewNotificationAboutOrder(String orderId);
    }

    /**
     * Maps each custom notification sound to its raw resource id, used to build the
     * android.resource URI.
     */
    private enum CustomSound {
        DISPATCHER(R.raw.dispatcher),
        ORDER_APPLY(R.raw.order_apply);

        private int id;

        CustomSound(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
