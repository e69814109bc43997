/*
 * Robolectric tests of the courier's inbox and outbox, messages to the dispatcher, problem
 * reports, announcements, help screens, the beginner slideshow and the timed quiz, run against the
 * test backend. A test logs in a seeded courier where it needs one, starts the launcher activity
 * and moves through screens by clicks, idling the main looper after each so dialogs and started
 * activities become visible. Results are checked on the views and in backend.state(), which
 * records messages, reports, confirmations and quiz progress. Shared helpers simulate a gallery
 * pick, choose a topic on the topics screen, read list rows without drawing the load-more row, and
 * answer quiz questions by their text.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.help.AboutActivity;
import com.zenberel.delivery.ui.help.HelpActivity;
import com.zenberel.delivery.ui.messages.MessagesActivity;
import com.zenberel.delivery.ui.messages.NewMessageActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.tests.AnswerView;
import com.zenberel.delivery.ui.tests.TestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Messages, problem reports, announcements, help and the courier quiz. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagesHelpJobsTest extends BackendTestSupport {

    /** Seeded in stubs/backend/data.json, region 3 (Suzhou). */
    private static final String ANNOUNCED_PHONE = "13711137011", ANNOUNCED_PASSWORD = "sz-courier-11";
    /**
     * The courier whose timed order stays denied until the quiz is passed.
     */
    private static final String QUIZ_PHONE = "13711137012", QUIZ_PASSWORD = "sz-courier-12";
    /**
     * The courier whose profile update starts the beginner slideshow.
     */
    private static final String BEGINNER_PHONE = "13711137013", BEGINNER_PASSWORD = "sz-courier-13";

    /**
     * Application context for resources and the package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Activity launch() throws ClassNotFoundException {
        // Starts the app the way the home screen does, from the package's launch intent.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private static void idle() {
        // Runs queued main-looper work, so a click's dialogs and started activities can be checked
        // right after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View mailButton(Activity activity) {
        // The unread count is drawn in the parent of the messages button, so the parent is what
        // gets clicked and read.
        return (View) activity.findViewById(R.id.messagesButton).getParent();
    }

    /** The gallery app answers the pick with an image of its own. */
    private static void pickPhotoFromGallery(Activity screen) throws Exception {
        // The screen must already have started the pick; this consumes that intent and checks it
        // is a content pick.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // An 8 by 8 PNG is built in memory with the JVM's image classes to serve as the picked
        // photo.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        Uri photo = Uri.parse("content://media/external/images/media/11");
        // The content resolver shadow serves the PNG bytes when the screen opens this URI.
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The pick answers with the URI as data and RESULT_OK; the photo container being shown
        // confirms the screen accepted the attachment.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        assertTrue(screen.findViewById(R.id.photoContainer).isShown());
    }

    /** Chooses a topic on the topics screen the message screen opens. */
    private void chooseTopic(Activity message, String topic) throws Exception {
        tap(message, R.id.themeTextView);
        final Activity topics = follow(message);
        final ListView list = (ListView) topics.findViewById(R.id.listView).findViewById(android.R.id.list);
        // The topics load asynchronously, so the list is polled until the topic's row is there.
        waitUntil("topics", () -> rowTexts(list).contains(topic));
        clickRow(list, topic);
        assertTrue(topics.isFinishing());
        // Returning the topics screen's result is what writes the chosen topic into the message
        // screen's field.
        returnResult(message, topics);
        assertEquals(topic, ((TextView) message.findViewById(R.id.themeTextView)).getText().toString());
    }

    /** The texts of a list's item rows (not its headers or load-more row, whose drawing loads a page). */
    private static List<String> rowTexts(ListView list) {
        List<String> all = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows with a negative view type are skipped, which is how the headers and the
            // load-more row are left out.
            if (list.getAdapter().getItemViewType(i) >= 0) {
                // A null convert view builds a fresh view each time, so rows are read without
                // touching the list's own children.
                all.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
        }
        return all;
    }

    // ------------------------------------------------------------------ 1. inbox and outbox

    @Test
    public void mailButtonOpensInboxAndOutboxThatPageAndAMessageOpenedIsMarkedRead() throws Exception {
        // Ten dispatcher messages push the older seeded message beyond the first page.
        for (int i = 1; i <= 10; i++) {
            backend.state().dispatcherWrites(PHONE, "Route note " + i);
        }
        final User user = loginAndUpdate(PHONE, PASSWORD);
        Activity orders = launch();
        // The launch loads the inbox in the background; waiting for its cache keeps the new
        // message out of the first page.
        waitUntil("inbox", () -> user.getCache().getInboxMessages().hasCache());
        Thread.sleep(1100); // the next message is dated a second later
        // The new message's id is kept to compare with the read mark the backend stores later.
        int id = backend.state().dispatcherWrites(PHONE, "Please come to the depot at 6 pm");

        assertTrue(mailButton(orders).performClick());
        Activity messages = follow(orders);
        assertTrue(messages instanceof MessagesActivity);
        View inbox = messages.findViewById(R.id.inboxListView);
        final ListView inboxList = (ListView) inbox.findViewById(android.R.id.list);
        waitUntil("first page", () -> rowTexts(inboxList).contains("Route note 10"));
        // The first page was fetched before this message existed, so it must not be listed yet.
        assertFalse(rowTexts(inboxList).contains("Please come to the depot at 6 pm"));

        // Pulling the inbox down brings the new message, unread: the bar counts it.
        pullToRefresh(inbox.findViewById(R.id.list));
        waitUntil("new message", () -> rowTexts(inboxList).contains("Please come to the depot at 6 pm"));
        // The bar's first text is the unread count, here the one new message.
        assertEquals("1", texts(mailButton(orders)).get(0));

        // Scrolling to the end draws the load-more row, which loads the older page.
        assertFalse(rowTexts(inboxList).contains("Welcome aboard! Your documents are approved."));
        // Drawing the last adapter position, the load-more row, is what starts the load of the
        // older page.
        inboxList.getAdapter().getView(inboxList.getAdapter().getCount() - 1, null, inboxList);
        waitUntil("second page", () -> rowTexts(inboxList).contains("Welcome aboard! Your documents are approved."));

        final ListView outboxList = (ListView) messages.findViewById(R.id.outboxListView).findViewById(android.R.id.list);
        waitUntil("outbox", () -> rowTexts(outboxList).contains("When is the next payout?"));

        clickRow(inboxList, "Please come to the depot at 6 pm");
        Activity details = follow(messages);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Please come to the depot at 6 pm"));
        // Opening the message sends a read mark; the backend's last_read_message_id must equal the
        // new message's id.
        waitUntil("read mark", () -> backend.state().courier(PHONE).optInt("last_read_message_id") == id);

        Activity ordersAgain = launch();
        // A fresh orders screen no longer shows the count once the message is read.
        assertFalse(texts(mailButton(ordersAgain)).contains("1"));
    }

    // ------------------------------------------------------------------ 2. write to the dispatcher

    @Test
    public void messageWithATopicAndAGalleryPhotoIsSentAndShownInTheOutbox() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        Activity orders = launch();
        mailButton(orders).performClick();
        Activity messages = follow(orders);
        tap(messages, R.id.newMessageButton);
        Activity message = follow(messages);
        assertTrue(message instanceof NewMessageActivity);

        type(message, R.id.messageField, "My bike has a flat tyre, can I take tomorrow's orders later?");
        tap(message, R.id.sendButton);
        // Sending without a topic is refused before anything goes out; the dialog texts are the
        // failure message if it is not.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(context.getString(R.string.error_pick_topic)));
        // The outbox already holds one seeded message, so a count of one proves nothing was sent.
        assertEquals(1, backend.state().messagesOf(PHONE, false).size());
        ShadowDialog.getLatestDialog().dismiss();

        chooseTopic(message, "Other question");
        tap(message, R.id.attachPhotoButton);
        pickPhotoFromGallery(message);
        tap(message, R.id.sendButton);
        waitUntil("sent", message::isFinishing);

        List<JSONObject> outbox = backend.state().messagesOf(PHONE, false);
        assertEquals(2, outbox.size());
        // The new message is appended after the seeded one, as the second entry.
        JSONObject sent = outbox.get(1);
        assertEquals("My bike has a flat tyre, can I take tomorrow's orders later?", sent.getString("message"));
        // The backend records the "Other question" topic as id 4 and the picked photo as one
        // attachment.
        assertEquals(4, sent.getInt("message_topic_id"));
        assertEquals(1, sent.getInt("attachments"));

        returnResult(messages, message);
        final ListView outboxList = (ListView) messages.findViewById(R.id.outboxListView).findViewById(android.R.id.list);
        // Returning from the send switches the pager to page 1, the outbox.
        assertEquals(1, ((android.support.v4.view.ViewPager) messages.findViewById(R.id.contentContainer)).getCurrentItem());
        waitUntil("outbox", () -> rowTexts(outboxList).contains("My bike has a flat tyre, can I take tomorrow's orders later?"));
        // The sent dialog appears only after a delay, so the looper is run one second ahead before
        // looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialogTexts().contains(context.getString(R.string.message_sent)));
    }

    /**
     * Dispatcher hours starting an hour from now in UTC+8 make the present moment off hours, so
     * the send is refused with the hours and nothing reaches the backend.
     */
    @Test
    public void messageOffHoursShowsTheDispatchersHours() throws Exception {
        // Hours that start an hour from now, in the courier's region (UTC+8).
        LocalTime now = LocalTime.now(ZoneOffset.ofHours(8));
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        backend.state().setDispatcherHours(now.plusHours(1).format(hhmm), now.plusHours(2).format(hhmm));
        loginAndUpdate(PHONE, PASSWORD);
        Activity orders = launch();
        mailButton(orders).performClick();
        Activity messages = follow(orders);
        tap(messages, R.id.newMessageButton);
        Activity message = follow(messages);
        chooseTopic(message, "Payments and balance");
        type(message, R.id.messageField, "When is the next payout?");
        tap(message, R.id.sendButton);

        // The dialog texts are joined with spaces so the sentence is matched across the dialog's
        // views, up to the start of the hours.
        waitUntil("refusal", () -> String.join(" ", dialogTexts()).contains("The dispatcher answers messages from "
                + now.plusHours(1).format(hhmm)));
        assertFalse(message.isFinishing());
        // Still only the seeded outbox message.
        assertEquals(1, backend.state().messagesOf(PHONE, false).size());
    }

    // ------------------------------------------------------------------ 3. report a problem

    private Activity openReport(Activity orders) throws Exception {
        // Reports are reached through the help button's topics list, then the report-a-problem
        // row.
        tap(orders, R.id.aboutButton);
        Activity topics = follow(orders);
        clickRow((ListView) topics.findViewById(R.id.listView), context.getString(R.string.help_report_problem));
        Activity report = follow(topics);
        // The description text is what tells the report screen apart from the message screen.
        assertTrue(report.findViewById(R.id.reportDescriptionTextView).isShown());
        chooseTopic(report, "The app crashes or freezes");
        return report;
    }

    @Test
    public void problemReportCarriesTheLogAndScreenshotAndRefusesShortTextsAndASecondReportSoon() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        Activity orders = launch();
        Activity report = openReport(orders);

        // The typed text is one character short of the locale's minimum: with a minimum of 10 it
        // is 9 characters; the 20-character source caps the minimum this works for at 21.
        int min = LocaleFactory.getInstance().getMinAppReportLength();
        type(report, R.id.messageField, "xxxxxxxxxxxxxxxxxxxx".substring(0, min - 1));
        tap(report, R.id.sendButton);
        assertTrue(dialogTexts().contains(context.getString(R.string.error_message_too_short)));
        // An empty report list proves the short text never reached the backend.
        assertTrue(backend.state().reports().isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        tap(report, R.id.attachPhotoButton);
        pickPhotoFromGallery(report);
        type(report, R.id.messageField, "The map freezes when I open order details");
        tap(report, R.id.sendButton);
        // The report screen finishes once the send succeeds, and the sent dialog needs another
        // idle to show.
        waitUntil("report", report::isFinishing);
        idle();
        assertTrue(dialogTexts().contains(context.getString(R.string.report_sent)));
        List<JSONObject> reports = backend.state().reports();
        assertEquals(1, reports.size());
        assertEquals("The map freezes when I open order details", reports.get(0).getString("description"));
        // The report carries the chosen topic as id "1", courier id 1, a non-empty log and a
        // screenshot of more than zero bytes.
        assertEquals("1", reports.get(0).getString("report_topic_id"));
        assertEquals(1, reports.get(0).getInt("courier_id"));
        assertFalse(reports.get(0).getString("log").isEmpty());
        assertTrue(reports.get(0).getInt("screenshot_bytes") > 0);
        ShadowDialog.getLatestDialog().dismiss();

        // A second report soon after the first is refused with report_too_often, and the backend
        // still holds only one.
        Activity second = openReport(orders);
        type(second, R.id.messageField, "And the photo button does nothing");
        tap(second, R.id.sendButton);
        assertTrue(dialogTexts().contains(context.getString(R.string.report_too_often)));
        assertEquals(1, backend.state().reports().size());
    }

    // ------------------------------------------------------------------ 4. announcements

    @Test
    public void unconfirmedAnnouncementOpensAndOnceConfirmedDoesNotShowAgain() throws Exception {
        // This courier has an announcement not yet confirmed, which the orders screen opens by
        // itself.
        loginAndUpdate(ANNOUNCED_PHONE, ANNOUNCED_PASSWORD);
        final Activity orders = launch();
        // The announcement starts only once the orders screen has loaded, so the started intent is
        // polled for.
        waitUntil("announcement", () -> shadowOf(orders).peekNextStartedActivity() != null);
        Activity announcement = follow(orders);
        // The page content is checked through the last data the WebView was given.
        assertTrue(shadowOf((android.webkit.WebView) announcement.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("Suzhou old town"));

        View confirm = announcement.findViewById(R.id.confirmButton);
        // Until the agree box is ticked, confirm stays disabled and back does not close the
        // screen.
        assertFalse(confirm.isEnabled());
        announcement.onBackPressed();
        assertFalse(announcement.isFinishing());
        tap(announcement, R.id.agreeCheckbox);
        assertTrue(confirm.isEnabled());
        tap(announcement, R.id.confirmButton);
        assertTrue(announcement.isFinishing());
        // The confirmation reaches the backend for announcement "1" asynchronously.
        waitUntil("confirmation", () -> backend.state().announcementConfirmed("1", ANNOUNCED_PHONE));

        launch();
        idle();
        assertNull(shadowOf(orders).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ 5. help, beginner slideshow, about

    @Test
    public void helpButtonOpensTopicsWhoseSlideshowsAndAboutShow() throws Exception {
        Activity orders = launch();
        tap(orders, R.id.aboutButton);
        Activity topics = follow(orders);
        ListView list = (ListView) topics.findViewById(R.id.listView);
        clickRow(list, context.getString(R.string.help_topic_orders));
        Activity help = follow(topics);
        assertTrue(help instanceof HelpActivity);
        assertEquals(context.getString(R.string.help_topic_orders), ((TextView) help.findViewById(R.id.titleView)).getText().toString());
        assertTrue(texts(help.findViewById(R.id.contentContainer)).contains("Order tabs"));
        tap(help, R.id.doneTextView);
        assertTrue(help.isFinishing());
        // Opening an ordinary topic must not set the tutorial-shown flag.
        assertFalse(HelpActivity.isTutorialSlideshowShown());

        clickRow(list, context.getString(R.string.about_title));
        Activity about = follow(topics);
        assertTrue(about instanceof AboutActivity);
        // The about title is the app name, " v" and the installed package's versionName.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertEquals(context.getString(R.string.app_name) + " v" + version,
                ((TextView) about.findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void beginnerSlideshowShowsOnceAfterThePhoneInterviewAndDoneRecordsIt() throws Exception {
        // The orders screen is up before login, so the slideshow is started by the profile update
        // that login triggers.
        final Activity orders = launch();
        final User user = loginAndUpdate(BEGINNER_PHONE, BEGINNER_PASSWORD);
        waitUntil("slideshow", () -> shadowOf(orders).peekNextStartedActivity() != null);
        Activity help = follow(orders);
        assertEquals(context.getString(R.string.help_topic_beginner), ((TextView) help.findViewById(R.id.titleView)).getText().toString());
        // Once the profile update is done, no second slideshow may have been started.
        waitUntil("profile update", () -> !user.isUpdateInProgress());
        assertNull("a second slideshow", shadowOf(help).getNextStartedActivity());

        tap(help, R.id.doneTextView);
        waitUntil("slideshow closed", help::isFinishing);
        // Done sets the tutorial-shown flag and records WATCHED_SLIDESHOW, by its code in the
        // backend profile and as the enum in the local User, each polled for since both are sent
        // asynchronously.
        assertTrue(HelpActivity.isTutorialSlideshowShown());
        waitUntil("event recorded", () -> backend.state().courier(BEGINNER_PHONE).getJSONObject("profile")
                .getInt("last_notable_event") == User.LastNotableEvent.WATCHED_SLIDESHOW.getCode());
        waitUntil("profile", () -> user.getLastNotableEvent() == User.LastNotableEvent.WATCHED_SLIDESHOW);
    }

    // ------------------------------------------------------------------ 6. the quiz

    /** The timed order 1109 is denied until the quiz is passed; its deny reason links to the quiz. */
    private TestActivity openQuizFromDeniedOrder() throws Exception {
        final User user = loginAndUpdate(QUIZ_PHONE, QUIZ_PASSWORD);
        launch();
        // The available orders load in the background; order 1109 must be there and denied before
        // the details screen opens.
        waitUntil("orders", () -> user.getCache().getAvailableOrders().getOrder("1109") != null);
        Order order = user.getCache().getAvailableOrders().getOrder("1109");
        assertTrue(order.isDenied());
        Activity details = start(new Intent(context, OrderDetailsActivity.class).putExtra("order", order));
        // Accepting a denied order shows the deny reason in a dialog, whose link starts the quiz.
        tap(details, R.id.acceptButton);
        clickQuizLink();
        final TestActivity quiz = follow(details);
        // The quiz has loaded once its progress container is gone.
        waitUntil("quiz", () -> quiz.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE);
        return quiz;
    }

    private static void clickQuizLink() {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The link is the first text view in the latest dialog whose text holds a clickable span.
        TextView link = findLinkText(decor);
        Spanned text = (Spanned) link.getText();
        // The first span's onClick is called directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        idle();
    }

    private static TextView findLinkText(View view) {
        return (TextView) findView(view, v -> v instanceof TextView && ((TextView) v).getText() instanceof Spanned
                && ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), ClickableSpan.class).length > 0);
    }

    private static void answer(TestActivity quiz, String answer) {
        // The current question is the first child of the test container, and its answer views are
        // matched by answer text.
        ViewGroup question = (ViewGroup) ((ViewGroup) quiz.findViewById(R.id.testContainer)).getChildAt(0);
        for (int i = 0; i < question.getChildCount(); i++) {
            View child = question.getChildAt(i);
            if (child instanceof AnswerView && ((AnswerView) child).getAnswer().getAnswer().equals(answer)) {
                // The answer is selected by clicking its text view, not the answer view itself.
                child.findViewById(R.id.answerTextView).performClick();
                return;
            }
        }
        // No matching answer fails the test.
        throw new AssertionError("No answer " + answer);
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The courier's progress in the timed quiz as the backend keeps it. */
    private JSONObject quizProgress() throws Exception {
        JSONObject all = backend.state().courier(QUIZ_PHONE).optJSONObject("quiz_progress");
        // Before any answer the backend has no timed progress, so an empty answers object is
        // returned and the callers' has and optBoolean checks still work: with no progress,
        // has("301") is false.
        return all == null || !all.has("timed") ? new JSONObject().put("answers", new JSONObject()) : all.getJSONObject("timed");
    }

    @Test
    public void quizShowsTheoryThenQuestionsRetriesAWrongAnswerAndCompletes() throws Exception {
        final TestActivity quiz = openQuizFromDeniedOrder();
        // Each question opens on its theory page; the forward button moves to the question.
        assertEquals("Question 1 of 2", shown(quiz, R.id.customTitle));
        assertEquals("Paid by the hour", shown(quiz, R.id.theoryTitle));
        assertTrue(quiz.findViewById(R.id.theoryContainer).isShown());

        tap(quiz, R.id.forwardButton);
        assertTrue(texts(quiz.findViewById(R.id.testContainer)).contains("What does a timed order pay for?"));
        answer(quiz, "Only the distance");
        // A wrong answer turns the done button into restart, and the backend stores false for
        // question 301.
        tap(quiz, R.id.doneButton);
        assertEquals(context.getString(R.string.restart_test), shown(quiz, R.id.doneButton));
        waitUntil("wrong answer", () -> quizProgress().getJSONObject("answers").has("301"));
        assertFalse(quizProgress().getJSONObject("answers").getBoolean("301"));

        // Restart shows the question again for a second try.
        tap(quiz, R.id.doneButton);
        answer(quiz, "Every started hour and each drop-off");
        tap(quiz, R.id.doneButton);
        assertEquals(context.getString(R.string.next_question), shown(quiz, R.id.doneButton));
        // The corrected answer overwrites the stored false with true.
        waitUntil("right answer", () -> quizProgress().getJSONObject("answers").optBoolean("301"));

        // Done after a right answer moves to the next question.
        tap(quiz, R.id.doneButton);
        assertEquals("Question 2 of 2", shown(quiz, R.id.customTitle));
        assertEquals("Starting the clock", shown(quiz, R.id.theoryTitle));
        tap(quiz, R.id.forwardButton);
        answer(quiz, "When I pick the goods up");
        tap(quiz, R.id.doneButton);

        String passed = context.getString(R.string.now_you_can_get_timed_orders);
        waitUntil("completion", () -> dialogTexts().contains(passed));
        // Passing adds "timed" as the first passed quiz.
        assertEquals("timed", backend.state().courier(QUIZ_PHONE).getJSONArray("passed_quizzes").getString(0));
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        // The local copy of order 1109 loses its denied flag once the pass is known.
        waitUntil("order open", () -> !user.getCache().getAvailableOrders().getOrder("1109").isDenied());
        clickInDialog(context.getString(R.string.ok));
        assertTrue(quiz.isFinishing());
    }

    /**
     * Leaving after the first question asks to stop, and the backend keeps 302 as the last
     * question without recording a pass.
     */
    @Test
    public void quizLeftEarlySavesTheLastQuestion() throws Exception {
        final TestActivity quiz = openQuizFromDeniedOrder();
        tap(quiz, R.id.forwardButton);
        answer(quiz, "Every started hour and each drop-off");
        // The first done checks the answer, the second moves to the next question.
        tap(quiz, R.id.doneButton);
        tap(quiz, R.id.doneButton);
        assertEquals("Question 2 of 2", shown(quiz, R.id.customTitle));

        quiz.onBackPressed();
        // Back during the quiz asks for confirmation; yes finishes the screen.
        assertTrue(dialogTexts().contains(context.getString(R.string.stop_test)));
        clickInDialog(context.getString(R.string.yes));
        assertTrue(quiz.isFinishing());
        waitUntil("last question", () -> "302".equals(quizProgress().optString("last_question_id")));
        assertFalse(backend.state().courier(QUIZ_PHONE).has("passed_quizzes"));
    }
}
