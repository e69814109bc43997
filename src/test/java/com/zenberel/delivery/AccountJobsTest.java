/*
 * Drives the courier app's account flows end to end under Robolectric, against the backend that
 * BackendTestSupport starts fresh for each test. Each test launches a screen from an intent, walks
 * on through the intents each screen asks Android to start via follow(), types and clicks, then
 * checks both the screens (dialog texts, toasts, shown views) and what the backend recorded
 * (couriers, SMS codes, sessions). Outcomes that need a server answer are checked through
 * waitUntil, which idles the main looper and polls. Checks made right after a click, with no wait,
 * are ones the app decides on its own. State carries between screens in a test through the
 * AuthorizationManager singleton, the current Region and the default SharedPreferences.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.authorization.EULAActivity;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.utils.KillingActivity;
import com.zenberel.utils.MaskedEditView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * First start and region, sign in, password by SMS, registration, sign out and the
 * availability status, each from the screen the app starts it from.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountJobsTest extends BackendTestSupport {

    /**
     * Not seeded on the backend: courier(NEW_PHONE) stays null until a registration succeeds, and
     * a send-code request for it is accepted, unlike the seeded PHONE.
     */
    private static final String NEW_PHONE = "13512345678";

    /**
     * Robolectric's Application, used for string resources, preferences and the cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ first start and region

    @Test
    public void firstStartPicksARegionFromTheBackendsListAndSaysSo() throws Exception {
        // No preference marks the region question as shown, so this start also brings up the
        // region dialog.
        Activity orders = startApp();
        // Signed out, the orders screen offers both sign-in and registration.
        assertTrue(orders.findViewById(R.id.loginView).isShown());
        assertTrue(orders.findViewById(R.id.regView).isShown());

        // An unchecked region is picked so the current region really changes and the change is
        // announced.
        String name = chooseUncheckedRegion();

        // The expected toast is built from the same format string with the chosen name, so the
        // check holds in any locale.
        String said = context.getString(R.string.region_was_changed, name);
        waitUntil("region change said", () -> said.equals(ShadowToast.getTextOfLatestToast()));
        // The app's current region must carry the backend's id for that name, not just the same
        // label.
        assertEquals(backendRegionId(name), Region.getCurrentRegion().getId());
    }

    @Test
    public void cityNotListedIsMailedToTheWaitingListAndTheAppCloses() throws Exception {
        Activity orders = startApp();
        // The last choice of the region dialog leads to a separate city screen, which the orders
        // activity starts.
        chooseRegion(context.getString(R.string.region_not_listed_above));

        Activity custom = follow(orders);
        type(custom, R.id.cityEditText, "Suzhou");
        type(custom, R.id.emailEditText, "new.courier@example.com");
        custom.findViewById(R.id.sendButton).performClick();

        // The app starts a chooser, and the mail itself travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(custom).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the bare address, which must be the
        // locale's waiting-list address.
        assertEquals(LocaleFactory.getInstance().getCityWaitingListEmail(), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Suzhou"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("new.courier@example.com"));

        // Handing RESULT_OK back for the chooser request is what brings up the offer to close the
        // app.
        shadowOf(custom).receiveResult(chooser, Activity.RESULT_OK, null);
        String closeApp = context.getString(R.string.close_app);
        waitUntil("close-app offer", () -> dialogTexts().contains(closeApp));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        // Confirming starts KillingActivity with CLEAR_TASK, which drops the whole task, and
        // finishes the city screen.
        Intent kill = shadowOf(custom).getNextStartedActivity();
        assertEquals(KillingActivity.class.getName(), kill.getComponent().getClassName());
        assertTrue((kill.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(custom.isFinishing());
        // The city dialog is offered again at the next start.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OrdersActivity.SET_REGION_SHOWN, true));
    }

    // ------------------------------------------------------------------ sign in

    @Test
    public void signInFromTheOrdersScreenOpensTheCouriersProfile() throws Exception {
        Activity orders = startAppWithRegionChosen();
        orders.findViewById(R.id.loginView).performClick();
        // Tapping sign-in starts the authorization screen, which follow() builds from the recorded
        // intent.
        Activity auth = follow(orders);

        signIn(auth, PHONE, PASSWORD);

        // A successful sign-in finishes the authorization screen and starts the profile, so
        // finishing marks success.
        waitUntil("profile opened", auth::isFinishing);
        Activity profile = follow(auth);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // Sign-in starts a profile update; the screen and user fields are read only after it ends.
        waitUntil("profile update", () -> !user.isUpdateInProgress());
        JSONObject backendProfile = backend.state().courier(PHONE).getJSONObject("profile");
        assertEquals(PHONE, user.getPhone());
        // The backend ties the session token the app now holds to the seeded courier's id.
        assertEquals(backend.state().courier(PHONE).getInt("id"), (int) backend.state().sessionOwner(user.getSession()));
        assertTrue(texts(profile.getWindow().getDecorView()).contains(backendProfile.getString("user_name")));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPasswordAndRemembersThePhone() throws Exception {
        Activity orders = startAppWithRegionChosen();
        // Signed out, the profile button leads to a not-authorized screen rather than the profile.
        orders.findViewById(R.id.profileButton).performClick();
        Activity notAuthorized = follow(orders);
        notAuthorized.findViewById(R.id.loginView).performClick();
        Activity auth = follow(notAuthorized);

        // The empty password is refused with no request: the dialog is checked at once, without
        // waiting.
        signIn(auth, PHONE, "");
        assertTrue(dialogTexts().contains(context.getString(R.string.auth_all_fields_requared)));

        // A wrong password needs the backend's answer, hence the wait, and must leave no current
        // user.
        signIn(auth, PHONE, "not-the-password");
        String wrong = context.getString(R.string.error_wrong_phone_code);
        waitUntil("wrong password message", () -> dialogTexts().contains(wrong));
        assertNull(AuthorizationManager.getInstance().getCurrentUser());

        // Destroying the authorization screen and opening it again shows the phone survives
        // outside that activity.
        leave(auth);
        notAuthorized.findViewById(R.id.loginView).performClick();
        Activity again = follow(notAuthorized);
        // digits() compares only the numerals, so the mask's separators do not matter.
        assertEquals(PHONE, digits(again, R.id.phoneEditText));
    }

    // ------------------------------------------------------------------ password by SMS

    @Test
    public void forgottenPasswordComesBySmsOnceAndItsCodeSignsIn() throws Exception {
        Activity orders = startAppWithRegionChosen();
        orders.findViewById(R.id.loginView).performClick();
        Activity auth = follow(orders);
        // The forgotten-password request uses the phone typed in the field.
        type(auth, R.id.phoneEditText, PHONE);

        auth.findViewById(R.id.forgotPasswordButton).performClick();
        String sent = context.getString(R.string.profile_resend_sms_success);
        waitUntil("SMS sent message", () -> dialogTexts().contains(sent));
        // The backend records the last code it texted for each phone; null would mean no SMS went
        // out.
        String code = backend.state().lastSmsCode(PHONE);
        assertNotNull(code);

        // A second request right away is refused on the spot, and the backend's code stays the
        // same, so no new SMS was sent.
        auth.findViewById(R.id.forgotPasswordButton).performClick();
        assertTrue(dialogTexts().contains(context.getString(R.string.restore_password_too_often)));
        assertEquals(code, backend.state().lastSmsCode(PHONE));

        // The texted code works as a password and, per the last check, becomes the courier's
        // stored password.
        signIn(auth, PHONE, code);
        waitUntil("profile opened", auth::isFinishing);
        follow(auth);
        assertNotNull(AuthorizationManager.getInstance().getCurrentUser());
        assertEquals(code, backend.state().courier(PHONE).getString("password"));
    }

    // ------------------------------------------------------------------ registration

    @Test
    public void registrationWithCameraAndGalleryPhotosMakesTheCourier() throws Exception {
        // Photo capture and picking in these tests run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity orders = startApp();
        String region = chooseUncheckedRegion();
        // The region is awaited before registering because the new courier's region_id is checked
        // against it.
        waitUntil("region set", () -> region.equals(Region.getCurrentRegion().getName()));
        orders.findViewById(R.id.regView).performClick();
        Activity reg = follow(orders);

        assertEquals("By registering you accept the terms of use",
                ((TextView) reg.findViewById(R.id.eulaView)).getText().toString());
        reg.findViewById(R.id.eulaView).performClick();
        // Tapping the terms text opens the EULA screen; the intent is consumed here so it is not
        // followed later.
        assertEquals(EULAActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

        fillForm(reg);
        type(reg, R.id.passportNumberField, "310101199912120033");
        type(reg, R.id.emergencyNameEditText, "Zhang Wei");
        type(reg, R.id.emergencyPhoneEditText, "13600136000");
        // The face photo goes through the camera screen, the two passport pages through the
        // gallery.
        takePhotoWithCamera(reg, R.id.faceButton);
        pickPhotoFromGallery(reg, R.id.passportFirstButton);
        pickPhotoFromGallery(reg, R.id.passportSecondButton);
        ((CheckBox) reg.findViewById(R.id.termsCheckbox)).performClick();
        reg.findViewById(R.id.registerButton).performClick();

        // As with sign-in, a successful registration finishes the form and opens the profile.
        waitUntil("profile opened", reg::isFinishing);
        Activity profile = follow(reg);
        JSONObject courier = backend.state().courier(NEW_PHONE);
        JSONObject p = courier.getJSONObject("profile");
        assertEquals("Zhang", p.getString("user_surname"));
        assertEquals("Min", p.getString("user_name"));
        assertEquals("310101199912120033", p.getString("passport_number"));
        assertEquals("zhang.min@example.com", p.getString("email"));
        assertEquals("Zhang Wei", p.getString("emergency_contact_person"));
        assertEquals("13600136000", p.getString("emergency_contact_phone"));
        // Each photo field must be non-empty on the backend, showing every upload arrived.
        for (String photo : new String[]{"face_photo", "passport_first_page", "passport_second_page"}) {
            assertFalse(photo, p.getString(photo).isEmpty());
        }
        assertEquals(backendRegionId(region), courier.getInt("region_id"));
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // Registration also signs the new courier in: the session belongs to the courier just
        // created.
        assertEquals(courier.getInt("id"), (int) backend.state().sessionOwner(user.getSession()));
        waitUntil("profile shown", () -> texts(profile.getWindow().getDecorView()).contains("Min"));
    }

    @Test
    public void sendCodeTextsANewPhoneItsCodeAndRefusesARegisteredOne() throws Exception {
        Activity orders = startAppWithRegionChosen();
        orders.findViewById(R.id.regView).performClick();
        Activity reg = follow(orders);
        // The send-code button is found by its label, the first view showing that text.
        View sendCode = find(reg.getWindow().getDecorView(), context.getString(R.string.send_code));
        assertTrue(sendCode.isShown());

        type(reg, R.id.phoneEditText, NEW_PHONE);
        sendCode.performClick();
        // Success means the backend recorded a code for the new phone and no dialog is showing.
        waitUntil("code sent", () -> backend.state().lastSmsCode(NEW_PHONE) != null && dialogTexts().isEmpty());

        // PHONE is seeded as registered, so the same button must now refuse it.
        type(reg, R.id.phoneEditText, PHONE);
        sendCode.performClick();
        String duplicate = context.getString(R.string.registration_failed_phone_already_registered);
        waitUntil("duplicate message", () -> dialogTexts().contains(duplicate));
        // The refusal leaves no SMS code recorded for the registered phone.
        assertNull(backend.state().lastSmsCode(PHONE));
    }

    @Test
    public void registrationRefusesAMissingFieldAndKeepsTheFormForLater() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity orders = startAppWithRegionChosen();
        orders.findViewById(R.id.regView).performClick();
        Activity reg = follow(orders);
        // The passport number and emergency contact name are left empty, so the form is
        // incomplete.
        fillForm(reg);
        type(reg, R.id.emergencyPhoneEditText, "13600136000");
        pickPhotoFromGallery(reg, R.id.faceButton);

        // The refusal comes at once, before any request, and no courier is created.
        reg.findViewById(R.id.registerButton).performClick();
        assertTrue(dialogTexts().contains(context.getString(R.string.fields_marked_with_asterisk_area_mandatory)));
        assertNull(backend.state().courier(NEW_PHONE));

        // The form is destroyed, then reopened from the orders screen, to show its entries are
        // kept apart from the activity.
        leave(reg);
        orders.findViewById(R.id.regView).performClick();
        Activity back = follow(orders);
        assertEquals("Zhang", ((TextView) back.findViewById(R.id.surnameEditText)).getText().toString());
        assertEquals("Min", ((TextView) back.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals(NEW_PHONE, digits(back, R.id.phoneEditText));
        assertEquals("zhang.min@example.com", ((TextView) back.findViewById(R.id.emailField)).getText().toString());
        assertEquals("13600136000", digits(back, R.id.emergencyPhoneEditText));
        ImageView face = (ImageView) back.findViewById(R.id.faceButton);
        // A drawable not built from a resource reports -1, so the face button still shows the
        // picked photo rather than its resource image.
        assertEquals(-1, shadowOf(face.getDrawable()).getCreatedFromResId());
    }

    // ------------------------------------------------------------------ sign out

    @Test
    public void signOutFromTheProfileLeavesTheSignedOutScreens() throws Exception {
        // Signing in before the start makes the app come up signed in, with the sign-in area gone.
        loginAndUpdate(PHONE, PASSWORD);
        Activity orders = startApp();
        assertEquals(View.GONE, orders.findViewById(R.id.authView).getVisibility());
        orders.findViewById(R.id.profileButton).performClick();
        Activity profile = follow(orders);

        // Signing out clears the current user, finishes the profile and starts the not-authorized
        // screen.
        profile.findViewById(R.id.logoutButton).performClick();

        assertNull(AuthorizationManager.getInstance().getCurrentUser());
        assertTrue(profile.isFinishing());
        Activity notAuthorized = follow(profile);
        assertTrue(notAuthorized.findViewById(R.id.loginView).isShown());
        // The orders screen reacts to the user change through posted main-thread work, so the
        // looper is run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, orders.findViewById(R.id.authView).getVisibility());
        assertFalse(orders.findViewById(R.id.statusButton).isShown());
        // At least one page in the content container must show the cache's list of available
        // orders, the same object, compared by identity.
        ViewGroup pager = (ViewGroup) orders.findViewById(R.id.contentContainer);
        boolean signedOutList = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // OrdersListView is package-private: its public getList() is reached by reflection.
            java.lang.reflect.Method getList = pager.getChildAt(i).getClass().getMethod("getList");
            getList.setAccessible(true);
            signedOutList |= getList.invoke(pager.getChildAt(i)) == CacheManager.getDefaultManager().getAvailableOrders();
        }
        assertTrue(signedOutList);
    }

    // ------------------------------------------------------------------ availability status

    @Test
    public void statusPickerSendsTheChoiceAndTheIconFollows() throws Exception {
        // Seeded as occupied ("1") on the backend; sign-in reads it back with user-status.
        User user = loginAndUpdate("13900139000", "hz-courier-2");
        assertEquals(User.Status.OCCUPIED, user.getStatus());
        Activity orders = startApp();
        ImageView status = (ImageView) orders.findViewById(R.id.statusButton);
        assertTrue(status.isShown());
        // Occupied shows the availability_off image.
        assertEquals(R.drawable.availability_off, shadowOf(status.getDrawable()).getCreatedFromResId());

        status.performClick();
        // The status picker opens as a PopupWindow, which Robolectric tracks on the Application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.availableView).performClick();

        // Choosing closes the popup at once, while the status is sent in the background.
        assertFalse(popup.isShowing());
        // The backend stores available as "0"; the icon changes only after that, per the next
        // wait.
        waitUntil("status sent", () -> "0".equals(backend.state().courier("13900139000").getString("status")));
        waitUntil("icon follows", () -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.availability_on);
        assertEquals(User.Status.AVAILABLE, user.getStatus());
    }

    // ------------------------------------------------------------------ helpers

    private Activity startApp() throws Exception {
        // The launcher intent starts whatever activity the manifest marks as the entry point, as a
        // tap on the app icon would.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** The app as a courier finds it after the first start's city question. */
    private Activity startAppWithRegionChosen() throws Exception {
        // commit() writes synchronously, so the flag is stored before the activity reads it during
        // start-up.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(OrdersActivity.SET_REGION_SHOWN, true).commit();
        return startApp();
    }

    /**
     * Scans the backend's region_list for an exact name match and returns its region_id; an
     * unknown name fails the test.
     */
    private int backendRegionId(String name) throws Exception {
        JSONArray regions = backend.state().regionList().getJSONArray("region_list");
        for (int i = 0; i < regions.length(); i++) {
            if (regions.getJSONObject(i).getString("region_name").equals(name)) {
                return regions.getJSONObject(i).getInt("region_id");
            }
        }
        throw new AssertionError("No region " + name);
    }

    /** Waits for the region dialog and taps the choice with this text. */
    private void chooseRegion(String text) throws Exception {
        waitUntil("region choice " + text, () -> dialogTexts().contains(text));
        // find() returns the first view with that exact text, depth first.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    /** Waits for the region dialog and taps a region not already checked; returns its name. */
    private String chooseUncheckedRegion() throws Exception {
        String title = context.getString(R.string.select_region_dialog_title);
        waitUntil("region dialog", () -> dialogTexts().contains(title));
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String notListed = context.getString(R.string.region_not_listed_above);
        // texts() lists visible texts depth first, so the first unchecked region in display order
        // is picked, skipping the not-listed choice.
        for (String text : texts(decor)) {
            View view = find(decor, text);
            // Only radio buttons count, which leaves out the dialog title and any other label.
            if (view instanceof RadioButton && !((RadioButton) view).isChecked() && !text.equals(notListed)) {
                view.performClick();
                return text;
            }
        }
        throw new AssertionError("No region to choose in " + texts(decor));
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly and, unlike texts(), also looks at hidden views; null
        // when nothing matches.
        return findView(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static String digits(Activity activity, int id) {
        // Everything but 0-9 is dropped, so a masked field compares by its numerals alone.
        return ((MaskedEditView) activity.findViewById(id)).getText().toString().replaceAll("[^0-9]", "");
    }

    /** Types into a field; a masked (phone) field takes the keys in its inner EditText. */
    private static void type(Activity activity, int id, String text) {
        View field = activity.findViewById(id);
        if (field instanceof MaskedEditView) {
            ((MaskedEditView) field).getEditText().setText(text);
        } else {
            ((TextView) field).setText(text);
        }
    }

    /**
     * Only types and taps; callers wait for whatever outcome they expect.
     */
    private static void signIn(Activity auth, String phone, String password) {
        type(auth, R.id.phoneEditText, phone);
        type(auth, R.id.passwordEditText, password);
        auth.findViewById(R.id.signInButton).performClick();
    }

    /** Surname, name, phone and e-mail of the new courier. */
    private static void fillForm(Activity reg) {
        type(reg, R.id.surnameEditText, "Zhang");
        type(reg, R.id.nameEditText, "Min");
        type(reg, R.id.phoneEditText, NEW_PHONE);
        type(reg, R.id.emailField, "zhang.min@example.com");
    }

    /** Taps a photo button and picks the photo source at this position of the dialog. */
    private static void choosePhotoSource(Activity reg, int button, int source) {
        reg.findViewById(button).performClick();
        // The source is the item position in the photo-source list: callers use 0 for the camera
        // and 1 for the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
    }

    /** Takes the photo with CameraActivity (on the camera stand-in) and hands it back. */
    private void takePhotoWithCamera(Activity reg, int button) throws Exception {
        choosePhotoSource(reg, button, 0);
        Intent request = shadowOf(reg).getNextStartedActivity();
        // The camera request is built as a real activity so its own buttons take and accept the
        // photo.
        Activity camera = start(request);
        camera.findViewById(R.id.take_picture).performClick();
        waitUntil("photo taken", () -> camera.findViewById(R.id.photoAccept).isShown());
        camera.findViewById(R.id.photoAccept).performClick();
        waitUntil("photo accepted", camera::isFinishing);
        // The result goes back under the same request intent, so the form matches it to the photo
        // button that asked.
        shadowOf(reg).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Picks a picture file in the gallery. */
    private void pickPhotoFromGallery(Activity reg, int button) throws Exception {
        choosePhotoSource(reg, button, 1);
        Intent request = shadowOf(reg).getNextStartedActivity();
        // The gallery is asked for content, and the answer is a file URI.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x30, 0x60, 0x90));
        // The file name carries the button id, so each photo button gets its own file.
        File file = new File(context.getCacheDir(), "gallery-" + button + ".jpg");
        OutputStream out = new FileOutputStream(file);
        // A solid 64x48 bitmap saved as JPEG gives the form a real image to decode and upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(reg).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
