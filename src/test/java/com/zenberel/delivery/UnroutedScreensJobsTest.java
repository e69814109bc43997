package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.maps.internal.GoogleMapsInternalManager;
import com.zenberel.delivery.model.ActiveOrders;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.Vehicle;
import com.zenberel.delivery.model.directions.Route;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.map.MapActivity;
import com.zenberel.delivery.ui.map.PlacesOverlay;
import com.zenberel.delivery.ui.orders.DepartButton;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.TimePromiseActivity;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.delivery.ui.profile.stripe.StripeDialog;
import com.zenberel.delivery.ui.profile.stripe.StripeLoginActivity;
import com.zenberel.delivery.ui.profile.transport.SelectTransportActivity;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.LocatorStd;
import com.zenberel.utils.SharedDateFormatter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens the CH locale routes nowhere (depart and arrival promise, transport
 * selection, Stripe, the Google map), each started the way its own caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnroutedScreensJobsTest extends BackendTestSupport {

    /** Seeded in data.json: courier 131 (Shanghai) with vehicle 1301 and active orders 1311, 1312. */
    private static final String PHONE_131 = "13800131300", PASSWORD_131 = "jobs13-courier";

    /**
     * The Robolectric application context; s resolves the app's own string resources, so
     * assertions match whatever text the app shows rather than hard-coded copies.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String s(int id) {
        return context.getString(id);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Signs courier 131 in, in Shanghai as chosen at first start (SelectRegionDialog), so times show
     * in the region's zone.
     */
    private static User signIn() throws Exception {
        User user = loginAndUpdate(PHONE_131, PASSWORD_131);
        // Regions must be loaded before getRegions can offer region 1 to select.
        assertTrue(Region.loadRegions());
        for (Region region : Region.getRegions()) {
            if (region.getId() == 1) {
                assertTrue(Region.setCurrentRegion(region));
            }
        }
        // Catches a region list without id 1, in which case the loop above selects nothing.
        assertEquals(1, Region.getCurrentRegion().getId());
        return user;
    }

    /** The courier's active order, once the active orders list has it. */
    private static Order activeOrder(User user, String orderId) throws Exception {
        final ActiveOrders active = user.getCache().getActiveOrders();
        // Each poll starts an update only when none is running and the order is still missing, so
        // repeated polls never stack overlapping updates; the wait ends once the order appears.
        waitUntil("active order " + orderId, () -> {
            if (!active.isUpdateInProgress() && active.getOrder(orderId) == null) {
                active.update();
            }
            return active.getOrder(orderId) != null;
        });
        return active.getOrder(orderId);
    }

    /** Opens the order as a tap on its row in the orders list does (extra "order"), laid out. */
    private OrderDetailsActivity openDetails(Order order) throws Exception {
        OrderDetailsActivity details = start(new Intent(context, OrderDetailsActivity.class).putExtra("order", order));
        layOut(details);
        return details;
    }

    /** Lays the screen out tall enough for every row; a later frame lays it out at the window's size again. */
    private static void layOut(Activity activity) {
        // Posted main-thread work (adapter binding, fragment commits) runs first, so the tall
        // layout measures the rows that work adds.
        shadowOf(Looper.getMainLooper()).idle();
        layOutTall(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first, parent before children in index order, starting with the root itself; matches
     * are appended to the caller's list, which is returned for chaining, so get(0) on the result
     * means the first match in that order.
     */
    private static <T> List<T> findAll(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
        return into;
    }

    /**
     * The depart button of the point with this address, in its row of the order's points. The CH
     * locale keeps it hidden (isDepartButtonEnabled is false); its own click handler is what
     * starts TimePromiseActivity.
     */
    private static View departButton(OrderDetailsActivity details, String address) {
        layOut(details);
        // The layout is refreshed first because rows are bound lazily; each DepartButton is then
        // traced up to its row, the direct child of the RecyclerView.
        for (DepartButton button : findAll(details.getWindow().getDecorView(), DepartButton.class, new ArrayList<DepartButton>())) {
            View row = button;
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            // A row matches when any text in it equals the address, and the clickable inner view
            // departButtonActive is returned rather than the DepartButton wrapper.
            if (texts(row).contains(address)) {
                return button.findViewById(R.id.departButtonActive);
            }
        }
        // The failure lists every text on the screen, so a renamed or missing address is easy to
        // see.
        throw new AssertionError("No point row shows " + address + " in " + texts(details.getWindow().getDecorView()));
    }

    /** Taps the view that handles clicks around the shown text (a grid cell, a list row). */
    private static void tapCell(View root, String text) {
        // Only a shown TextView whose whole text equals the target counts; from it the climb goes
        // to the nearest view, itself included, that has a click listener.
        for (TextView view : findAll(root, TextView.class, new ArrayList<TextView>())) {
            if (view.isShown() && text.equals(view.getText().toString())) {
                View cell = view;
                while (!cell.hasOnClickListeners()) {
                    cell = (View) cell.getParent();
                }
                cell.performClick();
                // Idling lets the click's effects run (a fragment switch or a dialog) before the
                // caller looks at the next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No \"" + text + "\" in " + texts(root));
    }

    /** Lets the main looper run its frames, so shown dialogs are laid out. */
    private static void settle() {
        // Unlike idle(), idleFor moves the paused clock 100 ms on, so frame callbacks due shortly
        // also run and a just-shown dialog gets its views laid out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private void waitForDialog(String text) throws Exception {
        waitUntil("dialog \"" + text + "\"", () -> dialogTexts().contains(text));
    }

    /** Texts of every dialog shown so far, shown or gone. */
    private static List<String> allDialogTexts() {
        List<String> all = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            all.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return all;
    }

    /** Turns a wheel of a picker dialog some rows on, as a finger drag and release does. */
    private static void turnWheel(CenteredListView wheel, int rows) {
        // The scroll moves the content by whole cells, e.g. 17 rows of a 40 px cell is 680 px; the
        // lone ACTION_UP is the release the wheel's own touch handling reacts to, since the scroll
        // alone only moves pixels.
        wheel.scrollBy(0, rows * wheel.getCellHeight());
        long t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0);
        wheel.onTouchEvent(up);
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A location fix as the platform hands it to the app's locator. */
    private static void locate(double lat, double lon) throws Exception {
        // A GPS fix with 8 m accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The fix is handed straight to LocatorStd's own listener field, bypassing
        // LocationManager; setAccessible lets the read succeed whatever the field's access.
        Field listener = LocatorStd.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        ((LocationListener) listener.get(LocatorStd.getInstance())).onLocationChanged(fix);
    }

    /** LocatorStd lives as long as the test JVM: the fix given here must not reach other tests. */
    @After
    public void forgetLocation() throws Exception {
        // JUnit runs this after each test, failed ones included, so a fix from locate never
        // outlives its test.
        Field current = LocatorStd.class.getDeclaredField("currentLocation");
        current.setAccessible(true);
        current.set(LocatorStd.getInstance(), null);
    }

    // ------------------------------------------------------------------ 1. depart and arrival promise

    @Test
    public void departWithAPromiseMovedToAnotherDayAndTimeShowsOnThePoint() throws Exception {
        User user = signIn();
        // Order 1312's Hengshan Road point is point 5313 on the backend, checked below.
        OrderDetailsActivity details = openDetails(activeOrder(user, "1312"));
        departButton(details, "18 Hengshan Road, Xuhui").performClick();
        // follow takes the TimePromiseActivity that the depart button's click asked details to
        // start.
        TimePromiseActivity promise = follow(details);

        // The window from get-arrival-due-range: the client's own opens on 14 June 2030 at 07:00
        // (Shanghai), still the 13th in UTC, the picker's days.
        TextView from = (TextView) promise.findViewById(R.id.intervalFromTextView);
        TextView until = (TextView) promise.findViewById(R.id.intervalUntilTextView);
        // The range arrives from the backend asynchronously, so the test waits until the end text
        // is filled in.
        waitUntil("arrival range", () -> until.getText().length() > 0);
        assertEquals("14 June, 07:00", from.getText().toString());
        assertEquals("14 June, 07:30", until.getText().toString());

        // The end is more than a day off, so editing starts with the date: one day on, then an hour on.
        promise.findViewById(R.id.editIntervalTextView).performClick();
        // The date picker dialog has to be laid out before its wheels can be found.
        settle();
        View dateDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // One row on the day wheel moves 14 June to 15 June; the later hour step turns 07:00–07:30
        // into 08:00–08:30, so the window keeps its half hour.
        turnWheel((CenteredListView) dateDialog.findViewById(R.id.dayPicker).findViewById(R.id.picker), 1);
        clickInDialog(s(R.string.ok));
        // Idling lets the time dialog that follows the date dialog come up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.hoursPlusImage).performClick();
        clickInDialog(s(R.string.ok));
        assertEquals("15 June, 08:00", from.getText().toString());
        assertEquals("15 June, 08:30", until.getText().toString());

        // Outside the window the client asked for: the courier confirms they agreed it.
        promise.findViewById(R.id.doneButton).performClick();
        waitForDialog(s(R.string.have_you_discussed_with_client));
        clickInDialog(s(R.string.yes));
        waitForDialog(s(R.string.order_depart_dispatcher_client_notified));

        JSONObject point = backend.state().departures().point("5313");
        assertTrue(point.getBoolean("is_execution_started"));
        // Instants are compared so the backend's offset notation does not matter: 08:30 at +08:00
        // is the window's new end, 00:30 UTC, which shows arrival_due holds the end and not the
        // start.
        assertEquals(OffsetDateTime.parse("2030-06-15T08:30:00+08:00").toInstant(),
                OffsetDateTime.parse(point.getString("arrival_due")).toInstant());
        clickInDialog(s(R.string.ok));
        // OK on the notification closes the promise screen.
        assertTrue(promise.isFinishing());

        // The point carries the promise: the details screen shows it once the active orders update.
        Address address = user.getCache().getActiveOrders().getOrder("1312").getAddress("5313");
        assertTrue(address.isExecutionStarted());
        // The expected text is built with the app's FULL_REVERSE formatter and the
        // specified_date_time resource from the stored instant, and is matched by prefix, so it
        // follows the app's format.
        String promised = context.getString(R.string.specified_date_time,
                SharedDateFormatter.FULL_REVERSE.format(OffsetDateTime.parse(point.getString("arrival_due")).toInstant().toEpochMilli()));
        waitUntil("promise on the point", () -> {
            // Rows are rebound when the active orders update lands, so each poll lays the screen
            // out again before reading its texts.
            layOut(details);
            for (String text : texts(details.getWindow().getDecorView())) {
                if (text.startsWith(promised)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anEndMovedToADayThatItsMonthLacksIsKept() throws Exception {
        User user = signIn();
        OrderDetailsActivity details = openDetails(activeOrder(user, "1312"));
        departButton(details, "18 Hengshan Road, Xuhui").performClick();
        TimePromiseActivity promise = follow(details);
        TextView until = (TextView) promise.findViewById(R.id.intervalUntilTextView);
        waitUntil("arrival range", () -> until.getText().length() > 0);

        // From 14 June: a month on, then to the 31st, which June lacks.
        promise.findViewById(R.id.editIntervalTextView).performClick();
        settle();
        View dateDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The month turns first; 17 rows on the day wheel then take the 14th to the 31st (14 + 17
        // = 31).
        turnWheel((CenteredListView) dateDialog.findViewById(R.id.monthPicker).findViewById(R.id.picker), 1);
        turnWheel((CenteredListView) dateDialog.findViewById(R.id.dayPicker).findViewById(R.id.picker), 17);
        clickInDialog(s(R.string.ok));
        shadowOf(Looper.getMainLooper()).idle();
        // The time dialog is accepted unchanged, so the end keeps 07:30.
        clickInDialog(s(R.string.ok));
        assertEquals("31 July, 07:30", until.getText().toString());
    }

    @Test
    public void departRefusalsShowTheirDialogs() throws Exception {
        User user = signIn();
        OrderDetailsActivity details = openDetails(activeOrder(user, "1311"));

        // A finished point has no arrival to promise: the range is refused and Cancel closes the screen.
        departButton(details, "1 Wukang Road, Xuhui").performClick();
        // On order 1311, the Wukang Road point is the finished one, so the range request is
        // refused.
        TimePromiseActivity finished = follow(details);
        waitForDialog(s(R.string.request_interval_error));
        clickInDialog(s(R.string.cancel));
        assertTrue(finished.isFinishing());

        // An end moved into the past is refused by point-start-execution.
        DateTime now = DateTime.now(DateTimeZone.forOffsetHours(8));
        // The test is skipped, not failed, outside hours 1 to 21; at hour 0 there is no earlier
        // hour on the same day.
        Assume.assumeTrue("needs an hour before now on the same day", now.getHourOfDay() >= 1 && now.getHourOfDay() < 22);
        departButton(details, "200 Century Avenue, Pudong").performClick();
        TimePromiseActivity promise = follow(details);
        TextView until = (TextView) promise.findViewById(R.id.intervalUntilTextView);
        waitUntil("arrival range", () -> until.getText().length() > 0);
        // The end hour is read from the first two characters of the shown end.
        int endHour = Integer.parseInt(until.getText().toString().substring(0, 2));
        promise.findViewById(R.id.editIntervalTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Steps the end down to one hour before now: with an end hour of 18 and the current hour
        // 15, the loop clicks for 18, 17, 16 and 15, four clicks, leaving the end at 14.
        for (int hour = endHour; hour > now.getHourOfDay() - 1; hour--) {
            ShadowDialog.getLatestDialog().findViewById(R.id.hoursMinusImage).performClick();
        }
        clickInDialog(s(R.string.ok));
        promise.findViewById(R.id.doneButton).performClick();
        waitForDialog(s(R.string.have_you_discussed_with_client));
        clickInDialog(s(R.string.yes));
        waitForDialog(s(R.string.start_depart_failed));

        JSONObject point = backend.state().departures().point("5312");
        // optBoolean gives false when the flag is absent, so this holds whether the backend
        // cleared the flag or never set it; the empty arrival_due shows nothing was stored.
        assertFalse(point.optBoolean("is_execution_started"));
        assertEquals("", point.getString("arrival_due"));
        clickInDialog(s(R.string.cancel));
        assertTrue(promise.isFinishing());
    }

    // ------------------------------------------------------------------ 2. transport selection

    private static View stepView(SelectTransportActivity select) {
        // Each step replaces the fragment in R.id.content, so callers fetch the view again after
        // every tap instead of reusing an old one.
        layOut(select);
        return select.getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    private SelectTransportActivity followToTransport(Activity from) throws Exception {
        // The profile asks for the transport screen only after some asynchronous work.
        // peekNextStartedActivity looks without consuming the request, which follow then takes.
        waitUntil("vehicle types", () -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** Types the text key by key, as the keyboard does (the plate mask checks each key). */
    private static void type(EditText field, String keys) {
        // Appending one character at a time runs the field's filters and watchers per key. The
        // mask turns "a12x3bc9" into "A123BC": letters are upper-cased, and the x and the trailing
        // 9 are dropped.
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
    }

    /** Takes the registration photo with the camera screen and hands it back to the number step. */
    private void takeRegistrationPhoto(SelectTransportActivity select) throws Exception {
        // Storage is reported as mounted so the camera route is taken with external storage
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select.findViewById(R.id.documentView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), s(R.string.photo_source_camera));
        // getNextStartedActivity consumes the camera request, and the same Intent object is passed
        // back in receiveResult so select can match the result to its request.
        Intent request = shadowOf(select).getNextStartedActivity();
        Activity camera = start(request);
        camera.findViewById(R.id.take_picture).performClick();
        waitUntil("photo taken", () -> camera.findViewById(R.id.photoAccept).isShown());
        camera.findViewById(R.id.photoAccept).performClick();
        waitUntil("photo accepted", camera::isFinishing);
        // The camera's result code and intent are delivered to select the way the platform
        // delivers an activity result, and the idle lets the number step show the preview.
        shadowOf(select).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject vehicle(JSONObject courier, String plate) throws Exception {
        // A linear search of the backend's stored vehicles by plate; it returns null when none
        // matches, which the refusal test relies on.
        JSONArray vehicles = courier.getJSONObject("profile").getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getString("registration_plate").equals(plate)) {
                return vehicles.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void anotherModelIsAddedWithItsPlateAndRegistrationPhoto() throws Exception {
        User user = signIn();
        ProfileActivity profile = start(new Intent(context, ProfileActivity.class)
                .putExtra(ProfileActivity.INTENT_TO_SELECT_TRANSPORT, true));
        SelectTransportActivity select = followToTransport(profile);

        View groups = stepView(select);
        assertTrue(texts(groups).containsAll(Arrays.asList("Two-wheelers", "Cars", "Vans", s(R.string.transport_another_model))));
        tapCell(groups, s(R.string.transport_another_model));

        View confirm = stepView(select);
        ((EditText) confirm.findViewById(R.id.model)).setText("Cargo tricycle");
        ((EditText) confirm.findViewById(R.id.volume)).setText("0.8");
        ((EditText) confirm.findViewById(R.id.tonnage)).setText("150");
        confirm.findViewById(R.id.nextButton).performClick();

        View number = stepView(select);
        EditText plate = (EditText) number.findViewById(R.id.inputNumber);
        type(plate, "a12x3bc9");
        // The mask's output, not the keys typed, is what gets stored.
        assertEquals("A123BC", plate.getText().toString());
        ((EditText) number.findViewById(R.id.inputRegion)).setText("31");
        takeRegistrationPhoto(select);
        assertNotNull(((ImageView) number.findViewById(R.id.previewImage)).getDrawable());
        number.findViewById(R.id.nextButton).performClick();
        waitForDialog(s(R.string.add_vehicle_success));

        JSONObject added = vehicle(backend.state().courier(PHONE_131), "A123BC");
        assertEquals("Cargo tricycle", added.getString("name"));
        assertEquals("0.8", added.getString("volume_m3"));
        assertEquals("150", added.getString("tonnage_kg"));
        assertEquals("31", added.getString("region"));
        // Another model has no catalogue type, so type_id is stored as JSON null, and volume and
        // tonnage are stored as the typed strings.
        assertTrue(added.isNull("type_id"));
        assertTrue(backend.state().vehicles().registrationPhoto(added.getString("id")).length > 0);
        clickInDialog(s(R.string.ok));
        assertTrue(select.isFinishing());
        // Courier 131 starts with one vehicle (1301), so two vehicles after the profile update
        // means the new one arrived.
        waitUntil("profile with the vehicle", () -> !user.isUpdateInProgress() && user.getVehicles().size() == 2);
    }

    @Test
    public void vehicleIsEditedToACatalogueTypeAndItsPhotoShows() throws Exception {
        User user = signIn();
        ProfileActivity profile = start(new Intent(context, ProfileActivity.class));
        // Starting with an existing vehicle opens the flow in edit mode for it.
        SelectTransportActivity.startActivity(profile, user.getVehicles().get(0));
        SelectTransportActivity select = followToTransport(profile);

        tapCell(stepView(select), "Vans");
        View types = stepView(select);
        assertTrue(texts(types).containsAll(Arrays.asList("Small van", "Cargo van")));
        tapCell(types, "Cargo van");
        View confirm = stepView(select);
        // The tonnage line is built from resources around the catalogue value 1500, so it follows
        // the app's wording.
        assertTrue(texts(confirm).contains(s(R.string.tonnage_till) + " 1500 " + s(R.string.weight_short)));
        confirm.findViewById(R.id.nextButton).performClick();

        // The form starts from the vehicle; it has no registration photo yet.
        View number = stepView(select);
        assertEquals("K482MX", ((EditText) number.findViewById(R.id.inputNumber)).getText().toString());
        EditText region = (EditText) number.findViewById(R.id.inputRegion);
        assertEquals("31", region.getText().toString());
        // The form asks image-vehicle-registration once for the vehicle's existing photo; since it
        // has none, the preview stays empty.
        waitUntil("image-vehicle-registration asked", () -> backend.calls("image-vehicle-registration") == 1);
        assertNull(((ImageView) number.findViewById(R.id.previewImage)).getDrawable());
        region.setText("77");
        takeRegistrationPhoto(select);
        number.findViewById(R.id.nextButton).performClick();
        waitForDialog(s(R.string.add_vehicle_success));

        JSONObject edited = vehicle(backend.state().courier(PHONE_131), "K482MX");
        // The same id 1301 shows the vehicle was edited in place, not added; type_id 6 is the
        // catalogue type chosen for Cargo van.
        assertEquals("1301", edited.getString("id"));
        assertEquals("6", edited.getString("type_id"));
        assertEquals("Cargo van", edited.getString("name"));
        assertEquals("77", edited.getString("region"));
        byte[] stored = backend.state().vehicles().registrationPhoto("1301");
        assertTrue(stored.length > 0);
        clickInDialog(s(R.string.ok));
        // The wait ends only when no update is running and the profile shows the new region 77.
        waitUntil("profile update", () -> !user.isUpdateInProgress() && "77".equals(user.getVehicles().get(0).getRegion()));

        // Opened again, the number step shows the photo from image-vehicle-registration.
        Vehicle vehicle = user.getVehicles().get(0);
        SelectTransportActivity.startActivity(profile, vehicle);
        SelectTransportActivity again = followToTransport(profile);
        tapCell(stepView(again), "Vans");
        tapCell(stepView(again), "Cargo van");
        stepView(again).findViewById(R.id.nextButton).performClick();
        ImageView preview = (ImageView) stepView(again).findViewById(R.id.previewImage);
        // The preview fills asynchronously from the photo that was just stored.
        waitUntil("registration photo", () -> preview.getDrawable() != null);
    }

    @Test
    public void transportRefusalsKeepTheVehiclesAsTheyWere() throws Exception {
        signIn();
        ProfileActivity profile = start(new Intent(context, ProfileActivity.class)
                .putExtra(ProfileActivity.INTENT_TO_SELECT_TRANSPORT, true));
        SelectTransportActivity select = followToTransport(profile);

        // Another model needs its name, volume and tonnage.
        tapCell(stepView(select), s(R.string.transport_another_model));
        View confirm = stepView(select);
        confirm.findViewById(R.id.nextButton).performClick();
        assertEquals(s(R.string.field_required), ((EditText) confirm.findViewById(R.id.model)).getError().toString());
        assertEquals(s(R.string.field_required), ((EditText) confirm.findViewById(R.id.tonnage)).getError().toString());
        // The same view object means the form did not move to the next step.
        assertTrue(stepView(select) == confirm);
        // Back returns to the vehicle groups step, so the next taps start from the groups again.
        select.onBackPressed();

        // A catalogue type: no plate is refused in the app, no registration photo by add-vehicle.
        tapCell(stepView(select), "Cars");
        tapCell(stepView(select), "Estate car");
        stepView(select).findViewById(R.id.nextButton).performClick();
        View number = stepView(select);
        number.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note is looked up among all dialogs shown so far, since it may already be gone; no
        // add-vehicle call was made.
        assertTrue(allDialogTexts().contains(s(R.string.transport_number_note)));
        assertEquals(0, backend.calls("add-vehicle"));

        type((EditText) number.findViewById(R.id.inputNumber), "M777OP");
        // Dialogs are counted before the click, so the wait below needs at least two new ones, one
        // of them showing the unknown-error text.
        int shown = ShadowDialog.getShownDialogs().size();
        number.findViewById(R.id.nextButton).performClick();
        waitUntil("refusal shown", () -> ShadowDialog.getShownDialogs().size() > shown + 1
                && dialogTexts().contains(s(R.string.fetch_messages_unknown_error)));
        assertEquals(1, backend.calls("add-vehicle"));
        assertNull(vehicle(backend.state().courier(PHONE_131), "M777OP"));
        // After the refusal the screen stays open, so the courier can try again.
        assertFalse(select.isFinishing());
    }

    // ------------------------------------------------------------------ 3. Stripe

    /** The Stripe sign-in screen, as StripeDialog opens it over the screen in front. */
    private StripeLoginActivity openStripe() throws Exception {
        // The front activity is taken before the dialog shows, because follow looks for the
        // sign-in screen among the activities that screen started.
        Activity front = BaseActivity.getCurrentActivity();
        StripeDialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        clickInDialog(s(R.string.stripe_dialog_connect));
        return follow(front);
    }

    /** Stripe ends the sign-in by sending the web view to the redirect address. */
    private static void redirect(StripeLoginActivity stripe, String query) {
        WebView web = (WebView) stripe.findViewById(R.id.webView);
        String authorize = shadowOf(web).getLastLoadedUrl();
        // The web view must have loaded Stripe's OAuth authorize page with a code response.
        assertTrue(authorize.startsWith("https://connect.stripe.com/oauth/authorize?response_type=code"));
        // Everything after redirect_uri= is taken to the end of the string, so this relies on
        // redirect_uri being the last parameter.
        String redirectUri = authorize.substring(authorize.indexOf("redirect_uri=") + "redirect_uri=".length());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the app's WebViewClient takes over the redirect instead of letting the web
        // view load it.
        assertTrue(client.shouldOverrideUrlLoading(web, redirectUri + query));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stripeCodeIsSentAndTheProfileGetsTheAccount() throws Exception {
        User user = signIn();
        openDetails(activeOrder(user, "1311"));
        StripeLoginActivity stripe = openStripe();

        redirect(stripe, "?scope=read_write&code=ac_Q3v9ZkT1mB7x");
        waitForDialog(s(R.string.success_stripe_auth));
        String account = backend.state().courier(PHONE_131).getJSONObject("profile").getString("stripe_account_id");
        // The backend trades the code for an account id beginning with acct_ and stores it on the
        // courier's profile.
        assertTrue(account.startsWith("acct_"));
        // The user object picks the account up only through a profile update, so the test waits
        // for one to finish.
        waitUntil("profile update", () -> !user.isUpdateInProgress() && account.equals(user.getStripeAccountId()));
        clickInDialog(s(R.string.ok));
        assertTrue(stripe.isFinishing());
    }

    @Test
    public void stripeRedirectWithoutACodeOrWithAUsedOneIsRefused() throws Exception {
        User user = signIn();
        openDetails(activeOrder(user, "1311"));

        // Access denied on Stripe's page: the redirect has an error and no code; nothing is sent.
        StripeLoginActivity denied = openStripe();
        redirect(denied, "?error=access_denied");
        waitForDialog(s(R.string.error_stripe_auth));
        // Without a code the app makes no add-stripe-account call.
        assertEquals(0, backend.calls("add-stripe-account"));
        clickInDialog(s(R.string.ok));
        assertTrue(denied.isFinishing());

        // A code already traded is refused by add-stripe-account.
        StripeLoginActivity first = openStripe();
        redirect(first, "?code=ac_R8w2LmN4pQ6s");
        waitForDialog(s(R.string.success_stripe_auth));
        clickInDialog(s(R.string.ok));
        String account = backend.state().courier(PHONE_131).getJSONObject("profile").getString("stripe_account_id");
        StripeLoginActivity again = openStripe();
        redirect(again, "?code=ac_R8w2LmN4pQ6s");
        waitForDialog(s(R.string.error_stripe_auth));
        // Both redirects carrying the code reached the backend; the second was refused and left
        // the stored account as it was.
        assertEquals(2, backend.calls("add-stripe-account"));
        assertEquals(account, backend.state().courier(PHONE_131).getJSONObject("profile").getString("stripe_account_id"));
    }

    // ------------------------------------------------------------------ 4. the Google map

    private static MapView mapViewOf(MapActivity map) {
        layOut(map);
        // The first MapView in findAll's depth-first order.
        return findAll(map.getWindow().getDecorView(), MapView.class, new ArrayList<MapView>()).get(0);
    }

    private static void tap(View view, int x, int y) {
        // A tap is a down and an up at the same point 50 ms apart, dispatched through the view's
        // normal touch path so overlays receive it.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapShowsTheOrderPinsAndATransitRouteToAPoint() throws Exception {
        User user = signIn();
        Order order = activeOrder(user, "1311");
        OrderDetailsActivity details = openDetails(order);

        // The whole order: a pin per point and a route through them; tapping a pin opens its popup.
        new GoogleMapsInternalManager().display(details, DisplayType.ORDER_DIRECTIONS, order, null);
        MapActivity pins = follow(details);
        waitUntil("order route", () -> pins.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(1, backend.directions().answers().size());
        // The directions request gives coordinates as lat,lng with six decimals.
        assertEquals("31.210500,121.436700", backend.directions().answers().get(0).getJSONObject("request").getString("origin"));
        MapView mapView = mapViewOf(pins);
        List<String> pinned = new ArrayList<String>();
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof PlacesOverlay) {
                for (int i = 0; i < ((PlacesOverlay) overlay).size(); i++) {
                    pinned.add(((PlacesOverlay) overlay).getItem(i).getAddress().getName());
                }
            }
        }
        assertTrue(pinned.containsAll(Arrays.asList("1 Wukang Road, Xuhui", "200 Century Avenue, Pudong")));
        Address target = order.getAddress("5312");
        // The point's coordinates are projected to screen pixels, and the tap lands 10 px above
        // that spot.
        Point pin = mapView.getProjection().toPixels(target.getCoordinates(), null);
        tap(mapView, pin.x, pin.y - 10);
        assertTrue(texts(mapView).contains("200 Century Avenue, Pudong"));

        // From where the courier is to the point: the route DirectionsRequest gets, and its totals.
        locate(31.2252, 121.4450);
        new GoogleMapsInternalManager().display(details, DisplayType.DIRECTION_FROM_CURRENT, order, target);
        MapActivity route = follow(details);
        waitUntil("route", () -> route.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        List<JSONObject> answers = backend.directions().answers();
        assertEquals(2, answers.size());
        // The origin is the fix from locate printed with six decimals: 31.2252 becomes 31.225200.
        assertEquals("31.225200,121.445000", answers.get(1).getJSONObject("request").getString("origin"));
        assertEquals("transit", answers.get(1).getJSONObject("request").getString("mode"));
        // The subway route is the one chosen.
        JSONObject subway = null;
        JSONArray routes = answers.get(1).getJSONArray("routes");
        // If several routes were summarised as Subway, the last one would win.
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i).getString("summary").equals("Subway")) {
                subway = routes.getJSONObject(i);
            }
        }
        assertNotNull(subway);
        int meters = subway.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
        // Duration seconds become whole minutes by integer division, which truncates.
        int minutes = subway.getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getInt("value") / 60;
        // Kilometres with one decimal by integer arithmetic, truncated: 12345 m gives 12 and 123 −
        // 120 = 3, so "12,3 км.".
        assertEquals(String.format("%d,%d км.", meters / 1000, meters / 100 - meters / 1000 * 10),
                ((TextView) route.findViewById(R.id.lenghtView)).getText().toString());
        assertTrue(((TextView) route.findViewById(R.id.durationView)).getText().toString().startsWith(minutes + " "));
        int drawn = 0;
        for (Overlay overlay : mapViewOf(route).getOverlays()) {
            drawn += overlay instanceof Route ? 1 : 0;
        }
        // Exactly one Route overlay, so only the chosen route is drawn.
        assertEquals(1, drawn);
        // A route that builds shows no dialog.
        assertTrue(dialogTexts().isEmpty());
    }

    @Test
    public void mapWarnsWhenNoRouteCanBeBuilt() throws Exception {
        User user = signIn();
        Order order = activeOrder(user, "1311");
        OrderDetailsActivity details = openDetails(order);

        // Far from the city (Beijing): the directions service finds no transit route.
        locate(39.9042, 116.4074);
        new GoogleMapsInternalManager().display(details, DisplayType.DIRECTION_FROM_CURRENT, order, order.getAddress("5312"));
        MapActivity route = follow(details);
        waitForDialog(s(R.string.map_cannot_build_route));
        // ZERO_RESULTS from the directions service is what brings up the warning.
        assertEquals("ZERO_RESULTS", backend.directions().answers().get(0).getString("status"));
        // With no route, the length reads zero and no Route overlay is drawn.
        assertEquals("0,0 км.", ((TextView) route.findViewById(R.id.lenghtView)).getText().toString());
        for (Overlay overlay : mapViewOf(route).getOverlays()) {
            assertFalse(overlay instanceof Route);
        }
    }
}
