/*
 * Robolectric tests drive the financial-delivery screens of one order against the test backend:
 * the pack-verification list on the branch point, the give flow with its greeting, farewell and
 * signature, the recipient-problem picker and the encrypted document-photo upload. Every test
 * starts from openFinancialOrder, whose argument marks points finished in backend state before
 * login, so which buttons a point row shows depends on it. Screens are driven by clicks and
 * main-looper idling, and each outcome is checked twice: on the views, and in the backend's record
 * of the point read through point(). Rows are found in RecyclerViews by matching their texts, and
 * dialogs by the latest shown one.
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenberel.delivery.model.OrdersList;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.camera.CameraActivity;
import com.zenberel.delivery.ui.orders.HandSignatureActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.detail.QrScannerActivity;
import com.zenberel.delivery.ui.orders.financial.FinancialDeliveryActivity;
import com.zenberel.delivery.ui.orders.financial.IssueSelectActivity;
import com.zenberel.delivery.ui.orders.financial.MessageFragment;
import com.zenberel.delivery.ui.orders.financial.VerifyPacksActivity;
import com.zenberel.utils.SelectImageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.KeyPairGenerator;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;

/**
 * Financial delivery of order 1901 (data.json, courier 13800138009): the packs are checked at the
 * bank branch, then each recipient gets their product, or a problem is reported, and the photo of
 * their document goes up encrypted.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FinancialJobsTest extends BackendTestSupport {

    /**
     * Order id used both for backend state lookups and for finding the order in the active orders
     * list, so it must match the seeded order.
     */
    private static final String ORDER = "1901";
    /**
     * Matched as a substring of a row's texts by pointView, so it has to be the branch point's
     * address exactly as the row shows it.
     */
    private static final String BRANCH = "168 Yincheng Road, Pudong (bank branch)";
    /** Recipients: Zhang Min's pack number is known, Liu Yang's is not, Wang Li's is already checked. */
    private static final String ZHANG = "5902", LIU = "5903", WANG = "5904";
    /**
     * Point id of the branch; passing it to openFinancialOrder marks the branch finished, which is
     * what opens the recipient points in the later tests.
     */
    private static final String BRANCH_ID = "5901";

    /**
     * With no point finished, the branch row offers only pack verification; the list then checks
     * all three pack actions (confirm, decline, type in) in the row and in the backend, and Done
     * opens the branch for the photo check-in.
     */
    @Test
    public void packsAreConfirmedDeclinedAndTypedAndDoneRefreshesTheOrder() throws Exception {
        OrderDetailsActivity details = openFinancialOrder();
        View branch = pointView(details, BRANCH);
        assertTrue(branch.findViewById(R.id.verifyPacksButton).isShown());
        assertFalse(branch.findViewById(R.id.takePhotoButton).isShown());

        branch.findViewById(R.id.verifyPacksButton).performClick();
        final VerifyPacksActivity packs = follow(details);
        // The recipient rows are bound after the list loads, so packRow returns null until then
        // and the wait polls for it.
        waitUntil("recipients", () -> packRow(packs, "Zhang Min") != null);
        assertTrue(texts(packRow(packs, "Zhang Min")).contains("PK-5902"));
        // A dash stands in the row where the recipient's pack number is not known.
        assertTrue(texts(packRow(packs, "Liu Yang")).contains("-"));

        // Zhang Min's pack carries the number the list shows: confirm it
        packRow(packs, "Zhang Min").findViewById(R.id.actionButton).performClick();
        // Confirming accepts the number already shown in the row, so nothing is typed.
        clickInDialog(string(R.string.confirm_pack_number));
        waitUntil("pack confirmed", () -> isVerified(packs, "Zhang Min"));
        assertTrue(point(ZHANG).getBoolean("is_pack_id_verified"));

        // ... then it is not in the bag after all
        packRow(packs, "Zhang Min").findViewById(R.id.actionButton).performClick();
        // The same action button reopens the dialog; "no pack" must clear the verified mark and
        // set pack_declined on the backend point.
        clickInDialog(string(R.string.no_pack));
        waitUntil("pack declined", () -> !isVerified(packs, "Zhang Min"));
        assertTrue(point(ZHANG).getBoolean("pack_declined"));

        // Liu Yang's pack number is typed from its label
        packRow(packs, "Liu Yang").findViewById(R.id.actionButton).performClick();
        clickInDialog(string(R.string.enter_pack_number));
        // The dialog's own EditText is reached through the latest dialog's decor view, since it is
        // not part of the activity's layout.
        dialogView(EditText.class, R.id.packIdEditText).setText("PK-5903");
        clickInDialog(string(R.string.ok));
        waitUntil("typed pack confirmed", () -> isVerified(packs, "Liu Yang"));
        // After a typed confirmation the row replaces its dash with the typed number.
        assertTrue(texts(packRow(packs, "Liu Yang")).contains("PK-5903"));
        assertEquals("PK-5903", point(LIU).getString("pack_id"));

        // Every pack is checked: Done refreshes the active orders, and the branch can be checked in
        doneButton(packs).performClick();
        assertTrue(packs.isFinishing());
        waitUntil("branch point open", () -> pointView(details, BRANCH).findViewById(R.id.takePhotoButton).isShown());
        assertFalse(pointView(details, BRANCH).findViewById(R.id.verifyPacksButton).isShown());
        // Once every pack is handled, the backend drops the branch's verification requirement,
        // which is what switches the row's buttons.
        assertFalse(point(BRANCH_ID).getBoolean("is_pack_id_verification_required"));
    }

    /**
     * The ZBar view is shadowed, so no camera runs: the scanner activity is fed a hand-built
     * Result and its result is returned to the pack list by hand.
     */
    @Test
    @Config(shadows = ShadowZBarScannerView.class, instrumentedPackages = "me.dm7.barcodescanner.zbar")
    public void aScannedPackLabelIsConfirmed() throws Exception {
        OrderDetailsActivity details = openFinancialOrder();
        pointView(details, BRANCH).findViewById(R.id.verifyPacksButton).performClick();
        final VerifyPacksActivity packs = follow(details);
        waitUntil("recipients", () -> packRow(packs, "Zhang Min") != null);

        packRow(packs, "Zhang Min").findViewById(R.id.actionButton).performClick();
        clickInDialog(string(R.string.enter_pack_number));
        // Tapping the enter-number dialog's title view is what starts the QR scanner.
        dialogView(View.class, R.id.titleTextView).performClick();
        QrScannerActivity scanner = follow(packs);
        Result scan = new Result();
        scan.setContents("PK-5902");
        // handleResult is called directly with the label text, in place of a decoded camera frame.
        scanner.handleResult(scan);
        assertTrue(scanner.isFinishing());
        // Returning the scanner's result to the pack list puts the scanned text into the
        // still-open dialog, which the next assertion reads.
        returnResult(packs, scanner);

        // The scanned number comes back typed in; OK confirms it
        assertEquals("PK-5902", dialogView(EditText.class, R.id.packIdEditText).getText().toString());
        clickInDialog(string(R.string.ok));
        waitUntil("scanned pack confirmed", () -> isVerified(packs, "Zhang Min"));
        assertTrue(point(ZHANG).getBoolean("is_pack_id_verified"));
    }

    /**
     * Typing the pack number of the third recipient, whose pack is already checked, for the first
     * one is refused with the generic error, and neither the row nor the backend changes.
     */
    @Test
    public void aPackNumberOfAnotherPackIsRefusedAndTheListStays() throws Exception {
        OrderDetailsActivity details = openFinancialOrder();
        pointView(details, BRANCH).findViewById(R.id.verifyPacksButton).performClick();
        final VerifyPacksActivity packs = follow(details);
        waitUntil("recipients", () -> packRow(packs, "Zhang Min") != null);

        packRow(packs, "Zhang Min").findViewById(R.id.actionButton).performClick();
        clickInDialog(string(R.string.enter_pack_number));
        dialogView(EditText.class, R.id.packIdEditText).setText("PK-5904");
        clickInDialog(string(R.string.ok));
        // The refusal comes back from the server asynchronously, so the error dialog is polled
        // for.
        waitUntil("refusal", () -> dialogTexts().contains(string(R.string.error_unknown)));
        assertFalse(isVerified(packs, "Zhang Min"));
        assertTrue(texts(packRow(packs, "Zhang Min")).contains("PK-5902"));
        assertFalse(point(ZHANG).getBoolean("is_pack_id_verified"));
    }

    /**
     * With the branch and the two other recipients finished, giving to WANG walks greeting,
     * farewell and signature; signing finishes the point and, with every point done, the backend
     * marks the order completed.
     */
    @Test
    public void giveShowsTheProductGreetingThenFarewellAndTheSignatureFinishesTheRecipient() throws Exception {
        OrderDetailsActivity details = openFinancialOrder(BRANCH_ID, ZHANG, LIU);
        tap(pointView(details, "9 Pudian Road, Pudong").findViewById(R.id.giveButton));
        // The product screen is started only after the product is fetched, so the started intent
        // is peeked for before follow consumes it.
        waitUntil("product", () -> shadowOf(details).peekNextStartedActivity() != null);
        FinancialDeliveryActivity give = follow(details);

        // Expected texts are read from the backend's product record for this recipient, not
        // written into the test.
        JSONObject product = backend.state().financial().product(ORDER, WANG);
        List<String> greeting = texts(page(give, MessageFragment.FRAGMENT_ARG_TYPE_GREETING));
        assertTrue(greeting.contains(product.getString("title")));
        assertTrue(greeting.contains(product.getString("greeting_text")));
        assertTrue(greeting.contains("Wang Li"));
        assertTrue(texts(give.findViewById(R.id.activityBar)).contains(product.getString("title")));

        page(give, MessageFragment.FRAGMENT_ARG_TYPE_GREETING).findViewById(R.id.nextButton).performClick();
        // The page switch is a fragment transaction, which only runs when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        View farewell = page(give, MessageFragment.FRAGMENT_ARG_TYPE_FAREWELL);
        assertTrue(farewell.isShown());
        assertTrue(texts(farewell).contains(product.getString("farewell_text")));

        farewell.findViewById(R.id.nextButton).performClick();
        // The farewell starts the signature screen for a result with REQUEST_LAST_ADDRESS_FINISH;
        // start() then launches that intent by hand, since Robolectric does not.
        ShadowActivity.IntentForResult started = shadowOf(give).getNextStartedActivityForResult();
        assertEquals(OrderDetailsActivity.REQUEST_LAST_ADDRESS_FINISH, started.requestCode);
        HandSignatureActivity signature = start(started.intent);
        // Signing and waiting for the sent dialog reuse the static helpers of
        // PointActionsJobsTest.
        PointActionsJobsTest.signAndSend(signature);
        PointActionsJobsTest.waitForDialog(string(R.string.signature_sent));
        clickInDialog(string(R.string.ok));
        // Delivering the signature's result to the give screen is what makes it finish.
        returnResult(give, signature);
        assertTrue(give.isFinishing());
        assertTrue(point(WANG).getBoolean("finished"));
        assertNotNull(backend.state().pointActions().picture(ORDER, WANG));
        assertEquals("completed", backend.state().orderState(ORDER));
    }

    /**
     * Only the branch is finished, so ZHANG's pack is still unchecked; the give request is refused
     * with the generic error and no screen starts.
     */
    @Test
    public void giveIsRefusedWhileTheRecipientsPackIsUnchecked() throws Exception {
        OrderDetailsActivity details = openFinancialOrder(BRANCH_ID);
        tap(pointView(details, "12 Dongfang Road, Pudong").findViewById(R.id.giveButton));
        waitUntil("refusal", () -> dialogTexts().contains(string(R.string.error_unknown)));
        // A null next-started activity proves the details screen never opened the product screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * For WANG, whose pack is checked, a problem carrying a new date is sent with its issue id and
     * a future delivery time, and the details screen then goes on to the camera.
     */
    @Test
    public void aRecipientProblemWithANewDateIsSentAndThePhotoCheckinFollows() throws Exception {
        OrderDetailsActivity details = openFinancialOrder(BRANCH_ID);
        tapTakePhoto(pointView(details, "9 Pudian Road, Pudong"));
        IssueSelectActivity issues = follow(details);

        clickIssue(issues, "Recipient asks for another day");
        clickInDialog(string(R.string.ok));   // the date picker, on tomorrow
        // The send is asynchronous, so the success dialog is polled for, and the generic error
        // dialog must not be among the shown texts.
        waitUntil("problem sent", () -> dialogTexts().contains(string(R.string.recipient_issue_success)));
        assertFalse(dialogTexts().contains(string(R.string.error)));
        clickInDialog(string(R.string.ok));
        assertTrue(issues.isFinishing());
        // RESULT_OK is what the details screen acts on when the issue screen returns.
        assertEquals(Activity.RESULT_OK, shadowOf(issues).getResultCode());

        JSONObject point = point(WANG);
        // The backend stores the chosen issue's id as the string "1" for this title.
        assertEquals("1", point.getString("recipient_issue_id"));
        assertTrue(OffsetDateTime.parse(point.getString("recipient_issue_delivery_datetime")).isAfter(OffsetDateTime.now()));

        // External storage is reported mounted before the result is returned, and the next
        // started-for-result intent must then name CameraActivity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        returnResult(details, issues);
        Intent camera = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
    }

    /**
     * A problem for ZHANG, whose pack is unchecked, is refused with recipient_issue_failed; after
     * the OK the issue screen stays open and the point gets no issue id.
     */
    @Test
    public void aRecipientProblemIsRefusedWhileThePackIsUncheckedAndTheScreenStays() throws Exception {
        OrderDetailsActivity details = openFinancialOrder(BRANCH_ID);
        tapTakePhoto(pointView(details, "12 Dongfang Road, Pudong"));
        IssueSelectActivity issues = follow(details);

        clickIssue(issues, "Recipient refused the card");
        waitUntil("refusal", () -> dialogTexts().contains(string(R.string.recipient_issue_failed)));
        clickInDialog(string(R.string.ok));
        assertFalse(issues.isFinishing());
        assertFalse(point(ZHANG).has("recipient_issue_id"));
    }

    /**
     * The photo is encrypted with the key the backend hands out; the kept bytes must decode as a
     * 1920 by 1080 bitmap, so what the backend stores is the decrypted image.
     */
    @Test
    public void theRecipientsDocumentPhotoIsUploadedEncryptedAndTheBackendKeepsIt() throws Exception {
        OrderDetailsActivity details = openFinancialOrder();
        String publicKey = Server.sendRequest(Consts.Methods.GET_RSA_PUBLIC_KEY, true)
                .getJsonObject().getString("public_key");

        CameraActivity camera = takeDocumentPhoto(details, publicKey);
        waitUntil("upload", () -> camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        byte[] kept = backend.state().financial().document(WANG, "passport");
        assertNotNull(kept);
        Bitmap photo = BitmapFactory.decodeByteArray(kept, 0, kept.length);
        assertEquals(1920, photo.getWidth());
        assertEquals(1080, photo.getHeight());
    }

    @Test
    public void aDocumentEncryptedForAnotherKeyIsRefusedAndTheCameraStays() throws Exception {
        OrderDetailsActivity details = openFinancialOrder();
        // A fresh 2048-bit RSA pair whose private half the backend never sees; the public half is
        // sent as Base64 of its X.509 encoding, the same shape as the key field read from the
        // backend.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

        CameraActivity camera = takeDocumentPhoto(details, otherKey);
        // The backend cannot decrypt the upload, the camera shows photo_cannot_use_camera, stays
        // open and no document is stored.
        waitUntil("refusal", () -> dialogTexts().contains(string(R.string.photo_cannot_use_camera)));
        assertFalse(camera.isFinishing());
        assertNull(backend.state().financial().document(WANG, "passport"));
    }

    // ---------------------------------------------------------------- helpers

    private static String string(int id) {
        // Resolves ids against the Robolectric application, so expected texts match whatever the
        // dialogs show.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private JSONObject point(String pointId) throws Exception {
        // Reads the backend's current record of the point, so assertions see what the server
        // applied and not the app's cached copy.
        return backend.state().financial().point(ORDER, pointId);
    }

    /**
     * Signs in as the financial courier and opens order 1901 as the orders list does, with these
     * points finished before (the CH locale opens the recipients once the branch is finished).
     */
    private OrderDetailsActivity openFinancialOrder(String... finished) throws Exception {
        // Points are changed before login so the first active-orders fetch already sees them
        // finished.
        for (String pointId : finished) {
            backend.state().changePoint(ORDER, pointId, "finished", true);
        }
        User user = loginAndUpdate("13800138009", "fin-courier-9");
        final OrdersList active = user.getCache().getActiveOrders();
        // update() is asynchronous; the wait needs both the order present and no update in
        // progress, so the Order passed on is from a completed fetch.
        active.update();
        waitUntil("active orders", () -> active.getOrder(ORDER) != null && !active.isUpdateInProgress());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class);
        // The Order goes in under the "order" extra, the way the orders list opens the details
        // screen.
        intent.putExtra("order", active.getOrder(ORDER));
        return start(intent);
    }

    /** The details row of the point at this address, scrolled into view. */
    private static View pointView(OrderDetailsActivity details, String address) {
        // Rows are recycled, so each position is scrolled to and the looper idled before its
        // holder is bound and can be read.
        RecyclerView list = (RecyclerView) details.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Only point rows carry the verify-packs button, so other row types are skipped even
            // when their text contains the address.
            if (holder != null && holder.itemView.findViewById(R.id.verifyPacksButton) != null
                    && texts(holder.itemView).toString().contains(address)) {
                return holder.itemView;
            }
        }
        // fail throws; the return only satisfies the compiler.
        fail("No point at " + address);
        return null;
    }

    /** The photo button, going on through the location warning the courier is shown without a fix. */
    private static void tapTakePhoto(View point) {
        // The tap can raise a location warning before the photo flow goes on, so the looper is
        // idled and the dialog texts read.
        tap(point.findViewById(R.id.takePhotoButton));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = dialogTexts();
        // Either warning may come up depending on the location state; when neither is shown,
        // nothing is clicked.
        if (shown.contains(string(R.string.continue_))) {
            clickInDialog(string(R.string.continue_));
        } else if (shown.contains(string(R.string.too_far_force_send))) {
            clickInDialog(string(R.string.too_far_force_send));
        }
    }

    /** Taps a button the courier sees. */
    private static void tap(View button) {
        // performClick works on hidden views too, so the visibility assertion is what keeps the
        // test to what the courier can tap.
        assertTrue(button.isShown());
        button.performClick();
    }

    private static View packRow(VerifyPacksActivity packs, String person) {
        RecyclerView list = (RecyclerView) packs.findViewById(R.id.recyclerView);
        // Only attached children are searched, so a row not yet bound gives null, which the
        // callers' waits rely on.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(person)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean isVerified(VerifyPacksActivity packs, String person) {
        // The verified state is read from the check image's visibility; a missing row throws here.
        return packRow(packs, person).findViewById(R.id.packVerifiedImageView).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T dialogView(Class<T> type, int id) {
        // Always looks in the most recent dialog; the cast is unchecked, so a wrong type only
        // fails where the view is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (T) dialog.getWindow().getDecorView().findViewById(id);
    }

    /** The activity bar's done button (the check mark). */
    private static View doneButton(Activity activity) {
        // The bar's image buttons carry no ids, so the done button is told apart by its drawable's
        // resource, ic_check, and by being shown.
        ActivityBar bar = (ActivityBar) activity.findViewById(R.id.activityBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton && child.isShown()
                    && shadowOf(((ImageButton) child).getDrawable()).getCreatedFromResId() == R.drawable.ic_check) {
                return child;
            }
        }
        fail("No done button");
        return null;
    }

    private static View page(FinancialDeliveryActivity give, int type) {
        // Each page is a fragment whose "type" argument holds one of the MessageFragment type
        // constants; every fragment listed must have arguments.
        for (Fragment fragment : give.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("type") == type) {
                return fragment.getView();
            }
        }
        fail("No page " + type);
        return null;
    }

    private static void clickIssue(IssueSelectActivity issues, String title) throws Exception {
        RecyclerView list = (RecyclerView) issues.findViewById(R.id.recyclerView);
        // The issues load asynchronously, so the list is waited on before its children are
        // scanned.
        waitUntil("issues", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No issue " + title);
    }

    /** Wang Li's passport photo, taken in the camera SelectImageUtils opens for an upload. */
    private CameraActivity takeDocumentPhoto(OrderDetailsActivity details, String publicKey) throws Exception {
        // The camera is opened the way an upload does it, for WANG's passport with the given
        // public key.
        SelectImageUtils.takePhotoForUpload(details, WANG, "passport", publicKey, "Passport photo page", null);
        final CameraActivity camera = follow(details);
        camera.findViewById(R.id.take_picture).performClick();
        // The decision controls appear only once the capture is done; accepting then starts the
        // upload the callers wait on.
        waitUntil("photo", () -> camera.findViewById(R.id.decisionControls).isShown());
        camera.findViewById(R.id.photoAccept).performClick();
        return camera;
    }
}
