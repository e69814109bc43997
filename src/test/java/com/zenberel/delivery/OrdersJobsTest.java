/*
 * Drives the courier app's orders screens end to end under Robolectric, against a scripted backend
 * whose state the tests change and then inspect. Each test logs in a seeded courier and opens
 * OrdersActivity on a chosen tab through the launcher intent. It finds rows by reading Order
 * objects back from the tab's ListView, taps them to reach OrderDetailsActivity, and clicks
 * buttons or dialog rows. Results are checked on screen (tab titles, list contents, dialog and
 * snackbar texts, started intents) and in the backend's recorded order states and requests. The
 * helpers build on one another: openDetails chains openOrders, listOf, waitForOrder, tapOrder,
 * follow and layOut, and details rows are read only after layOut.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.utils.CountableTitle;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The orders tabs, order details, accept / cancel, changed orders, finishing by hand,
 * the dispatcher call-back and point contacts, through the screens as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OrdersJobsTest extends BackendTestSupport {

    /** Seeded in data.json: approved, with active order 1701 (both points done) and 12 completed orders. */
    private static final String PHONE_72 = "13800138072", PASSWORD_72 = "sh-courier-72";
    /** Seeded in data.json: in Suzhou, where order 1109 needs the "timed" quiz, which they haven't passed. */
    private static final String PHONE_73 = "13800138073", PASSWORD_73 = "sz-courier-73";
    /** Seeded in data.json: not approved yet. */
    private static final String PHONE_71 = "13800138071", PASSWORD_71 = "sh-courier-71";

    /**
     * Application context from Robolectric, used for the launch intent, for string lookups through
     * s() and for the yellow colour resource.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ helpers

    private OrdersActivity openOrders(Integer tab) throws Exception {
        // Starts from the app's launcher intent and hands it to start, whose result is taken as an
        // OrdersActivity, so the launcher entry must end up on that screen for a logged-in
        // courier.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (tab != null) {
            // PAGE_* values index the pages list, which leaves out the archive, while the extra
            // takes a pager position; pageOf converts one to the other. With a null tab no extra
            // is added and the activity picks its own page.
            intent.putExtra(OrdersActivity.INTENT_PARAMETER_PAGE, OrdersActivity.pageOf(tab));
        }
        return start(intent);
    }

    /** The list of a tab; OrdersActivity keeps the tab views in "pages", in tab order without the archive. */
    private static ListView listOf(OrdersActivity activity, int tab) throws Exception {
        // Reads the private field by reflection; renaming the field, or storing anything but a
        // List of ViewGroups in it, fails here with a reflection or cast exception.
        java.lang.reflect.Field pages = OrdersActivity.class.getDeclaredField("pages");
        pages.setAccessible(true);
        ViewGroup page = (ViewGroup) ((List<?>) pages.get(activity)).get(tab);
        // Each page wraps its list in a PullToRefreshBase under R.id.list; the real ListView is
        // its refreshable view, which is what rows, headers and the adapter are read from.
        return (ListView) ((PullToRefreshBase<?>) page.findViewById(R.id.list)).getRefreshableView();
    }

    /** The order on a row, or null for the header, date dividers and the load-more cell. */
    private static Order orderAt(ListView list, int position) {
        // getItemAtPosition can throw for positions the adapter's data does not back, so such rows
        // count as non-order rows rather than failing the lookup.
        try {
            Object item = list.getItemAtPosition(position);
            // Header and divider rows give items that are not Orders, or null, and the instanceof
            // test drops them.
            return item instanceof Order ? (Order) item : null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Collects the ids of rows holding an Order, in list order; non-order rows are skipped, so the
     * size counts orders only, e.g. 10 for the first completed page.
     */
    private static List<String> orderIds(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int p = 0; p < list.getCount(); p++) {
            if (orderAt(list, p) != null) {
                ids.add(orderAt(list, p).getId());
            }
        }
        return ids;
    }

    private static void waitForOrder(final ListView list, final String orderId, final boolean shown) throws Exception {
        // The condition compares membership with shown, so one helper waits for an order to appear
        // (true) or to leave the list (false); the label names the expectation in waitUntil's
        // message.
        waitUntil("order " + orderId + (shown ? " shown" : " gone"), () -> orderIds(list).contains(orderId) == shown);
    }

    /** Taps the row of the order, as OrdersListView's item click handler reads it. */
    private static void tapOrder(ListView list, String orderId) {
        // The position is a full list position, header rows included, which is what
        // performItemClick passes to the list's item click listener.
        int p = positionOf(list, orderId);
        if (p < 0) {
            throw new AssertionError("No row for order " + orderId);
        }
        // Builds a fresh row view from the adapter instead of looking among child views, so the
        // row need not be scrolled into view; the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
    }

    /** Pulls the list down past its header and lets go. */
    private static void pull(PullToRefreshBase<?> view) {
        // All four events share down time t, with event times 10 ms apart, so the view reads them
        // as one gesture.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        // A short move starts the drag, then a move to y 2000 goes far beyond the header's height
        // so that the release below counts as a full pull.
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    private static PullToRefreshBase<?> pullViewOf(ListView list) {
        // Walks up from the list through its parents until a PullToRefreshBase turns up; the loop
        // stops at the first parent that is not a View, so a list without such a wrapper fails the
        // assertion below.
        for (View v = list; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof PullToRefreshBase) {
                return (PullToRefreshBase<?>) v;
            }
        }
        throw new AssertionError("No pull-to-refresh around the list");
    }

    /** Opens the order from the given tab of the orders screen, as a tap on its row does. */
    private OrderDetailsActivity openDetails(String orderId, int tab) throws Exception {
        // tab serves twice, as the starting page through openOrders and as the index into pages;
        // the row is waited for first because the list may still be loading.
        OrdersActivity orders = openOrders(tab);
        ListView list = listOf(orders, tab);
        waitForOrder(list, orderId, true);
        tapOrder(list, orderId);
        // follow picks up the activity the orders screen started for the tapped row; layOut then
        // binds the details rows so the tests can read them.
        OrderDetailsActivity details = follow(orders);
        layOut(details);
        return details;
    }

    /** Lays the screen out, the details' recycler as tall as its rows, so it binds every row. */
    private static void layOut(Activity activity) {
        // Runs pending main-looper tasks first, so views created by posted work exist before the
        // recycler is searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the first RecyclerView in the window is made tall; screens without one are left
        // unchanged.
        View recycler = findFirst(activity.getWindow().getDecorView(), RecyclerView.class);
        if (recycler != null) {
            layOutTall(recycler);
        }
    }

    /**
     * The same first-found RecyclerView that layOut enlarged; tests index its rows with getChildAt
     * in adapter order.
     */
    private static RecyclerView detailsOf(OrderDetailsActivity details) {
        return (RecyclerView) findFirst(details.getWindow().getDecorView(), RecyclerView.class);
    }

    private static View findFirst(View view, Class<?> type) {
        // type::isInstance also matches subclasses, so the first view in findView's search order
        // that is or extends the type is returned.
        return findView(view, type::isInstance);
    }

    /** Taps the tab with this title. */
    private static void showTab(Activity activity, String title) {
        // Titles are compared without regard to case because tab labels can be shown upper-cased,
        // as the active tab's title is in the first test; the layout pass after select lets the
        // newly shown page bind.
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.pageIndicator);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                layOut(activity);
                return;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** Taps the shown view with this text (a dialog row or button). */
    private static void tapText(View root, String text) {
        // On a miss, the failure lists the texts under root, showing what was on screen instead.
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" in " + texts(root));
        }
        view.performClick();
        // Idling the main looper lets work posted by the click handler run before the test goes
        // on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // Requires exact text equality and isShown, so hidden views, or views on pages not shown,
        // that carry the same label are skipped.
        return findView(view, v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static void tapInDialog(String text) {
        // Searches only the latest dialog Robolectric recorded, so the dialog holding the text
        // must be the last one opened.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private void waitForDialog(final String text) throws Exception {
        // Used for dialogs that appear only after a backend reply, where checking dialogTexts once
        // right after a click could come too early.
        waitUntil("dialog \"" + text + "\"", () -> dialogTexts().contains(text));
    }

    private String s(int id) {
        // Resolves resources through the application context, so expected texts use the same
        // locale as the screens under test.
        return context.getString(id);
    }

    // ------------------------------------------------------------------ 1. orders tabs

    @Test
    public void tabsLoadTheirListsRefreshByPullPageOnScrollAndCountActiveOrders() throws Exception {
        // The PHONE_72 courier has one active order, so the active tab's title carries the count
        // (1).
        loginAndUpdate(PHONE_72, PASSWORD_72);
        OrdersActivity orders = openOrders(null);

        ListView available = listOf(orders, OrdersActivity.PAGE_AVAILABLE);
        waitForOrder(available, "1001", true);
        // before is the available count ahead of publishing; the list size and snackbar text
        // checked below are derived from before + 1.
        int before = orderIds(available).size();

        // The active tab shows how many active orders there are.
        TabLayout tabs = (TabLayout) orders.findViewById(R.id.pageIndicator);
        // Tabs are addressed by pager position, hence pageOf, while listOf takes the PAGE_* index
        // directly.
        final TabLayout.Tab activeTab = tabs.getTabAt(OrdersActivity.pageOf(OrdersActivity.PAGE_ACTIVE));
        // The tab has no custom view until its count is set, so the test waits for one before
        // reading its text.
        waitUntil("active count", () -> activeTab.getCustomView() != null);
        // Expected title is "(1) " plus the tab label, upper-cased; with a label of "Active" that
        // gives "(1) ACTIVE".
        assertEquals(("(1) " + s(R.string.tab_active)).toUpperCase(), ((TextView) activeTab.getCustomView()).getText().toString());
        waitForOrder(listOf(orders, OrdersActivity.PAGE_ACTIVE), "1701", true);

        // The dispatcher publishes an order; a pull on the shown tab brings it and says how many there are.
        backend.state().publishOrder("1002", "1702");
        // Pulls the available tab's wrapper rather than its list, so the refresh goes through
        // PullToRefreshBase's touch handling.
        pull(pullViewOf(available));
        waitForOrder(available, "1702", true);
        // Exactly one more row shows the refresh added 1702 without repeating rows already shown.
        assertEquals(before + 1, orderIds(available).size());
        // Closed again, the pull header leaves no gap above the first row.
        waitUntil("header closed", () -> available.getChildAt(
                available.getHeaderViewsCount() - available.getFirstVisiblePosition()).getTop() == 0);
        // Builds the expected snackbar from the same format string and plural suffix the app uses;
        // the next line pins the English result, so a wrong suffix choice fails there instead of
        // matching itself.
        final String updated = String.format(java.util.Locale.US, s(R.string.updated_available), before + 1,
                CountableTitle.getSuffix(before + 1, R.string.orders_1, R.string.orders_2_4, R.string.orders_5_0));
        assertEquals("Updated: " + (before + 1) + " available orders", updated);
        // The snackbar is looked for among all texts under the decor view.
        waitUntil("snackbar", () -> texts(orders.getWindow().getDecorView()).contains(updated));

        // Moved to, the active tab announces its own updates.
        tabs.getTabAt(OrdersActivity.pageOf(OrdersActivity.PAGE_ACTIVE)).select();
        // With a single active order, the expected message uses count 1 and the singular suffix.
        pull(pullViewOf(listOf(orders, OrdersActivity.PAGE_ACTIVE)));
        final String updatedActive = String.format(java.util.Locale.US, s(R.string.updated_active), 1,
                CountableTitle.getSuffix(1, R.string.orders_1, R.string.orders_2_4, R.string.orders_5_0));
        waitUntil("active snackbar", () -> texts(orders.getWindow().getDecorView()).contains(updatedActive));

        // The completed tab loads a page of 10; scrolling to its end asks for the rest (since_id).
        tabs.getTabAt(OrdersActivity.pageOf(OrdersActivity.PAGE_COMPLETED)).select();
        final ListView completed = listOf(orders, OrdersActivity.PAGE_COMPLETED);
        // The first completed page holds 10 of the courier's 12 completed orders, and 1601 is not
        // among them.
        waitUntil("first page", () -> orderIds(completed).size() == 10);
        assertFalse(orderIds(completed).contains("1601"));
        // Asking the adapter for the last position's view stands in for scrolling to the end;
        // reaching 12 means the next request brought the remaining 2 orders.
        completed.getAdapter().getView(completed.getCount() - 1, null, completed);
        waitUntil("second page", () -> orderIds(completed).size() == 12);
        assertTrue(orderIds(completed).contains("1601"));
        // Checks that the extra row is a completed order in the backend too, not just shown on
        // that tab.
        assertEquals("completed", backend.state().orderState("1601"));
    }

    // ------------------------------------------------------------------ 2. order details

    @Test
    public void tappingAnOrderShowsItsDescriptionPointsPaymentInstructionsTransactionsAndNotifications() throws Exception {
        // The second point gives a start day without times.
        backend.state().changePoint("1701", "17012", "is_empty_time_start", true);
        // With is_empty_time_start set and no end time, the second point has only a start day; its
        // address must still be shown.
        backend.state().changePoint("1701", "17012", "required_time_end", null);
        loginAndUpdate(PHONE_72, PASSWORD_72);
        final OrderDetailsActivity details = openDetails("1701", OrdersActivity.PAGE_ACTIVE);

        JSONObject order = backend.state().orderRecord("1701");
        // The order name appears in the activity bar, not among the recycler rows.
        assertTrue(texts(details.findViewById(R.id.activityBar)).contains(order.getString("order_name")));
        List<String> shown = texts(detailsOf(details));
        // Addresses are taken from the backend record, so the check follows data.json rather than
        // fixed text.
        assertTrue(shown.toString(), shown.contains(order.getJSONArray("points").getJSONObject(0).getString("address")));
        assertTrue(shown.toString(), shown.contains(order.getJSONArray("points").getJSONObject(1).getString("address")));
        // Cash order: the courier's earnings and the cash to take from the client.
        assertTrue(shown.toString(), shown.contains(s(R.string.payment_type_cash)));
        assertTrue(shown.toString(), shown.contains("¥36"));

        final ViewPager pager = (ViewPager) details.findViewById(R.id.contentContainer);
        List<String> titles = new ArrayList<String>();
        // Titles are read from the pager adapter, so tabs are found whether or not they are on
        // screen.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        assertTrue(titles.toString(), titles.contains(s(R.string.instruction)));
        assertTrue(titles.toString(), titles.contains(s(R.string.tab_order_transactions)));
        assertTrue(titles.toString(), titles.contains(s(R.string.tab_order_notifications)));

        // Transactions come from order-transactions; the notifications tab holds the dispatcher's message.
        showTab(details, s(R.string.tab_order_transactions));
        // Transactions load after their tab is shown; the order-transactions call count below
        // confirms where they came from.
        waitUntil("transactions", () -> texts(pager).contains("Commission held for order #1701"));
        showTab(details, s(R.string.tab_order_notifications));
        // Matches a substring of the joined texts because the message sits inside longer text.
        waitUntil("notification", () -> texts(pager).toString().contains("asks you to call before arriving"));
        assertTrue(backend.calls("order-transactions") > 0);
    }

    // ------------------------------------------------------------------ 3. accept, refusals, cancel

    @Test
    public void acceptedOrderMovesToTheAcceptedTabAndCancellingGivesItBack() throws Exception {
        // The default courier from the support class can accept 1001; its active order 1005 is
        // used by later tests.
        loginAndUpdate(PHONE, PASSWORD);
        OrderDetailsActivity details = openDetails("1001", OrdersActivity.PAGE_AVAILABLE);

        // The success dialog is awaited because it appears only once the backend has answered the
        // accept.
        details.findViewById(R.id.acceptButton).performClick();
        waitForDialog(s(R.string.accept_complete));
        assertEquals("accepted", backend.state().orderState("1001"));
        // The start date goes out as the order's own date, not one in 1970.
        assertTrue(backend.state().orderRecord("1001").getString("accepted_for_date").startsWith("2026-12-16"));
        // Confirming the dialog leads back to the orders screen, which should open on the accepted
        // tab.
        tapInDialog(s(R.string.ok));

        OrdersActivity orders = follow(details);
        ViewPager pager = (ViewPager) orders.findViewById(R.id.contentContainer);
        assertEquals(OrdersActivity.pageOf(OrdersActivity.PAGE_ACCEPTED), pager.getCurrentItem());
        ListView accepted = listOf(orders, OrdersActivity.PAGE_ACCEPTED);
        waitForOrder(accepted, "1001", true);
        // Also waits for the row to leave the available tab, so the order sits in one list only.
        waitForOrder(listOf(orders, OrdersActivity.PAGE_AVAILABLE), "1001", false);

        // Cancel the acceptance from the accepted tab.
        tapOrder(accepted, "1001");
        // The accepted list belongs to the orders screen followed above; follow reads the details
        // it started for the tapped row.
        details = follow(orders);
        layOut(details);
        // Details opened from the accepted tab offer cancelAcceptButton; cancelling puts the order
        // back to available in the backend.
        details.findViewById(R.id.cancelAcceptButton).performClick();
        waitForDialog(s(R.string.reject_complete));
        assertEquals("available", backend.state().orderState("1001"));
        waitForOrder(accepted, "1001", false);
    }

    /**
     * The PHONE_71 courier is not approved yet, so tapping accept shows a dialog offering the
     * profile instead of taking the order.
     */
    @Test
    public void aCourierNotYetApprovedIsSentToFillTheProfile() throws Exception {
        loginAndUpdate(PHONE_71, PASSWORD_71);
        OrderDetailsActivity details = openDetails("1001", OrdersActivity.PAGE_AVAILABLE);

        details.findViewById(R.id.acceptButton).performClick();
        assertTrue(dialogTexts().contains(s(R.string.cannot_accept_message)));
        tapInDialog(s(R.string.fill_profile));
        // The fill_profile button starts ProfileActivity from the details screen.
        assertEquals(ProfileActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals("available", backend.state().orderState("1001"));
    }

    @Test
    public void aDeniedOrderShowsWhyAndItsQuizLinkOpensTheQuiz() throws Exception {
        // The PHONE_73 courier's region requires the timed quiz for 1109, so acceptance is denied
        // with a reason whose text holds a link.
        loginAndUpdate(PHONE_73, PASSWORD_73);
        OrderDetailsActivity details = openDetails("1109", OrdersActivity.PAGE_AVAILABLE);

        details.findViewById(R.id.acceptButton).performClick();
        assertTrue(dialogTexts().contains(s(R.string.cannot_accept_title)));
        // The reason is the dialog text that follows the title in dialogTexts; it is matched back
        // to its TextView to reach its spans.
        TextView reason = (TextView) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                dialogTexts().get(dialogTexts().indexOf(s(R.string.cannot_accept_title)) + 1));
        assertTrue(reason.getText().toString().contains("to take this order"));
        Spanned text = (Spanned) reason.getText();
        // Calls the first clickable span's onClick directly, as tapping the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(reason);

        Intent quiz = shadowOf(details).getNextStartedActivity();
        assertEquals(com.zenberel.delivery.ui.tests.TestActivity.class.getName(), quiz.getComponent().getClassName());
        // The quiz code travels to TestActivity as the EXTRA_QUIZ_CODE string extra.
        assertEquals("timed", quiz.getStringExtra("EXTRA_QUIZ_CODE"));
        assertEquals("available", backend.state().orderState("1109"));
    }

    // ------------------------------------------------------------------ 4. changed orders

    /** Courier 1 sees active order 1005, then the dispatcher moves its last point and the list is pulled. */
    private OrderDetailsActivity openChangedOrder() throws Exception {
        // Moving a point of 1005 in the backend raises its version; the list is pulled and version
        // 4 awaited, so the details open on the changed order.
        loginAndUpdate(PHONE, PASSWORD);
        OrdersActivity orders = openOrders(OrdersActivity.PAGE_ACTIVE);
        final ListView active = listOf(orders, OrdersActivity.PAGE_ACTIVE);
        waitForOrder(active, "1005", true);
        backend.state().changePoint("1005", "5010", "address", "61 Xizang Road, Huangpu (back door)");
        pull(pullViewOf(active));
        // The row's Order object carries the version, so the wait ends only after the refreshed
        // data replaced the old row.
        waitUntil("new version", () -> orderAt(active, positionOf(active, "1005")).getVersion() == 4);
        tapOrder(active, "1005");
        OrderDetailsActivity details = follow(orders);
        layOut(details);
        assertTrue(texts(detailsOf(details)).contains("61 Xizang Road, Huangpu (back door)"));
        // The diff buttons container is shown for the changed order, offering accept or abandon.
        assertTrue(details.findViewById(R.id.diffButtonsContainer).isShown());
        // Rows: description, point 5009 (unchanged), point 5010 (moved): only the moved address is marked.
        int yellow = context.getResources().getColor(R.color.yellow);
        // Child indexes follow the recycler rows: 0 description, 1 point 5009, 2 point 5010; only
        // the moved address is painted yellow.
        assertEquals(yellow, backgroundOf(detailsOf(details).getChildAt(2).findViewById(R.id.addressContainer)));
        assertFalse(yellow == backgroundOf(detailsOf(details).getChildAt(1).findViewById(R.id.addressContainer)));
        return details;
    }

    /**
     * Returns the colour of a plain ColorDrawable background and 0 for any other background or
     * none.
     */
    private static int backgroundOf(View view) {
        return view.getBackground() instanceof android.graphics.drawable.ColorDrawable
                ? ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor() : 0;
    }

    /**
     * Linear search over list positions, header rows included; -1 when no row holds the order,
     * which tapOrder turns into a failure.
     */
    private static int positionOf(ListView list, String orderId) {
        for (int p = 0; p < list.getCount(); p++) {
            if (orderAt(list, p) != null && orderAt(list, p).getId().equals(orderId)) {
                return p;
            }
        }
        return -1;
    }

    @Test
    public void acceptingTheChangesOfAnOrderKeepsItAsChanged() throws Exception {
        OrderDetailsActivity details = openChangedOrder();

        // A new layout pass after the click rebinds the rows before the container's visibility and
        // the address are read.
        details.findViewById(R.id.acceptChangesButton).performClick();
        layOut(details);
        assertFalse(details.findViewById(R.id.diffButtonsContainer).isShown());
        assertTrue(texts(detailsOf(details)).contains("61 Xizang Road, Huangpu (back door)"));
        assertEquals("active", backend.state().orderState("1005"));
        assertEquals(4, backend.state().orderRecord("1005").getInt("version"));
    }

    @Test
    public void abandoningAChangedActiveOrderAsksTheDispatcher() throws Exception {
        OrderDetailsActivity details = openChangedOrder();

        // Abandoning a changed active order does not drop it: the confirm dialog sends one request
        // to the dispatcher and the order stays active.
        details.findViewById(R.id.abandonChangedOrderButton).performClick();
        assertTrue(dialogTexts().contains(s(R.string.order_reject_message)));
        tapInDialog(s(R.string.send));
        waitForDialog(s(R.string.order_reject_dispatcher_notified));
        assertEquals(1, backend.state().abandonRequests().size());
        assertEquals("1005", backend.state().abandonRequests().get(0).getString("order_id"));
        assertEquals("active", backend.state().orderState("1005"));
    }

    // ------------------------------------------------------------------ 5. finish by hand

    @Test
    public void finishingAnOrderByHandLandsOnTheCompletedTab() throws Exception {
        // Order 1701 has both points done, and its details show a finish_order control.
        loginAndUpdate(PHONE_72, PASSWORD_72);
        OrderDetailsActivity details = openDetails("1701", OrdersActivity.PAGE_ACTIVE);

        // The finish control is found by its text among the recycler's rows.
        tapText(detailsOf(details), s(R.string.finish_order));
        tapInDialog(s(R.string.ok));
        // Waits for a started activity rather than a dialog, since finishing leads to the orders
        // screen.
        waitUntil("orders screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals("completed", backend.state().orderState("1701"));

        OrdersActivity orders = follow(details);
        ViewPager pager = (ViewPager) orders.findViewById(R.id.contentContainer);
        // The orders screen opens on the completed tab, with 1701 moved there from the active tab.
        assertEquals(OrdersActivity.pageOf(OrdersActivity.PAGE_COMPLETED), pager.getCurrentItem());
        waitForOrder(listOf(orders, OrdersActivity.PAGE_COMPLETED), "1701", true);
        waitForOrder(listOf(orders, OrdersActivity.PAGE_ACTIVE), "1701", false);
    }

    // ------------------------------------------------------------------ 6. dispatcher call-back

    /** Dispatcher hours as "HH:mm" around the current time of Shanghai (the seeded regions' zone). */
    private static String shanghaiTime(int minutesFromNow) {
        // A fixed GMT+08:00 zone gives Shanghai's offset; at 14:20 there, -60 gives "13:20" and 60
        // gives "15:20".
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        now.add(Calendar.MINUTE, minutesFromNow);
        return String.format(java.util.Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    @Test
    public void askingTheDispatcherToCallIsSentOnceInFiveMinutes() throws Exception {
        // Hours run from an hour ago to an hour ahead, so the call-back request falls inside them.
        backend.state().setDispatcherHours(shanghaiTime(-60), shanghaiTime(60));
        loginAndUpdate(PHONE, PASSWORD);
        OrderDetailsActivity details = openDetails("1005", OrdersActivity.PAGE_ACTIVE);

        details.findViewById(R.id.dispatcherContainer).performClick();
        // The dialog lists request types; this one reaches the backend as type order_problem.
        tapInDialog(s(R.string.call_request_problem_order));
        waitForDialog(s(R.string.call_request_sent));
        assertEquals(1, backend.state().callRequests().size());
        assertEquals("order_problem", backend.state().callRequests().get(0).getString("type"));

        // A second request right away is refused with the five-minute message, and the backend
        // still holds a single request.
        details.findViewById(R.id.dispatcherContainer).performClick();
        assertTrue(dialogTexts().contains(String.format(s(R.string.dispatcher_call_too_often), "5")));
        assertEquals(1, backend.state().callRequests().size());
    }

    @Test
    public void askingTheDispatcherToCallOutsideTheirHoursShowsWhenToAsk() throws Exception {
        // Hours start an hour from now, so the request falls outside them, nothing is sent, and
        // the dialog says when to ask.
        backend.state().setDispatcherHours(shanghaiTime(60), shanghaiTime(120));
        loginAndUpdate(PHONE, PASSWORD);
        OrderDetailsActivity details = openDetails("1005", OrdersActivity.PAGE_ACTIVE);

        details.findViewById(R.id.dispatcherContainer).performClick();
        tapInDialog(s(R.string.call_request_edit_order));
        waitUntil("off-hours message", () -> dialogTexts().toString().contains("The dispatcher calls back from"));
        assertEquals(0, backend.state().callRequests().size());
    }

    // ------------------------------------------------------------------ 7. contacts

    @Test
    public void callingAPointContactOpensThePhoneAndTheEndedCallIsReported() throws Exception {
        loginAndUpdate(PHONE, PASSWORD);
        OrderDetailsActivity details = openDetails("1005", OrdersActivity.PAGE_ACTIVE);
        // Row 0 is the description (with the client's contact); row 1 is the first point.
        View contact = detailsOf(details).getChildAt(1).findViewById(R.id.contactView);

        // Both SMS and call intents carry the point's number in their data URI; non-digits are
        // stripped before comparing, so formatting in the URI does not matter.
        contact.findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("13600136000", sms.getData().getSchemeSpecificPart().replaceAll("[^0-9]", ""));

        contact.findViewById(R.id.phoneContainer).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("13600136000", call.getData().getSchemeSpecificPart().replaceAll("[^0-9]", ""));

        // The call ends: the phone goes back to idle and the call is reported.
        TelephonyManager telephony = (TelephonyManager) details.getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK followed by IDLE on the shadow TelephonyManager is the sequence the app reads as
        // an ended call, after which one courier call is reported for the point and order.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil("reported call", () -> backend.state().courierCalls().size() == 1);
        JSONObject reported = backend.state().courierCalls().get(0);
        assertEquals("5009", reported.getString("point_id"));
        assertEquals("1005", reported.getString("order_id"));
        // JSONObject.getString throws when the key is absent, so this checks that the start time
        // was sent.
        assertNotNull(reported.getString("call_start_time"));
    }
}
