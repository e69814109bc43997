/*
 * Drives a courier's point actions end to end on Robolectric. Each test places a GPS fix with
 * setLocation, signs in and opens an active order with openOrder, then taps a button in a point
 * row found through pointRow or row. It follows the camera, signature or scanner screen that tap
 * starts and hands that screen's result back to the details screen. The outcome is checked in the
 * backend's recorded state, the dialogs shown and the row texts. setOnline and queuedActions let
 * some tests cut the connection and count what stays in ActionManager's queue database for later
 * sending.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.camera.CameraActivity;
import com.zenberel.delivery.ui.orders.HandSignatureActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.delivery.ui.orders.detail.QrScannerActivity;
import com.zenberel.utils.Locator;
import com.zenberel.utils.LocatorStd;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What a courier does at the points of an active order, from the order details screen:
 * photo check-in, hand signature, code and QR check-in, timed orders, backpayment photo, and the
 * offline queue of ActionManager. Courier 13800138008 and orders 8001-8007 are seeded for it.
 */
@RunWith(RobolectricTestRunner.class)
// The backend stand-in serves TLS with the JDK's provider, which fails once Conscrypt is installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PointActionsJobsTest extends BackendTestSupport {

    static final String COURIER = "13800138008";
    static final String COURIER_PASSWORD = "sh-courier-8";
    /** The first point of every seeded order; the second lies about 1.8 km to the south-west. */
    static final double LAT = 31.2304, LON = 121.4737;

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resolves a string resource against the current test's application, so assertions compare
     * against the same text the app shows.
     */
    private static String string(int id) {
        return context().getString(id);
    }

    /**
     * A GPS fix (accuracy 8 m) as the passive location provider hands it to the app's locator. The
     * locator is a process-wide singleton that registered its listener once, with the location
     * service of the first test's application, so the fix goes straight to that listener.
     */
    static void setLocation(double lat, double lon) throws Exception {
        // Sets the device's location mode to high accuracy before the fix is delivered, as a
        // device with location switched on reports it.
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Locator.getInstance(); // the app's entry to the locator, which sets up LocatorStd
        // The listener is a private field of LocatorStd, so reflection reads it from the
        // singleton; if that field were renamed, getDeclaredField would throw NoSuchFieldException
        // and every test using setLocation would fail here.
        Field field = LocatorStd.class.getDeclaredField("passiveLocationListener");
        field.setAccessible(true);
        LocationListener listener = (LocationListener) field.get(LocatorStd.getInstance());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        // Newer than any fix the process-wide locator already holds, so it is taken (and a later
        // GPS fix as good as this one is taken after it).
        Location current = Locator.getInstance().getCurrentLocation();
        // Example: if the locator's current fix carries time T and the wall clock still reads T
        // (two calls in the same millisecond), the new fix gets T + 1; with no current fix it
        // simply gets the wall time.
        location.setTime(Math.max(System.currentTimeMillis(), current == null ? 0 : current.getTime() + 1));
        listener.onLocationChanged(location);
        // Fails right here if the locator kept its older fix, instead of letting a later distance
        // check go wrong.
        assertEquals(lat, Locator.getInstance().getCurrentLocation().getLatitude(), 1e-9);
    }

    /** Signs the seeded courier in, waits for the active orders, and opens one as the list does. */
    OrderDetailsActivity openOrder(String orderId) throws Exception {
        // The device's shared storage, where the camera screen leaves its photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // loginAndUpdate returns the signed-in user, whose cache holds the active orders list read
        // below.
        final User user = loginAndUpdate(COURIER, COURIER_PASSWORD);
        // Both conditions are needed: the order can already be in the list while the list's update
        // is still running.
        waitUntil("active orders", () -> user.getCache().getActiveOrders().getOrder(orderId) != null
                && !user.getCache().getActiveOrders().isUpdateInProgress());
        Order order = user.getCache().getActiveOrders().getOrder(orderId);
        // The Order object itself travels to the details screen in the extra named "order".
        Intent intent = new Intent(context(), OrderDetailsActivity.class).putExtra("order", order);
        return start(intent);
    }

    /** The row of the order's point at this index (0 = start point) in the details list. */
    static View pointRow(Activity details, int index) {
        // Adds one for the description row, so index 1, the last point of a two-point order, is
        // list position 2.
        return row(details, index + 1);
    }

    /** A row of the details list: 0 is the order's description, then its points. */
    static View row(Activity details, int position) {
        RecyclerView list = (RecyclerView) details.findViewById(R.id.recyclerView);
        // A tall layout binds every row of the list at once.
        layOutTall(list);
        // findViewHolderForAdapterPosition gives null for a position with no bound row, so a
        // position past the list's end throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void waitForDialog(final String text) throws Exception {
        // Passes once some showing dialog has exactly this text among its texts; the quoted text
        // labels the wait.
        waitUntil("dialog \"" + text + "\"", () -> dialogTexts().contains(text));
    }

    /** Takes a picture on the camera screen as offered: lens switch, flash and the 3 s timer, then accepts it. */
    static void takePicture(final CameraActivity camera) throws Exception {
        // The lens switch must be offered; the test fails if the camera screen hides it.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.change_camera).getVisibility());
        camera.findViewById(R.id.change_camera).performClick();
        camera.findViewById(R.id.flash).performClick();
        camera.findViewById(R.id.timerButton).performClick();
        camera.findViewById(R.id.take_picture).performClick();
        // The 3 s self-timer runs on the main looper's clock, so moving that clock on 4 s fires
        // the shot with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil("the picture", () -> camera.findViewById(R.id.decisionControls).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.photoAccept).performClick();
        // Accepting the picture ends the camera screen; the caller then hands its result back to
        // the screen that started it.
        waitUntil("the picture saved", camera::isFinishing);
    }

    /** Draws a stroke on the signature screen and taps its send button. */
    static void signAndSend(HandSignatureActivity signature) {
        ViewGroup container = (ViewGroup) signature.findViewById(R.id.paintContainer);
        View pad = container.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One down, move, up sequence over 100 ms, from (10, 10) to (120, 60), draws a single
        // stroke on the pad, the first child of the paint container.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        ViewGroup bar = (ViewGroup) signature.findViewById(R.id.activityBar);
        ImageButton send = null;
        // The send button has no id, so the bar's image buttons are matched by the drawable
        // resource they were created from; if two match, the last one wins, and if none does,
        // performClick throws a NullPointerException.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton
                    && shadowOf(((ImageButton) child).getDrawable()).getCreatedFromResId() == R.drawable.send) {
                send = (ImageButton) child;
            }
        }
        send.performClick();
    }

    JSONObject point(String orderId, String pointId) throws Exception {
        // The point as the backend holds it in its financial state, carrying fields such as
        // finished.
        return backend.state().financial().point(orderId, pointId);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The device's connection as ConnectivityManager reports it, announced as Android does. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network means online; null as the active network means no connection
        // at all.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast, followed by idling the main looper, lets receivers of connectivity
        // changes run before this method returns.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows in the courier's ActionManager queue database. */
    static int queuedActions() {
        int rows = 0;
        // Every database named actions*.db is counted, so the queues of more than one courier add
        // up; with no such database the result is 0.
        for (String name : context().databaseList()) {
            if (name.startsWith("actions") && name.endsWith(".db")) {
                // Opened read-only, so counting never creates or alters a queue file.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath(name).getPath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                rows += (int) DatabaseUtils.queryNumEntries(db, "actions");
                db.close();
            }
        }
        return rows;
    }

    @Test
    public void photoCheckinFarFromThePointWarnsAndForcedSendFinishesThePoint() throws Exception {
        setLocation(LAT + 0.02, LON); // about 2.2 km north of the start point
        OrderDetailsActivity details = openOrder("8001");

        // Tapping the photo button far from the point shows the too-far warning before any camera
        // screen starts.
        pointRow(details, 0).findViewById(R.id.takePhotoButton).performClick();
        assertTrue(dialogTexts().contains(string(R.string.too_far_title)));
        // Forcing the send asks for confirmation; answering yes opens the camera screen that
        // follow picks up.
        clickInDialog(string(R.string.too_far_force_send));
        clickInDialog(string(R.string.yes));
        CameraActivity camera = follow(details);
        takePicture(camera);
        returnResult(details, camera);

        // Only the start point is finished, so order 8001 stays active while its second point is
        // still open.
        waitForDialog(string(R.string.checkin_complete));
        assertTrue(point("8001", "80011").getBoolean("finished"));
        assertNotNull(backend.state().pointActions().picture("8001", "80011"));
        assertEquals("active", backend.state().orderState("8001"));
        assertEquals(string(R.string.point_complete), text(pointRow(details, 0), R.id.pointCheckinDescription));
    }

    @Test
    public void signatureAtTheLastPointCompletesTheOrderAndMovesItToTheCompletedList() throws Exception {
        setLocation(31.2200, 121.4600); // at the last point
        OrderDetailsActivity details = openOrder("8002");

        // Point index 1 is the order's last point; its signature button opens the signature
        // screen.
        pointRow(details, 1).findViewById(R.id.sendSignatureButton).performClick();
        HandSignatureActivity signature = follow(details);
        signAndSend(signature);
        waitForDialog(string(R.string.signature_sent));
        clickInDialog(string(R.string.ok));
        // The signature screen closes itself once its success dialog is dismissed.
        assertTrue(signature.isFinishing());
        returnResult(details, signature);

        // Finishing the last point closes the details screen as well.
        assertTrue(details.isFinishing());
        assertEquals("completed", backend.state().orderState("8002"));
        assertTrue(point("8002", "80022").getBoolean("finished"));
        assertNotNull(backend.state().pointActions().picture("8002", "80022"));
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        // The cached lists change after the backend answers, so the move from the active list to
        // the completed list is waited for.
        waitUntil("the lists updated", () -> user.getCache().getActiveOrders().getOrder("8002") == null
                && user.getCache().getCompletedOrders().getOrder("8002") != null);
    }

    @Test
    public void wrongCodeMarksThePointThenTheRightCodeCompletesTheOrder() throws Exception {
        setLocation(31.2200, 121.4600);
        OrderDetailsActivity details = openOrder("8003");

        // At this point the code button shows a prompt with an edit field, which is the latest
        // dialog.
        pointRow(details, 1).findViewById(R.id.sendCodeButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("1111");
        clickInDialog(string(R.string.send));
        waitForDialog(string(R.string.error_wrong_hold_code));
        // After the refusal, the row's description repeats the wrong code, and the backend keeps
        // the point open.
        waitUntil("the point marked", () -> context().getString(R.string.code_sent_invalid_format, "1111")
                .equals(text(pointRow(details, 1), R.id.pointCheckinDescription)));
        assertFalse(point("8003", "80032").getBoolean("finished"));

        clickInDialog(string(R.string.ok));
        // Second try, with the code the test expects the backend to accept.
        pointRow(details, 1).findViewById(R.id.sendCodeButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("4821");
        clickInDialog(string(R.string.send));
        waitUntil("the screen closed", details::isFinishing);
        assertTrue(dialogTexts().contains(string(R.string.title_code_sent_success)));
        assertEquals("completed", backend.state().orderState("8003"));
        // A code that reached the backend leaves nothing in the ActionManager queue.
        assertEquals(0, queuedActions());
    }

    @Test
    // ZBarScannerView loads the ZBar native library, which the JVM cannot: the shared shadow skips that part.
    @Config(shadows = ShadowZBarScannerView.class, instrumentedPackages = "me.dm7.barcodescanner.zbar")
    public void scannedQrCodeChecksInAndCompletesTheOrder() throws Exception {
        setLocation(31.2200, 121.4600);
        OrderDetailsActivity details = openOrder("8004");

        // At this point the code button starts the QR scanner screen instead of a code prompt.
        pointRow(details, 1).findViewById(R.id.sendCodeButton).performClick();
        QrScannerActivity scanner = follow(details);
        Result scan = new Result();
        scan.setContents("QR-8004-80042");
        scan.setBarcodeFormat(BarcodeFormat.QRCODE);
        scanner.handleResult(scan); // as the scanner view hands over a decoded frame
        // The scanner closes as soon as it has a result; returnResult passes that result to the
        // details screen, which sends it as the check-in.
        assertTrue(scanner.isFinishing());
        returnResult(details, scanner);

        waitUntil("the screen closed", details::isFinishing);
        assertEquals("completed", backend.state().orderState("8004"));
        assertTrue(point("8004", "80042").getBoolean("finished"));
    }

    @Test
    public void timedOrderStartsWithTheFirstSignatureCountsRestaurantsAndEndsWithTheLast() throws Exception {
        setLocation(LAT, LON);
        final OrderDetailsActivity details = openOrder("8005");

        // The timer's start button opens a signature screen; sending it starts timing on the
        // backend and finishes the first point.
        details.findViewById(R.id.startTimerButton).performClick();
        HandSignatureActivity first = follow(details);
        signAndSend(first);
        waitForDialog(string(R.string.signature_sent));
        clickInDialog(string(R.string.ok));
        assertTrue(backend.state().orderRecord("8005").has("timing_start"));
        assertTrue(point("8005", "80051").getBoolean("finished"));
        // While the timer runs, the restaurant check-in button shows and the timer state reads as
        // running.
        waitUntil("the timer running", () -> details.findViewById(R.id.timerAddressSignatureButton).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.timer_state_running), text(details.getWindow().getDecorView(), R.id.timerStateView));

        // Each confirmed tap here adds one restaurant check-in; the test makes one and expects a
        // count of 1.
        details.findViewById(R.id.timerAddressSignatureButton).performClick();
        clickInDialog(string(R.string.yes));
        waitForDialog(string(R.string.checkin_complete));
        clickInDialog(string(R.string.ok));
        assertEquals(1, backend.state().pointActions().restaurantCheckins("8005"));

        // The finish button's signature ends the timing: the order completes, and its finish time
        // is no longer null.
        details.findViewById(R.id.finishTimerButton).performClick();
        HandSignatureActivity last = follow(details);
        signAndSend(last);
        waitForDialog(string(R.string.signature_sent));
        clickInDialog(string(R.string.ok));
        returnResult(details, last);
        assertTrue(details.isFinishing());
        assertEquals("completed", backend.state().orderState("8005"));
        assertFalse(backend.state().orderRecord("8005").isNull("finish_datetime"));
    }

    @Test
    public void backpaymentPhotoFromTheGalleryIsSentAndCompletesTheOrder() throws Exception {
        OrderDetailsActivity details = openOrder("8006");
        // A real 640 by 480 JPEG at quality 90 in the cache directory, for the gallery result to
        // point at.
        File photo = new File(context().getCacheDir(), "receipt.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // Row 0 is the description row; its photo button offers a list in which item 1 picks from
        // the gallery.
        row(details, 0).findViewById(R.id.takePhotoButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the gallery
        Intent picker = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked picture comes back to the details screen as a file URI in the result.
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        waitForDialog(string(R.string.backpayment_complete));
        clickInDialog(string(R.string.ok));
        // Dismissing the completion dialog starts the orders screen on its completed page.
        Intent orders = shadowOf(details).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(OrdersActivity.pageOf(OrdersActivity.PAGE_COMPLETED), orders.getIntExtra("page", -1));
        assertTrue(backend.state().orderRecord("8006").getBoolean("backpayment_complete"));
        assertNotNull(backend.state().pointActions().picture("8006", "backpayment"));
        assertEquals("completed", backend.state().orderState("8006"));
    }

    @Test
    public void signatureTakenOfflineStaysQueuedAndIsSentWhenTheConnectionComesBack() throws Exception {
        setLocation(31.2200, 121.4600);
        OrderDetailsActivity details = openOrder("8002");
        // The connection is cut after the order is open, so only the signature send meets the
        // offline state.
        setOnline(false);

        pointRow(details, 1).findViewById(R.id.sendSignatureButton).performClick();
        HandSignatureActivity signature = follow(details);
        signAndSend(signature);
        waitForDialog(string(R.string.signature_queue));
        clickInDialog(string(R.string.ok));
        // Exactly one action waits in the queue while the backend still has the point open.
        assertEquals(1, queuedActions());
        assertFalse(point("8002", "80022").getBoolean("finished"));
        // Back on the details screen, the point row shows its in-queue mark.
        returnTo(details);
        assertEquals(View.VISIBLE, pointRow(details, 1).findViewById(R.id.inQueueView).getVisibility());

        // Announcing the connection again triggers sending the queue; the backend's completed
        // state and the emptied database are both waited for, in that order.
        setOnline(true);
        waitUntil("the queued signature sent", () -> "completed".equals(backend.state().orderState("8002")));
        waitUntil("the queue emptied", () -> queuedActions() == 0);
    }

    @Test
    // ActionManager times its retries with System.currentTimeMillis; instrumented, it reads the test's clock.
    @Config(instrumentedPackages = "com.zenberel.delivery.model.ActionManager")
    public void checkinWhileTheBackendIsDownIsRetriedAtTheRetryTime() throws Exception {
        setLocation(31.2200, 121.4600);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the test's clock starts at the wall time
        OrderDetailsActivity details = openOrder("8003");
        // With the backend refusing requests, the code send is queued instead of reaching it.
        backend.setUnavailable(true);

        pointRow(details, 1).findViewById(R.id.sendCodeButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("4821");
        clickInDialog(string(R.string.send));
        waitForDialog(string(R.string.checkin_queued));
        assertEquals(1, queuedActions());

        backend.setUnavailable(false);
        // Moves the main looper's clock on 20 minutes, which the instrumented ActionManager reads
        // too; the test counts on this passing the queued action's retry time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        waitUntil("the queued code sent", () -> "completed".equals(backend.state().orderState("8003")));
        waitUntil("the queue emptied", () -> queuedActions() == 0);
    }

    @Test
    public void aRefusedSignatureIsDroppedAndTheScreenStaysForAnotherTry() throws Exception {
        setLocation(31.2200, 121.4600);
        OrderDetailsActivity details = openOrder("8007");
        pointRow(details, 1).findViewById(R.id.sendSignatureButton).performClick();
        HandSignatureActivity signature = follow(details);

        // Meanwhile the dispatcher closed the point: ACTION_DENIED.
        backend.state().changePoint("8007", "80072", "finished", true);
        signAndSend(signature);
        // The failure dialog shows while the signature screen stays open; no picture reaches the
        // backend and nothing is queued, so the action was dropped rather than kept for a retry.
        waitForDialog(string(R.string.signature_failed));
        assertFalse(signature.isFinishing());
        assertNull(backend.state().pointActions().picture("8007", "80072"));
        assertEquals(0, queuedActions());
    }

    @Test
    public void codeCheckinAtAPointSwitchedToPhotoIsDropped() throws Exception {
        setLocation(31.2200, 121.4600);
        OrderDetailsActivity details = openOrder("8003");

        // The dispatcher switches the point to photo check-in: a code gives CHECKIN_PICTURE_REQUIRED.
        backend.state().changePoint("8003", "80032", "checkin_methods", new JSONArray().put("photo"));
        pointRow(details, 1).findViewById(R.id.sendCodeButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("4821");
        clickInDialog(string(R.string.send));
        // The refusal shows the same message as a wrong code, and the code is not queued for a
        // later try.
        waitForDialog(string(R.string.error_wrong_hold_code));
        assertEquals(0, queuedActions());
        assertFalse(point("8003", "80032").getBoolean("finished"));
    }
}
