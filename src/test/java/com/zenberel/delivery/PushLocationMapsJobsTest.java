/*
 * Robolectric tests that drive the app end to end against the test backend from the base class,
 * handing in the events that Android or the push service would deliver. The static and instance
 * helpers at the top find tabs, dialogs, tray notifications and overlay windows by walking view
 * trees or Robolectric shadows, deliver pushes through the same receiver and service the app uses,
 * and feed locations into the process-wide locator's own LocationManager. Most tests log in with
 * loginAndUpdate first, take a snapshot of a backend call counter, hand in one event, then poll
 * with waitUntil until the backend or app state shows the expected change. Several helpers consume
 * shared queues (started services, started activities), so the order of calls within a test
 * matters.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.AppConfig;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.NotificationsManager;
import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.delivery.notification.pushy.PushyIntentService;
import com.zenberel.delivery.ui.map.BaiduMapActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.delivery.ui.urgentpopup.UrgentOrderActivity;
import com.zenberel.delivery.ui.urgentpopup.UrgentOrderView;
import com.zenberel.utils.LocatorStd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push registration and pushes, the urgent-order popup, location tracking, the order
 * start alarm, app update and maps. Where Android or the push service hands the app something (a
 * push, a location fix, an alarm), the test hands it in the same way and the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushLocationMapsJobsTest extends BackendTestSupport {

    /**
     * A second courier account, used only by the order-start alarm test, which reschedules order
     * 1008 and logs in as this courier.
     */
    private static final String PHONE_2 = "13900139000";
    private static final String PASSWORD_2 = "hz-courier-2";

    /** Goes to the tab with this title, as tapping it does. */
    private static boolean openTab(View view, String title) {
        // Depth-first search: a ViewPager whose adapter has a page with this title (compared
        // ignoring case) is switched to it, and the main looper is idled so the page change and
        // its content settle before returning. A ViewPager is also a ViewGroup, so when none of
        // its titles match, its children are searched next. The result is false only if no pager
        // anywhere in the tree has the title.
        if (view instanceof android.support.v4.view.ViewPager) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view;
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                if (title.equalsIgnoreCase(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                    pager.setCurrentItem(i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (openTab(((android.view.ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A dialog on screen (another may be over it) showing this text, or null. */
    private static android.app.Dialog shownDialog(String text) {
        // ShadowDialog keeps every dialog that was ever shown, so the isShowing check drops
        // dismissed ones. The first showing dialog whose texts contain the string wins, so with
        // stacked dialogs the match depends on the order Robolectric lists them.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView (buttons included) whose whole text equals the string
     * exactly. It returns what performClick returns, so a matching view with no click listener
     * yields false and the search continues with its siblings.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Application app() {
        // Each test runs with a fresh Application, so this is looked up on every call and never
        // cached in a field.
        return RuntimeEnvironment.getApplication();
    }

    /** The next service the app asked Android to start that is of this class (others are passed over). */
    private Intent startedService(Class<?> type) {
        Intent intent;
        // Pops intents from the shadow's started-service queue until one matches the class.
        // Intents for other services that are popped on the way are gone for later calls, and null
        // comes back once the queue is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands a push to the app as the push service does: the "pushy.me" broadcast, then the service it starts. */
    private void deliverPush(Map<String, String> extras) {
        // The extras become string extras on a broadcast with the action the push receiver listens
        // for. Robolectric records started services without running them, so the test finds the
        // PushyIntentService intent the receiver asked for and runs its handleIntent
        // synchronously. The looper is idled after both steps so that work the app posts to the
        // main thread (notifications, popups) has run before the caller asserts.
        Intent push = new Intent("pushy.me");
        for (Map.Entry<String, String> e : extras.entrySet()) {
            push.putExtra(e.getKey(), e.getValue());
        }
        app().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = startedService(PushyIntentService.class);
        assertNotNull("the push receiver started no PushyIntentService", service);
        Robolectric.buildIntentService(PushyIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments are read as key, value pairs: push("type", "urgent") gives {type=urgent}. The
     * count must be even, since a lone trailing key would index past the array end. A repeated key
     * keeps its last value.
     */
    private static Map<String, String> push(String... keyValues) {
        Map<String, String> extras = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.put(keyValues[i], keyValues[i + 1]);
        }
        return extras;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The tray notification with this title, or null. */
    private Notification notification(String title) {
        // Matches by containment, so the first tray notification whose title includes the string
        // is returned. A notification without a title reads as the string "null" through
        // String.valueOf.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) {
                return n;
            }
        }
        return null;
    }

    /** The tray notification with this text, or null. */
    private Notification withText(String text) {
        // Like notification(String) but on the body text; the first match in the shadow's list is
        // returned.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (text(n).contains(text)) {
                return n;
            }
        }
        return null;
    }

    private static String text(Notification n) {
        // A notification with no text gives "null" here rather than throwing, so callers can use
        // contains on the result.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Uri sound(int raw) {
        // Builds the android.resource URI of a raw resource from its id, so it can be compared
        // with Notification.sound to check which sound a notification carries.
        return Uri.parse("android.resource://" + app().getPackageName() + "/" + raw);
    }

    private List<View> windowViews() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Views added straight to the WindowManager (overlay windows and popup windows) are not
        // under any activity's decor view, so they are read from the shadow window manager. The
        // list is copied so later window changes do not alter what the caller iterates.
        return new ArrayList<View>(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews());
    }

    private UrgentOrderView popupOnScreen() {
        // The urgent-order popup is an UrgentOrderView added as its own window, so it is found
        // among window views and not inside an activity.
        for (View view : windowViews()) {
            if (view instanceof UrgentOrderView) {
                return (UrgentOrderView) view;
            }
        }
        return null;
    }

    /**
     * The LocationManager the app's locator listens to. LocatorStd is one per process; in the test
     * JVM it outlives the Application of the test that made it, so fixes go to its own manager.
     */
    private static LocationManager locatorsLocationManager() throws Exception {
        // Reflection reads LocatorStd's private "manager" field from the singleton, since
        // locations simulated on the current Application's LocationManager would not reach a
        // locator created under an earlier test's Application.
        Field field = LocatorStd.class.getDeclaredField("manager");
        field.setAccessible(true);
        return (LocationManager) field.get(LocatorStd.getInstance());
    }

    private static Location fix(double lat, double lon) {
        // A GPS-provider location with 8 m accuracy; the time set below is what decides whether
        // the locator accepts it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        // Newer than any fix the process-wide locator already holds, so it is taken (and far
        // enough apart in time for the location service to accept the move).
        Location current = com.zenberel.utils.Locator.getInstance().getCurrentLocation();
        // Example: if the locator's last location is stamped 1,000,000 ms and now is 1,200,000 ms,
        // the new time is max(1,200,000, 1,600,000) = 1,600,000 ms. With no current location the
        // wall clock is used.
        location.setTime(Math.max(System.currentTimeMillis(), current == null ? 0 : current.getTime() + 10 * 60 * 1000));
        // Elapsed realtime is derived from the same millisecond time times one million, so the two
        // clocks on the location agree: 1,600,000 ms becomes 1,600,000,000,000 ns.
        location.setElapsedRealtimeNanos(location.getTime() * 1000000L);
        return location;
    }

    // ------------------------------------------------------------------ 1. push registration

    @Test
    public void atStartTheAppRegistersForPushesAndSendsItsTokenOnce() throws Exception {
        // NotificationUtils is a singleton that registers for pushes at app start, so registration
        // is awaited before anyone logs in.
        final NotificationUtils push = NotificationUtils.getInstance();
        waitUntil("push registration", push::isRegistered);

        User user = loginAndUpdate(PHONE, PASSWORD);
        // The upload is confirmed by comparing the app's registration id with the token the
        // backend holds for this courier.
        waitUntil("token upload", () -> push.getRegistrationId().equals(backend.state().pushToken(PHONE)));
        waitUntil("upload confirmed", push::isRegisteredOnServer);

        // More app life (a profile refresh, a screen) sends it no more.
        user.update();
        // Launching the app's main screen and refreshing the profile give the app two more chances
        // to upload; the count of exactly 1 proves that neither did.
        start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        waitUntil("profile update", () -> !user.isUpdateInProgress());
        assertEquals(1, backend.state().pushTokenUploads(PHONE));
    }

    // ------------------------------------------------------------------ 2. receiving pushes

    @Test
    public void orderPushesShowTheirNotificationAndAreKeptForTheOrder() throws Exception {
        // Each push below carries order_id and order_name as strings, the way the push service
        // delivers every extra.
        loginAndUpdate(PHONE, PASSWORD);

        // CHANGE without a state only refreshes the order.
        deliverPush(push("type", "change", "order_id", "1005", "order_name", "#1005 Lunch boxes"));
        // The check is on the "change" notification title, so a tray notification of any other
        // kind would not fail this step.
        assertNull(notification(app().getString(R.string.notification_name_change)));

        // CHANGE to active: "now active" with the order sound, opening the order.
        deliverPush(push("type", "change", "order_id", "1005", "order_name", "#1005 Lunch boxes", "state", "active"));
        Notification change = notification(app().getString(R.string.notification_name_change));
        assertNotNull(change);
        assertTrue(text(change).contains("#1005 Lunch boxes"));
        assertEquals(sound(R.raw.order_apply), change.sound);

        // ORDER_CHANGE: the dispatcher's message; the notification opens the order under its name.
        deliverPush(push("type", "order_change", "order_id", "1005", "order_name", "#1005 Lunch boxes",
                "status", "2", "message", "The client moved the drop-off to 5 pm"));
        // Unlike withText, this loop keeps the last matching notification rather than the first.
        Notification orderChange = null;
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (text(n).contains("drop-off to 5 pm")) {
                orderChange = n;
            }
        }
        assertNotNull(orderChange);
        // getSavedIntent returns the Intent inside the PendingIntent, so the target activity and
        // extras can be checked without sending it.
        Intent open = shadowOf(orderChange.contentIntent).getSavedIntent();
        assertEquals(OrderDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1005", open.getStringExtra("order_id"));
        assertEquals("#1005 Lunch boxes", open.getStringExtra("order_name"));

        // Tapping it opens the order, whose notifications tab shows both pushes.
        OrderDetailsActivity details = start(open);
        assertTrue(openTab(details.getWindow().getDecorView(), app().getString(R.string.tab_order_notifications)));
        // The pull-to-refresh wrapper holds the real ListView, and every row is built through the
        // adapter so that rows not laid out on screen are read as well.
        android.widget.ListView feed = ((com.zenberel.utils.pulltorefresh.PullToRefreshListView)
                details.findViewById(R.id.list)).getRefreshableView();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            shown.addAll(texts(feed.getAdapter().getView(i, null, feed)));
        }
        assertTrue(shown.toString(), shown.contains("The client moved the drop-off to 5 pm"));
        // This entry is not in any push extra; the app composes it from the order name when the
        // state changes to active.
        assertTrue(shown.toString(), shown.contains("Order #1005 Lunch boxes is now active"));
    }

    @Test
    public void anUrgentPushIsShownForThreeMinutesAndRefreshesTheOrder() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        // The counter is read after login, because login itself already called the orders
        // endpoint.
        final int ordersBefore = backend.calls("orders");

        deliverPush(push("type", "urgent", "order_id", "1002", "order_name", "#1002 Flowers"));
        Notification urgent = notification(app().getString(R.string.notification_name_urgent));
        assertNotNull(urgent);
        assertEquals("#1002 Flowers", text(urgent));
        // The urgent push makes the app reload orders, seen as a rise in the backend's orders call
        // count.
        waitUntil("order refresh", () -> backend.calls("orders") > ordersBefore);

        // Three minutes later NotificationsAlarmReciever takes it away.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // ShadowAlarmManager records the alarm instead of waiting for it, so its trigger time can
        // be checked and its PendingIntent sent by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Integer division floors: 179,000 ms ahead gives 2 and 180,000 ms gives 3, so the 2 to 3
        // range allows for the time that passed since the alarm was set.
        long minutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue("alarm in " + minutes + " min", minutes >= 2 && minutes <= 3);
        Intent cancel = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationsAlarmReciever.class.getName(), cancel.getComponent().getClassName());
        // Sending the PendingIntent delivers the broadcast now instead of moving the clock forward
        // three minutes.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification(app().getString(R.string.notification_name_urgent)));
    }

    @Test
    public void profileAndMessagePushesRefreshWhatTheyConcern() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        // Both counters are taken after login so that only refreshes caused by the pushes below
        // can raise them.
        final int profileBefore = backend.calls("profile-info");
        final int inboxBefore = backend.calls("messages-inbox");

        // A demand push shows its own notification and also reloads the courier profile.
        deliverPush(push("type", "demand", "courier_id", "1", "amount", "120"));
        assertNotNull(notification(app().getString(R.string.notification_name_demand)));
        waitUntil("profile refresh", () -> backend.calls("profile-info") > profileBefore);

        deliverPush(push("type", "personal_message", "message_id", "9", "message_title", "Payout on Friday"));
        Notification personal = notification(app().getString(R.string.notification_name_personal_message));
        assertEquals("Payout on Friday", text(personal));
        assertEquals(sound(R.raw.dispatcher), personal.sound);

        // A general message flagged as also present in the inbox reloads the inbox, and its
        // notification opens the orders screen.
        deliverPush(push("type", "general", "message", "Snow tomorrow: take care", "is_duplicated_in_message", "1"));
        Notification general = null;
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (text(n).contains("Snow tomorrow")) {
                general = n;
            }
        }
        assertNotNull(general);
        assertEquals(sound(R.raw.dispatcher), general.sound);
        assertEquals(OrdersActivity.class.getName(),
                shadowOf(general.contentIntent).getSavedIntent().getComponent().getClassName());
        waitUntil("inbox refresh", () -> backend.calls("messages-inbox") > inboxBefore);

        deliverPush(push("type", "referral_registered", "email", "chen.jie@example.com"));
        Notification referral = notification(app().getString(R.string.notification_name_referral));
        // The expected text is the app's own format string filled with the email from the push, so
        // the test follows whatever wording the resource has.
        assertEquals(app().getString(R.string.notification_referral_registered, "chen.jie@example.com"), text(referral));
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(referral.contentIntent).getSavedIntent().getComponent().getClassName());

        // Taken again here because the demand push earlier already raised the profile-info count.
        final int profileNow = backend.calls("profile-info");
        deliverPush(push("type", "profile_change", "message", "Your documents are approved"));
        assertNotNull(withText("Your documents are approved"));
        waitUntil("profile refresh", () -> backend.calls("profile-info") > profileNow);

        // A report request: the app sends its log as an automatic report.
        final int reportsBefore = backend.state().reports().size();
        // A send_app_report push shows nothing to check in the tray; the only visible result is a
        // new report stored by the backend.
        deliverPush(push("type", "send_app_report"));
        waitUntil("report", () -> backend.state().reports().size() > reportsBefore);
    }

    @Test
    public void aMessagePushAboutAnOrderRefreshesItAndOpensIt() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        final int ordersBefore = backend.calls("orders");
        // A new_messages push that names an order is both shown and stored for that order.
        deliverPush(push("type", "new_messages", "order_id", "1005", "order_name", "#1005 Lunch boxes",
                "message", "Call the client at the gate"));
        Notification message = withText("Call the client at the gate");
        assertNotNull(message);
        Intent open = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals("1005", open.getStringExtra("order_id"));
        waitUntil("order refresh", () -> backend.calls("orders") > ordersBefore);
        List<String> kept = new ArrayList<String>();
        // NotificationsManager keeps messages per order id, which is what the order's
        // notifications tab reads.
        for (NotificationsManager.OrderNotification n : NotificationsManager.getInstance().getNotifications("1005")) {
            kept.add(n.getMessage());
        }
        assertTrue(kept.toString(), kept.contains("Call the client at the gate"));
    }

    @Test
    public void aPushWithNobodySignedInIsDropped() throws Exception {
        // No login happens in this test, so the push reaches the app with nobody signed in.
        deliverPush(push("type", "urgent", "order_id", "1003", "order_name", "#1003 Tea set"));
        // An empty tray, nothing stored for the order and zero orders calls together show the push
        // was dropped before any of its handling ran.
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(NotificationsManager.getInstance().getNotifications("1003").isEmpty());
        assertEquals(0, backend.calls("orders"));
    }

    // ------------------------------------------------------------------ 3. urgent order popup

    @Test
    public void anOrderOfferedByPushIsTakenFromThePopup() throws Exception {
        // With overlay permission granted, the offer is drawn as a window over other apps instead
        // of only a notification.
        ShadowSettings.setCanDrawOverlays(true);
        final User user = loginAndUpdate(PHONE, PASSWORD);
        // The first point gives a start day without times.
        backend.state().changePoint("1201", "5201", "is_empty_time_start", true);
        backend.state().changePoint("1201", "5201", "required_time_end", null);
        // The backend creates the offer and returns the push extras for it, including the popup_id
        // used below to follow its status; the last argument is positive here, while the
        // outdated-offer test passes a negative one.
        final Map<String, String> offer = backend.state().offerSuitableOrder(PHONE, "1201", "TAKE_ORDER", 60);

        deliverPush(offer);
        waitUntil("popup", () -> popupOnScreen() != null);
        UrgentOrderView popup = popupOnScreen();
        assertTrue(texts(popup).toString(), texts(popup).contains(app().getString(R.string.urgent_popup_whats_in) + " Groceries"));
        // A TAKE_ORDER offer shows the take button and hides accept; ACCEPT_ORDER does the
        // reverse, as the next test checks.
        assertEquals(View.GONE, popup.findViewById(R.id.acceptButton).getVisibility());
        assertNotNull(notification("An order for you"));

        popup.findViewById(R.id.takeButton).performClick();
        waitUntil("take", () -> "taken".equals(backend.state().popupStatus(offer.get("popup_id"))));
        assertEquals("active", backend.state().orderState("1201"));
        // Taking the order closes both the overlay and its notification.
        waitUntil("popup closed", () -> popupOnScreen() == null && notification("An order for you") == null);

        // The active-orders list is refreshed by hand and polled until the taken order appears in
        // it.
        user.getCache().getActiveOrders().update();
        waitUntil("active orders", () -> user.getCache().getActiveOrders().getOrder("1201") != null);
    }

    @Test
    public void anOfferIsSkippedOrAcceptedFromThePopup() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        final User user = loginAndUpdate(PHONE, PASSWORD);

        final Map<String, String> skipped = backend.state().offerSuitableOrder(PHONE, "1201", "TAKE_ORDER", 60);
        deliverPush(skipped);
        waitUntil("popup", () -> popupOnScreen() != null);
        // Cancel on the popup skips the offer; the backend marks the popup as rejected and the
        // order stays available, as checked at the end.
        popupOnScreen().findViewById(R.id.cancelButton).performClick();
        waitUntil("skip", () -> "rejected".equals(backend.state().popupStatus(skipped.get("popup_id"))));
        waitUntil("popup closed", () -> popupOnScreen() == null);

        // A second offer, this time of the accept kind, for another order.
        deliverPush(backend.state().offerSuitableOrder(PHONE, "1202", "ACCEPT_ORDER", 60));
        waitUntil("popup", () -> popupOnScreen() != null);
        assertEquals(View.GONE, popupOnScreen().findViewById(R.id.takeButton).getVisibility());
        popupOnScreen().findViewById(R.id.acceptButton).performClick();
        waitUntil("accept", () -> "accepted".equals(backend.state().orderState("1202")));

        // The skipped order is no longer offered; the accepted one waits among the courier's bids.
        user.getCache().getAvailableOrders().update();
        user.getCache().getAcceptedOrders().update();
        // Both refreshes run in the background, so the test waits until the available list is done
        // loading and the accepted order has arrived.
        waitUntil("lists", () -> !user.getCache().getAvailableOrders().isUpdateInProgress()
                && user.getCache().getAcceptedOrders().getOrder("1202") != null);
        assertNull(user.getCache().getAvailableOrders().getOrder("1201"));
        assertEquals("available", backend.state().orderState("1201"));
    }

    @Test
    public void withoutOverlaysTheNotificationOpensThePopupScreen() throws Exception {
        // Without overlay permission the app cannot draw the popup window, so the notification is
        // the only way in.
        ShadowSettings.setCanDrawOverlays(false);
        loginAndUpdate(PHONE, PASSWORD);
        final Map<String, String> offer = backend.state().offerSuitableOrder(PHONE, "1202", "TAKE_ORDER", 60);

        deliverPush(offer);
        waitUntil("notification", () -> notification("An order for you") != null);
        assertNull(popupOnScreen());
        Intent open = shadowOf(notification("An order for you").contentIntent).getSavedIntent();
        // The notification's intent opens UrgentOrderActivity, and opening it is reported to the
        // backend for this popup.
        UrgentOrderActivity screen = start(open);
        waitUntil("opened", () -> backend.state().popupOpened(offer.get("popup_id")));
        assertTrue(texts(screen.getWindow().getDecorView()).contains(app().getString(R.string.urgent_popup_whats_in) + " Medicine kit"));

        // Back asks first; confirming skips the offer.
        screen.onBackPressed();
        // Back does not close the screen at once; it shows a confirmation dialog, and confirming
        // skips the offer.
        clickInDialog(app().getString(R.string.urgent_popup_close_skip));
        waitUntil("skip", () -> "rejected".equals(backend.state().popupStatus(offer.get("popup_id"))));
        waitUntil("closed", () -> screen.isFinishing());
    }

    @Test
    public void anOutdatedOfferShowsNothing() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        loginAndUpdate(PHONE, PASSWORD);
        int ordersBefore = backend.calls("orders");

        // A negative validity makes the offer already out of date when it arrives.
        deliverPush(backend.state().offerSuitableOrder(PHONE, "1001", "TAKE_ORDER", -30));
        // Nothing happens to wait for, so the test sleeps to give any background work time to run,
        // then idles the looper before checking that nothing appeared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popupOnScreen());
        assertNull(notification("An order for you"));
        assertEquals(ordersBefore, backend.calls("orders"));
    }

    // ------------------------------------------------------------------ 4. location tracking

    @Test
    public void whileAvailableTheFixesAreSentAndTrackingStopsWhenOccupied() throws Exception {
        // The courier's active order starts in an hour, so only being available keeps tracking on.
        backend.state().rescheduleOrder("1005", System.currentTimeMillis() + 3600 * 1000L);
        loginAndUpdate(PHONE, PASSWORD);
        // Being available at login makes the app ask Android to start LocationTrackingService.
        // Robolectric does not run it, so the test builds it from that intent and runs its start
        // command with start id 1.
        Intent tracking = startedService(LocationTrackingService.class);
        assertNotNull("tracking was not started", tracking);
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, tracking).create().startCommand(0, 1);
        assertTrue(LocationTrackingService.isRunning());
        shadowOf(Looper.getMainLooper()).idle();

        // The locator's own LocationManager, not the current Application's, is where simulated
        // locations must go.
        LocationManager locations = locatorsLocationManager();
        shadowOf(locations).simulateLocation(fix(31.2304, 121.4737));
        waitUntil("first batch", () -> backend.state().locations(PHONE).size() == 1);
        // In each stored record the latitude sits at index 1 and the longitude at index 2.
        double[] sent = backend.state().locations(PHONE).get(0);
        assertEquals(31.2304, sent[1], 1e-6);
        assertEquals(121.4737, sent[2], 1e-6);

        // The next fix waits for the next batch, at most one every 3 minutes.
        shadowOf(locations).simulateLocation(fix(31.2311, 121.4745));
        // The second location is sent too soon after the first, so after a short wait the location
        // endpoint still shows a single call.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backend.calls("location"));

        // The courier turns to occupied in the bar: the app asks the service to stop, and it does.
        OrdersActivity orders = start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // The status button opens a chooser as a separate window, so its occupied option is found
        // among window views and not in the activity.
        orders.findViewById(R.id.statusButton).performClick();
        View occupied = null;
        for (View view : windowViews()) {
            if (view.findViewById(R.id.occupiedView) != null) {
                occupied = view.findViewById(R.id.occupiedView);
            }
        }
        occupied.performClick();
        waitUntil("occupied", () -> "1".equals(backend.state().courier(PHONE).getString("status")));
        Intent stop;
        // Earlier start requests are passed over until the one with stop_request set, which the
        // app sends after the status changes to occupied.
        do {
            stop = startedService(LocationTrackingService.class);
        } while (!stop.getBooleanExtra("stop_request", false));
        // The stop request is delivered as start id 2; the service must stop itself, and after
        // destroy it no longer reports running.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(LocationTrackingService.isRunning());
    }

    // ------------------------------------------------------------------ 5. order start alarm

    @Test
    public void anActiveOrdersStartSetsAnAlarmThatStartsTracking() throws Exception {
        // The start is a whole number of seconds, 2 to 3 seconds ahead: at 10,400 ms it becomes
        // (10 + 3) × 1000 = 13,000 ms.
        final long start = (System.currentTimeMillis() / 1000 + 3) * 1000;
        backend.state().rescheduleOrder("1008", start);
        final User user = loginAndUpdate(PHONE_2, PASSWORD_2);
        waitUntil("active orders", () -> user.getCache().getActiveOrders().getOrder("1008") != null
                && !user.getCache().getActiveOrders().isUpdateInProgress());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Alarms with other receivers are ignored; if more than one targets AlarmReciever, the
        // last in the list is kept.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReciever.class.getName())) {
                alarm = a;
            }
        }
        assertNotNull("no order start alarm", alarm);
        assertEquals(start, alarm.triggerAtTime);
        assertEquals(AlarmReciever.TYPE_ORDER_START, shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReciever.EXTRA_TYPE, 0));
        // Start requests made during login are drained so that the check after the alarm sees only
        // what the alarm itself caused.
        while (startedService(LocationTrackingService.class) != null) {
            // what was asked before the start is not under test
        }

        // Waits until 100 ms after the order start, so the receiver runs once the start time has
        // passed.
        Thread.sleep(Math.max(0, start - System.currentTimeMillis() + 100));
        final int activeBefore = backend.calls("orders-active");
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("tracking was not started", startedService(LocationTrackingService.class));
        // Besides asking Android to start tracking, the alarm sets the flag the service reads to
        // decide whether it should keep running.
        assertTrue(LocationTrackingService.shouldBeRunning());
        waitUntil("active orders refresh", () -> backend.calls("orders-active") > activeBefore);
    }

    // ------------------------------------------------------------------ 6. app update

    /** The app config as the app refreshes it every 2 hours; the test lets that time pass. */
    private static void refreshAppConfig(String expectedBuild) throws Exception {
        // An update is only started when the build is not yet the expected one and none is already
        // in progress, so two refreshes never overlap; the wait then polls until the build
        // matches.
        if (!expectedBuild.equals(AppConfig.getInstance().getLatestBuild()) && !AppConfig.getInstance().isUpdateInProgress()) {
            AppConfig.getInstance().update();
        }
        waitUntil("app config", () -> expectedBuild.equals(AppConfig.getInstance().getLatestBuild()));
    }

    @Test
    public void aNewerBuildInTheAppConfigIsOfferedAndDownloaded() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        String download = app().getString(R.string.update_available_dialog_button);
        // A controller is used instead of start(...) because the test must pause and resume the
        // screen, which is when the app checks for a newer build.
        ActivityController<OrdersActivity> controller = Robolectric.buildActivity(OrdersActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        try {
            // The build the app runs is not offered again.
            refreshAppConfig("2000");
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shownDialog(download));

            // A newer one is, when the courier comes back to the orders screen.
            backend.state().publishBuild("2001", "https://api.example/files/courier-2001.apk");
            refreshAppConfig("2001");
            controller.pause().resume();
            waitUntil("update dialog", () -> shownDialog(download) != null);
            // The dialog's download button is found by its text inside the dialog's own window and
            // clicked.
            clickText(shownDialog(download).getWindow().getDecorView(), download);
            DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
            // The click hands exactly one request to DownloadManager, pointing at the URL the
            // backend published for the new build.
            assertEquals(1, shadowOf(downloads).getRequestCount());
            assertEquals("https://api.example/files/courier-2001.apk",
                    shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        } finally {
            // In finally, so the activity is torn down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    // ------------------------------------------------------------------ 7. maps

    /** The active order's screen, opened from the orders list with the order. */
    private OrderDetailsActivity orderScreen(User user, String orderId) throws Exception {
        // The list must hold the order and be done loading, since the screen takes the Order
        // object itself as an extra.
        waitUntil("active orders", () -> user.getCache().getActiveOrders().getOrder(orderId) != null
                && !user.getCache().getActiveOrders().isUpdateInProgress());
        Order order = user.getCache().getActiveOrders().getOrder(orderId);
        return start(new Intent(app(), OrderDetailsActivity.class).putExtra("order", order));
    }

    /** The first row of the details list holding a view with this id (a tall layout binds every row). */
    private static View inDetails(OrderDetailsActivity screen, int id) {
        // layOutTall comes from the base class and gives the list room to bind every row.
        // findViewHolderForAdapterPosition is null for rows that are not bound, so those are
        // skipped, and an AssertionError follows if no bound row has the view.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recyclerView);
        layOutTall(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.support.v7.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.itemView.findViewById(id) != null) {
                return holder.itemView.findViewById(id);
            }
        }
        throw new AssertionError("no row of the order shows view " + id);
    }

    private void installBaiduMaps() {
        // Registers an activity answering VIEW intents with the baidumap scheme, so the package
        // manager resolves them as if the Baidu Maps app were installed.
        android.content.pm.PackageManager pm = app().getPackageManager();
        android.content.ComponentName baidu = new android.content.ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Main");
        shadowOf(pm).addActivityIfNotPresent(baidu);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("baidumap");
        shadowOf(pm).addIntentFilterForActivity(baidu, filter);
    }

    @Test
    public void anAddressOpensInTheBaiduAppOrOnTheInAppMap() throws Exception {
        User user = loginAndUpdate(PHONE, PASSWORD);
        installBaiduMaps();
        OrderDetailsActivity screen = orderScreen(user, "1005");

        // Tapping the address opens a dialog that asks whether to show the point or a route, then
        // which map to use.
        inDetails(screen, R.id.addressContainer).performClick();
        clickInDialog(app().getString(R.string.map_show_point));
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app().getString(R.string.map_type_baidu)));
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app().getString(R.string.map_type_native)));
        clickInDialog(app().getString(R.string.map_type_baidu));
        Intent baidu = shadowOf(screen).getNextStartedActivity();
        assertEquals("baidumap", baidu.getData().getScheme());
        // The point is passed as "latitude,longitude" in the location query parameter.
        assertEquals("31.229,121.48", baidu.getData().getQueryParameter("location"));

        // The route from here: the current location has no address, so its coordinates are the origin.
        shadowOf(locatorsLocationManager()).simulateLocation(fix(31.2200, 121.4600));
        shadowOf(Looper.getMainLooper()).idle();
        inDetails(screen, R.id.addressContainer).performClick();
        clickInDialog(app().getString(R.string.map_show_route));
        clickInDialog(app().getString(R.string.map_type_baidu));
        Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals("31.22,121.46", route.getData().getQueryParameter("origin"));

        inDetails(screen, R.id.addressContainer).performClick();
        clickInDialog(app().getString(R.string.map_show_point));
        clickInDialog(app().getString(R.string.map_type_native));
        // follow comes from the base class; the in-app map screen is opened from the details
        // screen and centered on the address.
        BaiduMapActivity map = follow(screen);
        MapStatus shown = ((MapView) map.findViewById(R.id.baiduMapView)).getMap().getMapStatus();
        assertEquals(31.229, shown.target.latitude, 1e-6);
        assertEquals(121.48, shown.target.longitude, 1e-6);
    }

    @Test
    public void routesFromHereAndOfTheWholeOrderOpenOnTheInAppMap() throws Exception {
        User user = loginAndUpdate(PHONE, PASSWORD);
        // The location is set before the screen opens, so the route has a starting point.
        shadowOf(locatorsLocationManager()).simulateLocation(fix(31.2200, 121.4600));
        shadowOf(Looper.getMainLooper()).idle();
        OrderDetailsActivity screen = orderScreen(user, "1005");

        inDetails(screen, R.id.addressContainer).performClick();
        clickInDialog(app().getString(R.string.map_show_route));
        clickInDialog(app().getString(R.string.map_type_native));
        BaiduMapActivity map = follow(screen);
        shadowOf(Looper.getMainLooper()).idle();
        BaiduMap shown = ((MapView) map.findViewById(R.id.baiduMapView)).getMap();
        // The map's own location marker is placed at the simulated location.
        assertEquals(31.2200, shown.getLocationData().latitude, 1e-6);
        assertFalse(dialogTexts().toString(), dialogTexts().contains(app().getString(R.string.error)));
        // The map is fitted to the route from here to the address.
        assertTrue(shown.getMapStatus().target.latitude > 31.2200 && shown.getMapStatus().target.latitude < 31.229);

        // The whole order from its "show on map" row: only the in-app map can draw it.
        inDetails(screen, R.id.showOnMapButton).performClick();
        // The order-wide route offers no Baidu choice at all, only the in-app map.
        assertFalse(dialogTexts().contains(app().getString(R.string.map_type_baidu)));
        clickInDialog(app().getString(R.string.map_type_native));
        BaiduMapActivity route = follow(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is told through an intent extra, as the enum's ordinal, to draw the whole
        // order's directions.
        assertEquals(DisplayType.ORDER_DIRECTIONS.ordinal(),
                route.getIntent().getIntExtra(BaiduMapActivity.INTENT_PARAM_DISPLAY_TYPE, -1));
        assertFalse(dialogTexts().toString(), dialogTexts().contains(app().getString(R.string.error)));
    }

    @Test
    public void withoutTheBaiduAppTheCourierIsToldToInstallIt() throws Exception {
        User user = loginAndUpdate(PHONE, PASSWORD);
        OrderDetailsActivity screen = orderScreen(user, "1005");
        inDetails(screen, R.id.addressContainer).performClick();
        clickInDialog(app().getString(R.string.map_show_point));
        clickInDialog(app().getString(R.string.map_type_baidu));
        // No activity is started; the app shows a message telling the courier to install Baidu
        // Maps.
        assertNull(shadowOf(screen).getNextStartedActivity());
        waitUntil("message", () -> dialogTexts().contains(app().getString(R.string.baidu_maps_not_installed)));
    }

    @Test
    public void withoutAFixTheRouteIsOfferedAsThePoint() throws Exception {
        User user = loginAndUpdate(PHONE, PASSWORD);
        // Reflection clears LocatorStd's private currentLocation in the process-wide singleton, so
        // the app sees no location even though earlier tests may have set one.
        Field current = LocatorStd.class.getDeclaredField("currentLocation");
        current.setAccessible(true);
        current.set(LocatorStd.getInstance(), null); // the device has no fix yet
        OrderDetailsActivity screen = orderScreen(user, "1005");

        inDetails(screen, R.id.addressContainer).performClick();
        clickInDialog(app().getString(R.string.map_show_route));
        // Without a location the app asks whether to show the point instead of a route; answering
        // yes goes on to the map choice.
        assertTrue(dialogTexts().contains(app().getString(R.string.map_cannot_determine_location)));
        clickInDialog(app().getString(R.string.yes));
        clickInDialog(app().getString(R.string.map_type_native));
        BaiduMapActivity map = follow(screen);
        // The map opens in point mode, centered on the address.
        assertEquals(DisplayType.POINT.ordinal(), map.getIntent().getIntExtra(BaiduMapActivity.INTENT_PARAM_DISPLAY_TYPE, -1));
        assertEquals(31.229, ((MapView) map.findViewById(R.id.baiduMapView)).getMap().getMapStatus().target.latitude, 1e-6);
    }
}
