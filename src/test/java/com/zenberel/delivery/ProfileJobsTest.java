/*
 * Walks through a courier's profile screens on Robolectric against the test backend. openProfile
 * signs a seeded courier in, starts the app from its launcher intent, follows the profile button
 * to ProfileActivity and waits until the user update ends. Each test then works on a page reached
 * with selectTab, typing with type or tapping views found by id, by class through find, or by
 * drawable through findButton. It checks both the screen's texts and the backend's recorded
 * profile, read with profileOf. Gallery, contact and camera results are injected through
 * Robolectric's shadows, and helpers such as rows, shownOf, fillRecommender and clickRadio read or
 * drive lists, spinners and dialogs.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Balance;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.alipay.AliPayPayButton;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.delivery.ui.profile.BalanceActivity;
import com.zenberel.delivery.ui.profile.InviteView;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.delivery.ui.profile.ProfileView;
import com.zenberel.delivery.ui.profile.ReccommenderSelectManager;
import com.zenberel.delivery.ui.profile.RecommenderSelectView;
import com.zenberel.delivery.ui.profile.RecommenderView;
import com.zenberel.delivery.ui.profile.ScheduledWorkView;
import com.zenberel.delivery.ui.profile.SelfieView;
import com.zenberel.delivery.ui.profile.StatsView;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The profile jobs, each from the profile button of the orders screen: the pages, editing,
 * photos, scheduled work, statistics and balances, invitations, recommenders, the dispatcher and
 * the region, and the AliPay debt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileJobsTest extends BackendTestSupport {

    /** Seeded in stubs/backend/data.json: approved, with scheduled work, a debt, orders, referrals. */
    private static final String PHONE10 = "13800138010";
    /**
     * The courier id 10 that the dispatcher test asserts and the balance history query uses
     * belongs to this courier.
     */
    private static final String PASSWORD10 = "sh-profile-10";
    /** Seeded too: registered, not approved yet, scheduled work offered. */
    private static final String PHONE101 = "13800138101";
    /**
     * Not approved yet, so the refresh test can approve this courier and the scheduled work test
     * gets a refusal.
     */
    private static final String PASSWORD101 = "sh-profile-101";

    /**
     * The current test's application, read when each test instance is created.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ 1. view

    @Test
    public void profilePagesShowTheCourierAsTheBackendHoldsThem() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        JSONObject profile = profileOf(PHONE10);

        // An approved courier with scheduled work gets these five tabs, in this order.
        assertEquals(Arrays.asList("Selfie", "Profile", "Scheduled work", "Statistics", "Invite"), tabs(screen));
        List<String> shown = texts(find(screen, ProfileView.class));
        assertTrue(shown.contains(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(PHONE10)));
        assertTrue(shown.contains(context.getString(R.string.profile_confirmed)));
        // Each listed field's backend value must appear verbatim on the profile page; the key
        // names the field in a failing assertion.
        for (String key : new String[]{"email", "user_surname", "user_name", "passport_number", "residential_address",
                "emergency_contact_person"}) {
            assertTrue(key, shown.contains(profile.getString(key)));
        }
        // The edit bar stays hidden until a field changes.
        assertFalse(screen.findViewById(R.id.editBar).isShown());
        assertTrue(texts(find(screen, SelfieView.class)).contains(context.getString(R.string.selfie_take)));
    }

    @Test
    public void refreshReloadsTheProfileAndStatus() throws Exception {
        ProfileActivity screen = openProfile(PHONE101, PASSWORD101);
        assertTrue(texts(find(screen, ProfileView.class)).contains("Waiting for the interview"));
        assertTrue(screen.findViewById(R.id.profileNotConfirmedContainer).isShown());
        assertTrue(tabs(screen).contains("Scheduled work"));

        // The back office approves the courier and takes scheduled work away.
        backend.state().profiles().setProfileValue(PHONE101, "approved", true);
        backend.state().profiles().setProfileValue(PHONE101, "registration_state", "Approved");
        // A null is_timetable_enabled removes the scheduled work tab once the profile is reloaded.
        backend.state().profiles().setProfileValue(PHONE101, "is_timetable_enabled", null);
        // Call counts are taken before the tap, so the checks below only count calls the refresh
        // made.
        int profileCalls = backend.calls("profile-info"), statusCalls = backend.calls("user-status");
        refreshButton(screen).performClick();
        // The wait is on user-status, and profile-info is checked afterwards; the update flag must
        // also be down before the pages are read.
        waitUntil("profile reloaded", () -> backend.calls("user-status") > statusCalls && !currentUser().isUpdateInProgress());

        assertTrue(backend.calls("profile-info") > profileCalls);
        List<String> shown = texts(find(screen, ProfileView.class));
        assertTrue(shown.contains(context.getString(R.string.profile_confirmed)));
        assertTrue(shown.contains("Approved"));
        assertFalse(screen.findViewById(R.id.profileNotConfirmedContainer).isShown());
        // One tab fewer: scheduled work is gone once the backend stops offering it.
        assertEquals(Arrays.asList("Selfie", "Profile", "Statistics", "Invite"), tabs(screen));
    }

    // ------------------------------------------------------------------ 2. edit

    @Test
    public void editingSendsOnlyTheChangedFieldsAndShowsThemBack() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        String email = profileOf(PHONE10).getString("email");

        // Only two fields change; type idles after each one, so the edit bar can appear.
        type(screen, R.id.surnameField, "Chen-Wu");
        type(screen, R.id.addressField, "5 Fuxing Road, Shanghai");
        assertTrue(screen.findViewById(R.id.editBar).isShown());
        screen.findViewById(R.id.done).performClick();
        waitUntil("profile saved", () -> dialogTexts().contains(context.getString(R.string.profile_change_complete)));

        // The backend's record of the last change must name exactly the two changed fields and
        // none of the untouched ones.
        Map<String, String> sent = backend.state().profiles().lastChange(PHONE10);
        assertEquals(new HashSet<String>(Arrays.asList("user_surname", "residential_address")), sent.keySet());
        JSONObject profile = profileOf(PHONE10);
        assertEquals("Chen-Wu", profile.getString("user_surname"));
        assertEquals("5 Fuxing Road, Shanghai", profile.getString("residential_address"));
        assertEquals(email, profile.getString("email"));
        // After saving, the edit bar hides, and both the field and the signed-in user carry the
        // new surname.
        assertFalse(screen.findViewById(R.id.editBar).isShown());
        assertEquals("Chen-Wu", text(screen, R.id.surnameField));
        assertEquals("Chen-Wu", currentUser().getSurname());
    }

    @Test
    public void invalidPassportNumberIsRefusedByTheAppAndInvalidEmailByTheBackend() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        JSONObject before = profileOf(PHONE10);

        // The test expects the app to reject this number by itself.
        type(screen, R.id.passportNumberField, "G123456780");
        screen.findViewById(R.id.done).performClick();
        idle();
        assertTrue(dialogTexts().contains(context.getString(R.string.auth_invalid_passport_number)));
        // No profile-change-info call at all shows that the refusal came from the app, not from
        // the backend.
        assertEquals(0, backend.calls("profile-change-info"));

        // With the passport number restored, the email is the only invalid field, so this refusal
        // has to come from the backend.
        type(screen, R.id.passportNumberField, before.getString("passport_number"));
        type(screen, R.id.emailField, "chen.hua.example.com");
        screen.findViewById(R.id.done).performClick();
        waitUntil("refusal", () -> dialogTexts().contains(context.getString(R.string.profile_cannot_change)));
        assertEquals(before.getString("email"), profileOf(PHONE10).getString("email"));
        // The edit bar stays, so the unsaved changes remain on the screen.
        assertTrue(screen.findViewById(R.id.editBar).isShown());

        // Both fields are now valid, and the backend stores both.
        type(screen, R.id.passportNumberField, "EA12345676");
        type(screen, R.id.emailField, "hua.chen@example.com");
        screen.findViewById(R.id.done).performClick();
        waitUntil("profile saved", () -> dialogTexts().contains(context.getString(R.string.profile_change_complete)));
        assertEquals("EA12345676", profileOf(PHONE10).getString("passport_number"));
        assertEquals("hua.chen@example.com", profileOf(PHONE10).getString("email"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksToDiscardThem() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        String address = profileOf(PHONE10).getString("residential_address");
        type(screen, R.id.addressField, "1 Other Street");

        // Back with an unsaved change asks first; answering no keeps the screen and its edits.
        screen.onBackPressed();
        assertTrue(dialogTexts().contains(context.getString(R.string.profile_cancel_change)));
        clickInDialog(context.getString(R.string.no));
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.editBar).isShown());

        screen.onBackPressed();
        // Answering yes discards the edits: the screen finishes and nothing is sent.
        clickInDialog(context.getString(R.string.yes));
        assertTrue(screen.isFinishing());
        assertEquals(address, profileOf(PHONE10).getString("residential_address"));
        assertEquals(0, backend.calls("profile-change-info"));
    }

    // ------------------------------------------------------------------ 3. photos

    @Test
    public void facePhotoFromTheGalleryIsUploadedAndShown() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        screen.findViewById(R.id.faceButton).performClick();
        // Item 1 of the photo source dialog picks from the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/1010");
        // The content resolver serves a 40 by 30 JPEG for this URI, so the screen can read the
        // picture the result points at.
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg(40, 30)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitUntil("upload", () -> dialogTexts().contains(context.getString(R.string.profile_upload_complete)));

        assertNotNull(backend.state().profiles().photo(PHONE10, "face_photo"));
        // The signed-in user's face photo URL must equal the one the backend stored.
        assertEquals(profileOf(PHONE10).getString("face_photo"), currentUser().getPhotoUrl(User.Photo.FACE));
        assertTrue(screen.findViewById(R.id.faceCheckmark).isShown());
        // Picasso fetches the picture with the session; the backend serves it to no one else.
        ImageView face = screen.findViewById(R.id.faceButton);
        waitUntil("photo shown", () -> isLoadedPicture(face));
    }

    @Test
    public void selfieFromTheCameraIsUploadedAndShown() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        selectTab(screen, R.string.tab_selfie);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The selfie button only records a started intent; start then runs the camera screen it
        // names.
        screen.findViewById(R.id.takeSelfieButton).performClick();

        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity camera = start(request);
        camera.findViewById(R.id.take_picture).performClick();
        // The accept control appears once a picture has been taken.
        waitUntil("photo taken", () -> camera.findViewById(R.id.photoAccept).isShown());
        camera.findViewById(R.id.photoAccept).performClick();
        waitUntil("photo accepted", camera::isFinishing);
        // returnResult hands the camera's result to the profile screen, which uploads it.
        returnResult(screen, camera);
        waitUntil("upload", () -> dialogTexts().contains(context.getString(R.string.profile_upload_complete)));

        assertNotNull(backend.state().profiles().photo(PHONE10, "selfie_photo"));
        assertTrue(screen.findViewById(R.id.selfieCheckmark).isShown());
        ImageView selfie = screen.findViewById(R.id.selfieImageView);
        waitUntil("selfie shown", () -> isLoadedPicture(selfie));
    }

    // ------------------------------------------------------------------ 4. scheduled work

    @Test
    public void scheduledWorkSwitchChangesTheTimetableAndItsOngoingNotification() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        selectTab(screen, R.string.tab_scheduled_work);
        CompoundButton toggle = screen.findViewById(R.id.scheduledWorkSwitch);
        // The seeded courier starts with scheduled work off and no notification posted.
        assertFalse(toggle.isChecked());
        assertNull(scheduledWorkNotification());

        toggle.performClick();
        waitUntil("scheduled work on", () -> texts(find(screen, ScheduledWorkView.class))
                .contains(context.getString(R.string.scheduledwork_enabled)));
        assertTrue(profileOf(PHONE10).getBoolean("is_timetable_enabled"));
        assertTrue(toggle.isChecked());
        Notification notification = scheduledWorkNotification();
        assertNotNull(notification);
        // FLAG_ONGOING_EVENT makes it an ongoing notification, one the user cannot swipe away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The notification leads back to this page.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Starting the pending intent's saved intent directly must open the profile on the
        // scheduled work tab.
        ProfileActivity fromNotification = start(open);
        ViewGroup pager = fromNotification.findViewById(R.id.contentContainer);
        assertEquals(context.getString(R.string.tab_scheduled_work),
                tabs(fromNotification).get(((android.support.v4.view.ViewPager) pager).getCurrentItem()));

        // Switching off clears the flag on the backend and removes the notification.
        toggle.performClick();
        waitUntil("scheduled work off", () -> texts(find(screen, ScheduledWorkView.class))
                .contains(context.getString(R.string.scheduledwork_disabled)));
        assertFalse(profileOf(PHONE10).getBoolean("is_timetable_enabled"));
        assertNull(scheduledWorkNotification());
    }

    @Test
    public void scheduledWorkIsRefusedToACourierNotApprovedYet() throws Exception {
        ProfileActivity screen = openProfile(PHONE101, PASSWORD101);
        selectTab(screen, R.string.tab_scheduled_work);
        CompoundButton toggle = screen.findViewById(R.id.scheduledWorkSwitch);

        // Refused: the switch springs back, and the backend keeps scheduled work off.
        toggle.performClick();
        waitUntil("refusal", () -> dialogTexts().contains(context.getString(R.string.scheduledwork_not_allowed)));
        assertFalse(toggle.isChecked());
        assertFalse(profileOf(PHONE101).getBoolean("is_timetable_enabled"));
        assertNull(scheduledWorkNotification());
    }

    // ------------------------------------------------------------------ 5. statistics and balances

    @Test
    public void statisticsShowTheProfileFiguresAndABalanceOpensItsHistory() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        selectTab(screen, R.string.tab_stats);
        JSONObject profile = profileOf(PHONE10);
        JSONObject statistics = profile.getJSONObject("statistics");
        List<String> shown = texts(find(screen, StatsView.class));

        // Two decimals in US format: a rating of 4.5 must show as "4.50".
        assertTrue(shown.contains(String.format(java.util.Locale.US, "%.2f", profile.getDouble("rating"))));
        assertTrue(shown.contains(currentUser().getServiceBalanceMoney().getShortFormatString()));
        assertTrue(shown.contains(currentUser().getPortalBalanceMoney().getShortFormatString()));
        // The seeded statistics hold three orders; the cashed and cashless counts show as
        // fractions of that total, such as 2/3.
        int total = statistics.getInt("orders_total");
        assertEquals(3, total);
        assertTrue(shown.contains(statistics.getInt("orders_cashed") + "/" + total));
        assertTrue(shown.contains(statistics.getInt("orders_cashless") + "/" + total));
        JSONObject earned = statistics.getJSONObject("earned");
        for (String period : new String[]{"total", "week", "month"}) {
            // Each earned amount is formatted as the app formats money, with the short currency
            // sign.
            String amount = LocaleFactory.getInstance().getAmountLocal(earned.getString(period),
                    context.getString(R.string.currency_short_dot));
            assertTrue(period + " " + amount + " in " + shown, shown.contains(amount));
        }
        // Three month entries are seeded, and they span two calendar years, both of whose labels
        // must show.
        JSONArray months = statistics.getJSONArray("months");
        assertEquals(3, months.length());
        assertTrue(shown.contains("2025"));
        assertTrue(shown.contains("2026"));

        // The service balance button starts the history screen with the SERVICE type in its
        // intent.
        screen.findViewById(R.id.showServiceBalance).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Balance.BalanceType.SERVICE, intent.getSerializableExtra(BalanceActivity.INTENT_PARAM_BALANCE_TYPE));
        BalanceActivity history = start(intent);
        ListView list = ((com.zenberel.utils.pulltorefresh.PullToRefreshListView) history.findViewById(R.id.balanceList))
                .getRefreshableView();
        // The expected history is what the backend returns for courier 10's service balance with
        // these arguments, kept in the backend's order.
        JSONArray transactions = backend.state().balanceDetails(10, "service", "0", "20").getJSONArray("transactions");
        List<String> expected = new ArrayList<String>();
        for (int t = 0; t < transactions.length(); t++) {
            expected.add(transactions.getJSONObject(t).getString("description"));
        }
        assertEquals(3, expected.size());
        // The history arrives after the screen starts, so the wait compares the descriptions found
        // in the rows, in row order, with the backend's list.
        waitUntil("balance history", () -> expected.equals(shownOf(rows(list), expected)));
        // Portal balance entries must not show in the service history.
        assertTrue(shownOf(rows(list), Arrays.asList("Portal top-up", "Portal fee for December")).isEmpty());
    }

    /** Which of these texts the rows show, in the rows' order. */
    private static List<String> shownOf(List<List<String>> rows, List<String> texts) {
        // Goes row by row, and within a row in the order of texts, so the result follows row
        // order, and a text found in two rows is listed twice. Example: rows [[A, x], [B]] with
        // texts [B, A] give [A, B].
        List<String> shown = new ArrayList<String>();
        for (List<String> row : rows) {
            for (String text : texts) {
                if (row.contains(text)) {
                    shown.add(text);
                }
            }
        }
        return shown;
    }

    // ------------------------------------------------------------------ 6. invite

    @Test
    public void invitationsGoToTypedAndPickedPhonesAndReferralsShowTheirStatus() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        selectTab(screen, R.string.tab_invite);
        List<String> shown = texts(find(screen, InviteView.class));
        // Each of the four referral statuses of the seeded referrals shows on the invite page.
        for (int status : new int[]{R.string.referral_status_active, R.string.referral_status_not_active,
                R.string.referral_status_not_approved, R.string.referral_status_not_registered}) {
            assertTrue(context.getString(status), shown.contains(context.getString(status)));
        }

        // The phone field is a composite view; its inner editText takes the number.
        EditText phone = (EditText) find(screen, InviteView.class).findViewById(R.id.phoneField).findViewById(R.id.editText);
        phone.setText("13612345678");
        screen.findViewById(R.id.inviteButton).performClick();
        waitUntil("invitation", () -> dialogTexts().contains(context.getString(R.string.invite_sms_sent)));
        // The backend records the typed number among this courier's invitations.
        assertTrue(backend.state().profiles().invitedBy(PHONE10).contains("13612345678"));

        // The friend's number picked from the contacts.
        View contacts = find(screen, InviteView.class).findViewById(R.id.chooseFromContactsImageView);
        assertTrue(contacts.isShown());
        contacts.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/phones/77");
        // Registers PickedContact under the contacts authority, so the picked URI resolves to its
        // single row.
        org.robolectric.Robolectric.buildContentProvider(PickedContact.class).create("com.android.contacts");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        // The contact's number arrives with spaces in it; only its digits are compared, whatever
        // formatting the field applies.
        assertEquals("13687654321", phone.getText().toString().replaceAll("[^0-9]", ""));
        // The profile's own phone field does not take the friend's number.
        assertFalse(screen.findViewById(R.id.editBar).isShown());
        screen.findViewById(R.id.inviteButton).performClick();
        waitUntil("second invitation", () -> backend.state().profiles().invitedBy(PHONE10).contains("13687654321"));
    }

    @Test
    public void invitationsToARegisteredOrInvalidPhoneShowTheirMessage() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        selectTab(screen, R.string.tab_invite);
        EditText phone = (EditText) find(screen, InviteView.class).findViewById(R.id.phoneField).findViewById(R.id.editText);
        int before = backend.state().profiles().invitedBy(PHONE10).size();

        // PHONE is the superclass's seeded courier; the test expects the already-registered
        // refusal for it.
        phone.setText(PHONE);
        screen.findViewById(R.id.inviteButton).performClick();
        waitUntil("duplicate", () -> dialogTexts().contains(context.getString(R.string.invite_failed_already_exist)));

        // The test expects this short number to be refused as invalid.
        phone.setText("1361234");
        screen.findViewById(R.id.inviteButton).performClick();
        waitUntil("invalid", () -> dialogTexts().contains(context.getString(R.string.invite_failed_invalid_phone)));
        // Neither refused number was added to the invitations.
        assertEquals(before, backend.state().profiles().invitedBy(PHONE10).size());
    }

    // ------------------------------------------------------------------ 7. recommenders

    @Test
    public void profileRecommendersAreSavedWithTheirTypes() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        ProfileView page = find(screen, ProfileView.class);
        RecommenderView first = page.findViewById(R.id.recommender1View);
        RecommenderView second = page.findViewById(R.id.recommender2View);

        // Only the first recommender is filled, so saving is refused with the message naming
        // recommender 2.
        fillRecommender(first, "Wang Lei", "13911112222", "Former employer");
        screen.findViewById(R.id.done).performClick();
        idle();
        assertTrue(dialogTexts().contains(String.format(java.util.Locale.US,
                context.getString(R.string.profile_invalid_recommender), 2)));

        // With both recommenders filled, the profile saves.
        fillRecommender(second, "Zhang Min", "13933334444", "Teacher");
        screen.findViewById(R.id.done).performClick();
        waitUntil("profile saved", () -> dialogTexts().contains(context.getString(R.string.profile_change_complete)));

        JSONArray saved = profileOf(PHONE10).getJSONArray("recomm");
        assertEquals("Wang Lei", saved.getJSONObject(0).getString("author_name"));
        assertEquals("13911112222", saved.getJSONObject(0).getString("author_phone").replaceAll("[^0-9]", ""));
        // Each chosen type is stored as a code: the test expects 1 for the first choice and 3 for
        // the second.
        assertEquals("1", saved.getJSONObject(0).getString("author_type"));
        assertEquals("Zhang Min", saved.getJSONObject(1).getString("author_name"));
        assertEquals("3", saved.getJSONObject(1).getString("author_type"));
        // The signed-in user's second recommender keeps its type, looked up by name.
        assertEquals("Teacher", currentUser().getRecommender2().getType().getName());
    }

    @Test
    public void recommenderPromptAfterTheSecondCompletedOrderSavesRecommendersOnce() throws Exception {
        // The superclass's courier, whose state the test expects to bring up the recommender
        // prompt when the app starts.
        loginAndUpdate(PHONE, PASSWORD);
        Activity orders = start(launcher());
        String title = context.getString(R.string.recommenders_select_title);
        waitUntil("recommender prompt", () -> dialogTexts().contains(title));
        // The prompt is the latest dialog, and its view tree holds the RecommenderSelectView.
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecommenderSelectView select = find(prompt, RecommenderSelectView.class);

        fillRecommender((RecommenderView) select.findViewById(R.id.recommender1View), "Liu Yang", "13955556666",
                "Courier of the service");
        fillRecommender((RecommenderView) select.findViewById(R.id.recommender2View), "Sun Hao", "13977778888",
                "Former employer");
        select.findViewById(R.id.sendRecommendersButton).performClick();
        waitUntil("recommenders saved", () -> dialogTexts().contains(context.getString(R.string.profile_change_complete)));
        JSONArray saved = profileOf(PHONE).getJSONArray("recomm");
        assertEquals("Liu Yang", saved.getJSONObject(0).getString("author_name"));
        // The first recommender's type here is expected to be stored as 2.
        assertEquals("2", saved.getJSONObject(0).getString("author_type"));
        assertEquals("Sun Hao", saved.getJSONObject(1).getString("author_name"));

        // Asked once only.
        assertFalse(ReccommenderSelectManager.userMustSelectRecommenders(orders, currentUser()));
    }

    // ------------------------------------------------------------------ 8. dispatcher and region

    @Test
    public void callTheDispatcherAndChangeTheRegionFromTheProfile() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);

        screen.findViewById(R.id.callDispatcherButton).performClick();
        waitUntil("call requested", () -> dialogTexts().contains(context.getString(R.string.call_request_sent)));
        // Exactly one call request reaches the backend, carrying courier id 10.
        assertEquals(1, backend.state().callRequests().size());
        assertEquals(10, backend.state().callRequests().get(0).getInt("courier_id"));

        // The region view opens a dialog that lists the regions as radio buttons.
        screen.findViewById(R.id.changeRegionView).performClick();
        waitUntil("regions", () -> dialogTexts().contains("Hangzhou 杭州"));
        clickRadio("Hangzhou 杭州");
        String changed = context.getString(R.string.region_was_changed, "Hangzhou 杭州");
        // The change is announced in a toast naming the new region.
        waitUntil("region changed", () -> changed.equals(ShadowToast.getTextOfLatestToast()));
        // Both the backend's courier record and the app's current region switch to region 2.
        assertEquals(2, backend.state().courier(PHONE10).getInt("region_id"));
        assertEquals(2, Region.getCurrentRegion().getId());
    }

    // ------------------------------------------------------------------ 9. AliPay debt

    @Test
    public void alipayDebtPaymentAnsweredNotPaidLeavesTheDebtToPay() throws Exception {
        ProfileActivity screen = openProfile(PHONE10, PASSWORD10);
        JSONObject profile = profileOf(PHONE10);
        // The debt text is the backend's payment amount put into the app's debt format.
        String debt = context.getString(R.string.alipay_debt_format, profile.getString("alipay_payment_amount"));
        assertTrue(texts(find(screen, ProfileView.class)).contains(debt));

        // Tapping the debt moves the pager to the statistics tab, where the pay button sits.
        screen.findViewById(R.id.aliPayContainer).performClick();
        idle();
        ViewGroup pager = screen.findViewById(R.id.contentContainer);
        assertEquals(context.getString(R.string.tab_stats),
                tabs(screen).get(((android.support.v4.view.ViewPager) pager).getCurrentItem()));
        AliPayPayButton pay = find(find(screen, StatsView.class), AliPayPayButton.class);
        assertTrue(texts(pay).contains(debt));

        pay.findViewById(R.id.payButton).performClick();
        // A real 500 ms pause, then idling the main looper, gives the payment's answer time to
        // arrive and be handled.
        Thread.sleep(500);
        idle();
        // No successful payment id is stored, the pay button and the debt stay, and the backend
        // balance is unchanged.
        assertNull(com.zenberel.delivery.alipay.AliPayManager.getLastSuccessPaymentId(context));
        assertTrue(pay.findViewById(R.id.payButton).isShown());
        assertTrue(texts(pay).contains(debt));
        assertEquals(profile.getDouble("balance"), profileOf(PHONE10).getDouble("balance"), 0.001);
    }

    // ------------------------------------------------------------------ helpers

    /** The texts of each row of a list, headers and footers too. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        // The adapter is checked on every pass, so a list without one gives no rows; getView
        // without a recycled view builds a fresh row each time.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The contacts app's answer for the picked phone: its number column. */
    public static class PickedContact extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI, projection or selection, the cursor holds one row in the number
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[]{"number"});
            cursor.addRow(new Object[]{"136 8765 4321"});
            return cursor;
        }

        /**
         * The remaining operations do nothing: no type, no inserted URI, and nothing deleted or
         * updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The launch intent of the app's own package, which openProfile expects to start the orders
     * screen.
     */
    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Signs in, then taps the profile button of the orders screen the app starts on. */
    private ProfileActivity openProfile(String phone, String password) throws Exception {
        loginAndUpdate(phone, password);
        OrdersActivity orders = start(launcher());
        orders.findViewById(R.id.profileButton).performClick();
        ProfileActivity screen = follow(orders);
        // The profile pages are read only after the user update has ended.
        waitUntil("profile", () -> !currentUser().isUpdateInProgress());
        return screen;
    }

    private static User currentUser() {
        return AuthorizationManager.getInstance().getCurrentUser();
    }

    private JSONObject profileOf(String phone) throws Exception {
        // The profile object inside the backend's courier record for this phone.
        return backend.state().courier(phone).getJSONObject("profile");
    }

    private static void idle() {
        // Runs everything already posted to the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // Idling after setText lets any work posted by the change run before the next step.
        idle();
    }

    private static String text(Activity screen, int field) {
        return ((EditText) screen.findViewById(field)).getText().toString();
    }

    /** The first view of this type under the root, depth first. */
    private static <T> T find(View root, Class<T> type) {
        // type.cast passes null through, so a view that isn't found gives null rather than an
        // exception.
        return type.cast(findView(root, type::isInstance));
    }

    /**
     * Searches the activity's own window from its decor view, so dialogs, which have their own
     * windows, are not searched.
     */
    private static <T> T find(Activity screen, Class<T> type) {
        return find(screen.getWindow().getDecorView(), type);
    }

    /**
     * Tab titles in tab order; String.valueOf turns a tab without text into "null".
     */
    private static List<String> tabs(Activity screen) {
        TabLayout tabs = screen.findViewById(R.id.pageIndicator);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Taps the tab with this title. */
    private static void selectTab(Activity screen, int title) {
        TabLayout tabs = screen.findViewById(R.id.pageIndicator);
        // The tab strip is the TabLayout's first child, whose children are the tab views in tab
        // order, so the title's index picks the view to click.
        int index = tabs(screen).indexOf(screen.getString(title));
        // An unknown title fails the test instead of clicking a wrong tab.
        if (index < 0) {
            fail("No tab " + screen.getString(title));
        }
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    /** The activity bar's refresh button, which has no id. */
    private static View refreshButton(Activity screen) {
        return findButton(screen.findViewById(R.id.activityBar), R.drawable.ic_sync_white_24dp);
    }

    private static View findButton(View root, int drawable) {
        // Views without a drawable are skipped before Robolectric's shadow reports which resource
        // the drawable came from.
        return findView(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
    }

    /**
     * A picture Picasso put in place of the placeholder. Picasso hands decoded pictures over in
     * batches after a short delay, so the clock is moved on while waiting.
     */
    private static boolean isLoadedPicture(ImageView view) {
        // Each check moves the clock on 250 ms; the drawable must be Picasso's and must not come
        // from the face placeholder.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.photo_placeholder_face;
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel gets one opaque color, and the bitmap is compressed as a JPEG at quality 90
        // into memory.
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Notification scheduledWorkNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under this id, or null when none is posted.
        return shadowOf(manager).getNotification(132);
    }

    private static void fillRecommender(RecommenderView view, String name, String phone, String type) {
        ((EditText) view.findViewById(R.id.recommenderNameField)).setText(name);
        ((EditText) view.findViewById(R.id.recommenderPhoneField).findViewById(R.id.editText)).setText(phone);
        // The spinner's rows are rendered one by one, and the first whose texts include the type
        // is selected; an unknown type fails the test.
        Spinner types = view.findViewById(R.id.recommenderTypeSpinner);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (texts(types.getAdapter().getView(i, null, types)).contains(type)) {
                types.setSelection(i);
                idle();
                return;
            }
        }
        fail("No recommender type " + type);
    }

    /** Checks the radio button with this text in the dialog shown last. */
    private static void clickRadio(String text) {
        // Radio buttons are gathered depth first from the latest dialog, and the first one with
        // exactly this text is clicked.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<RadioButton> buttons = new ArrayList<RadioButton>();
        collect(root, RadioButton.class, buttons);
        for (RadioButton button : buttons) {
            if (text.equals(button.getText().toString())) {
                button.performClick();
                idle();
                return;
            }
        }
        fail("No radio button " + text);
    }

    private static <T> void collect(View root, Class<T> type, List<T> into) {
        // The root is added before its children, so the list follows the view tree from the top
        // down.
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, into);
            }
        }
    }
}
