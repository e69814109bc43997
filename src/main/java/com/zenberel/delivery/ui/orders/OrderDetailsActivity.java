/*
 * Shows one delivery order to a courier as swipeable pages (client rating, timer, description with
 * a sticky action footer, optional instructions, transactions, and notifications) and runs the
 * courier's actions on that order. The order comes from the launching intent, or only an id and
 * name do, and onResume then swaps in the copy held in the current user's cached order lists.
 * setCurrentUser attaches the activity to those lists, the message lists and the action queue, and
 * onPause detaches them; list updates come back through the listener callbacks and redraw the
 * pages. Accept, reject, abandon, finish, check-in and backpayment each show a dialog, hand the
 * work to an ActionManager, task or request, and react to a sent, queued or denied outcome.
 * Camera, gallery and scanner results return through onActivityResult, with the check-in address
 * id kept in instance state across that round trip.
 */
package com.zenberel.delivery.ui.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.AbandonReasonsList;
import com.zenberel.delivery.model.ActionManager;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AddressPromiseManager;
import com.zenberel.delivery.model.AppConfig;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Balance;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.DisplayableMessage;
import com.zenberel.delivery.model.MessagesList;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.OrdersList;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.instructions.Instruction;
import com.zenberel.delivery.model.instructions.Instructions;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.GCMNotificationType;
import com.zenberel.delivery.model.server.NotificationsManager;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.model.tests.TestUtils;
import com.zenberel.delivery.notification.NotificationIntentService;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.ViewManipulator;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.camera.CameraActivity;
import com.zenberel.delivery.ui.help.Reporter;
import com.zenberel.delivery.ui.help.TopicsActivity;
import com.zenberel.delivery.ui.map.MapActivity;
import com.zenberel.delivery.ui.messages.MessageCell;
import com.zenberel.delivery.ui.messages.NewMessageActivity;
import com.zenberel.delivery.ui.orders.detail.OrderDetailsAdapter;
import com.zenberel.delivery.ui.orders.detail.OrderFooterView;
import com.zenberel.delivery.ui.orders.detail.QrScannerActivity;
import com.zenberel.delivery.ui.orders.financial.IssueSelectActivity;
import com.zenberel.delivery.ui.orders.financial.VerifyPacksActivity;
import com.zenberel.delivery.ui.orders.instructions.InstructionsView;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.delivery.ui.profile.TransactionsView;
import com.zenberel.delivery.ui.profile.stripe.StripeDialog;
import com.zenberel.delivery.ui.tests.TestActivity;
import com.zenberel.utils.CameraUtils;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;
import com.zenberel.utils.PagerAdapterWithHiding;
import com.zenberel.utils.SelectImageUtils;
import com.zenberel.utils.TextViewUtils;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;
import com.zenberel.utils.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity registers itself with each listener interface it implements: order and message list
 * updates, the action queue, push notifications, user changes, timer signature requests, address
 * promises and code check-in completion.
 */
public class OrderDetailsActivity extends BaseActivity implements Updatable.OnUpdateListener, ActionManager.OnQueueChangedListener,
		NotificationIntentService.OnPushNotificationListener, AuthorizationManager.OnCurrentUserChangedListener,
		TimerView.OnSignatureRequestedListener, AddressPromiseManager.OnAddressPromiseListener,
		ActionManager.OnCodeCheckinCompleteListener {
	/**
	 * When INTENT_PARAM_ORDER carries a serialized Order, the id and name are taken from it;
	 * otherwise they are read from these two string extras and default to empty strings.
	 */
	public static final String INTENT_PARAM_ORDER_ID = "order_id";
	public static final String INTENT_PARAM_ORDER_NAME = "order_name";
	public static final String INTENT_PARAM_ORDER = "order";
	/**
	 * Read once in onResume and then removed from the intent, so only the first resume jumps to
	 * the timer page.
	 */
	public static final String INTENT_PARAM_OPEN_TIMER = "open_timer";
	/**
	 * Only the presence of this extra is checked; its value is never read.
	 */
	public static final String INTENT_PARAM_TRACK_NOTIFICATION_CLICK = "track_notification_click";

	public static final int DISPATCHER_CALL_TIMEOUT_MIN = 5;
	/**
	 * Public so other screens can start a flow for result; on RESULT_OK with this code the
	 * activity simply finishes.
	 */
	public static final int REQUEST_LAST_ADDRESS_FINISH = 110;
	/**
	 * Each request code selects a branch in onActivityResult; the two backpayment codes end in the
	 * same upload, and the gallery one first copies the chosen file to the camera's temp path.
	 */
	private static final int REQUEST_TAKE_PHOTO_FOR_CHECKIN = 101;
	private static final int REQUEST_TAKE_PHOTO_FOR_BACKPAYMENT = 102;
	private static final int REQUEST_SELECT_IMAGE_FOR_BACKPAYMENT = 103;
	/**
	 * A result with this code must carry "address_id" and "code" extras, which are sent as a QR
	 * code check-in.
	 */
	public static final int REQUEST_CODE_CHECKIN_SCANNED = 120;
	/**
	 * One minute in milliseconds (1000 * 60 = 60000); sendTimerSignature reports taps that come
	 * sooner than this after the previous one.
	 */
	private static final long MIN_VALID_TIME_BETWEEN_CHECKINS = 1000 * 60;

	/**
	 * Never null once onCreate has run; used for cache lookups while order is null and to filter
	 * notifications and messages.
	 */
	private String orderId;
	private String orderName;
	/**
	 * Makes setCurrentUser pick the starting page only once, so later resumes keep whatever tab
	 * the user left open.
	 */
	private boolean pageSet = false;
	private ViewPager contentContainer;
	private ActivityBar activityBar;
	private TabLayout pageIndicator;
	/**
	 * The cached list that holds the order, chosen by getOrdersList; the activity is registered on
	 * it as an update listener and it is replaced on every setCurrentUser.
	 */
	private OrdersList ordersList;
	private PullToRefreshListView pullToRefreshView;
	private ListView listView;
	private NotificationsAdapter notificationsAdapter;
	private TextView noMessagesView;

	private OrderDetailsAdapter orderDetailsAdapter;
	/**
	 * Oldest stored version of the order, or null; a non-null value turns on the change
	 * highlighting in refreshDiff.
	 */
	private Order previousOrderVersion;

	private ViewGroup descriptionView;
	private ProgressBar loadingIndicator;
	private TextView messageView;
	private ViewGroup messageContainer;


	/**
	 * Pages are shown and hidden by index, so the indices used in refresh and refreshDetails
	 * depend on the order in which onCreate adds them.
	 */
	private PagerAdapterWithHiding adapter;
	/**
	 * Set to null by onPause through setCurrentUser, so it is only non-null between onResume and
	 * onPause.
	 */
	private User currentUser;
	/**
	 * Set before the camera is opened and saved in instance state, so the returning photo can
	 * still be tied to its address if the activity was recreated meanwhile.
	 */
	private String checkinAddressId;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details_activity);

		activityBar = (ActivityBar) findViewById(R.id.activityBar);
		pageIndicator = (TabLayout) findViewById(R.id.pageIndicator);
		contentContainer = (ViewPager) findViewById(R.id.contentContainer);

		// These views are built before onOrderSet runs, because it pushes the order into them.
		rateClientView = new RateClientView(this, null);
		orderFooterView = new OrderFooterView(this);
		timerView = new TimerView(this, null);
		// Strong listener, so the timer's signature requests keep reaching this activity through
		// the on* signature callbacks below.
		timerView.getSignatureRequestObserver().addStrongListener(this);

		// Inflated without a parent; configureStickyAcceptButton later adds the footer and a
		// shadow into this layout.
		descriptionView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.order_description_view, null);
		recyclerView = (RecyclerView) descriptionView.findViewById(R.id.recyclerView);
		loadingIndicator = (ProgressBar) descriptionView.findViewById(R.id.loadingIndicator);
		messageView = (TextView) descriptionView.findViewById(R.id.messageView);
		messageContainer = (ViewGroup) descriptionView.findViewById(R.id.messageContainer);

		notificationsView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.order_notifications_view, null);
		noMessagesView = (TextView) notificationsView.findViewById(R.id.messageView);
		pullToRefreshView = (PullToRefreshListView) notificationsView.findViewById(R.id.list);
		listView = pullToRefreshView.getRefreshableView();

		order = (Order) getIntent().getSerializableExtra(INTENT_PARAM_ORDER);
		transactionsView = new TransactionsView(this);
		// Transactions show an empty message until refresh gives them a Balance built from the
		// order.
		transactionsView.showEmptyListMessage();

		if (order == null) {
			orderId = getIntent().getStringExtra(INTENT_PARAM_ORDER_ID);
			orderName = getIntent().getStringExtra(INTENT_PARAM_ORDER_NAME);
			if (orderId == null) {
				orderId = "";
			}
			if (orderName == null) {
				orderName = "";
			}
		} else {
			orderId = order.getId();
			orderName = order.getName();
		}

		// The instructions page exists only for active orders with instruction ids, and only if at
		// least one id resolves to an instruction with data.
		if (order != null && order.getType().equals(Order.Type.ACTIVE) && order.getCourierInstructions() != null && !order.getCourierInstructions().isEmpty()) {
			List<Instruction> instructions = getInstructionsFromOrder(order);
			if (instructions != null && !instructions.isEmpty()) {
				instructionsView = new InstructionsView(this, instructions);
			}
		}

		// Works with a null order too: then only the footer is given the (null) order.
		onOrderSet(order);

		// Page order: rating (RU locale only), timer, description, instructions (optional),
		// transactions, notifications. In RU rating is index 0 and timer 1; elsewhere timer is 0.
		adapter = new PagerAdapterWithHiding(contentContainer);
		if (BaseLocale.is(Locale.RU)) {
			adapter.addView(rateClientView, getString(R.string.rate_client_title));
		}
		adapter.addView(timerView, getString(R.string.timer));
		adapter.addView(descriptionView, getString(R.string.tab_order_description));
		if (instructionsView != null) {
			adapter.addView(instructionsView, getString(R.string.instruction));
		}
		adapter.addView(transactionsView, getString(R.string.tab_order_transactions));
		adapter.addView(notificationsView, getString(R.string.tab_order_notifications));

		pageIndicator.setupWithViewPager(contentContainer);
		pageIndicator.setTabMode(TabLayout.MODE_SCROLLABLE);
		pageIndicator.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
		pageIndicator.setTabTextColors(getResources().getColor(R.color.white_50), getResources().getColor(R.color.white));

		activityBar.addButton(R.drawable.ic_help_white_24dp, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderDetailsActivity.this, TopicsActivity.class);
				startActivity(i);
			}
		});

		// A pull refreshes messages only when message lists are attached and a connection is
		// available; otherwise the spinner is stopped at once instead of running with no update
		// behind it.
		pullToRefreshView.setSubtitleLabel("", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (inboxMessage != null && !InternetConnection.notifyUserIfNoConnection(OrderDetailsActivity.this)) {
					// Marks the refresh as user-started so onUpdateFailed shows an error box for
					// it.
					forcedUpdateInProgress = true;
					updateMessages();
				} else {
					pullToRefreshView.onRefreshComplete();
				}
			}
		});
		if (getIntent().hasExtra(INTENT_PARAM_TRACK_NOTIFICATION_CLICK)) {
			Analytics.trackPushNotificationClick(this, AuthorizationManager.getInstance().getCurrentUser(), orderId);
		}

		// previousOrderVersion is still null here; setCurrentUser fills it in on resume and
		// refreshDiff passes it to the adapter.
		orderDetailsAdapter = new OrderDetailsAdapter(this, order, previousOrderVersion);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(orderDetailsAdapter);

		// Must run after recyclerView and orderFooterView exist, since it rewires their layout
		// rules.
		configureStickyAcceptButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key as read back in onRestoreInstanceState.
		outState.putString("checkinAddressId", checkinAddressId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		checkinAddressId = savedInstanceState.getString("checkinAddressId");
	}

	/**
	 * Searches the user's cache for the list holding the order: completed first, then active, and
	 * otherwise falls back to the available list even if the order is missing from it. With no
	 * user, the default cache's available list is used. Example: an order only in the active list
	 * misses completed, hits active and returns that list.
	 */
	private OrdersList getOrdersList() {
		String id;
		if (order != null) {
			id = order.getId();
		} else {
			id = orderId;
		}
		OrdersList listWithOrder;
		if (currentUser != null) {
			listWithOrder = currentUser.getCache().getCompletedOrders();
			if (listWithOrder.getOrder(id) == null) {
				listWithOrder = currentUser.getCache().getActiveOrders();
				if (listWithOrder.getOrder(id) == null) {
					listWithOrder = currentUser.getCache().getAvailableOrders();
				}
			}
		} else {
			listWithOrder = CacheManager.getDefaultManager().getAvailableOrders();
		}
		return listWithOrder;
	}

	/**
	 * Returns the stored version with the lowest version number, but only when the history holds
	 * more than one version. Null orders, available orders without a bid and completed orders get
	 * null, which keeps the diff off. Example: versions 5, 3, 4 give version 3; a single stored
	 * version gives null.
	 */
	private Order getPreviousVersion(Order order, OrdersList list) {
		Order oldestVersion = null;
		if (order == null || (order.getType() == Order.Type.AVAILABLE && order.getBid() == null)
				|| order.getType() == Order.Type.COMPLETED) {
			return oldestVersion;
		}
		ArrayList<Order> allVersions = list.getOrderHistory(order.getId());
		if (allVersions.size() > 1) {
			oldestVersion = allVersions.get(0);
			for (int i = 1; i < allVersions.size(); i++) {
				Order version = allVersions.get(i);
				if (version.getVersion() < oldestVersion.getVersion()) {
					oldestVersion = version;
				}
			}
		}
		return oldestVersion;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AuthorizationManager.getInstance().addOnCurrentUserChangedListener(this);
		// Re-attaches listeners, re-resolves the order from the cache and redraws all pages.
		setCurrentUser(AuthorizationManager.getInstance().getCurrentUser(), true);
		if (order != null) {
			// Hands the adapter the current order so the description reflects changes made while
			// paused.
			orderDetailsAdapter.setOrder(order);
			orderDetailsAdapter.refresh();
		}
		NotificationIntentService.addListener(this);
		AddressPromiseManager.getInstance().addOnAddressPromiseListener(this);
		// Reads the user straight from AuthorizationManager; this local shadows the field of the
		// same name.
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null && currentUser.getCache().getActiveOrders() != null) {
			// updateListener only refreshes the description list; the activity's own
			// onUpdateComplete handles the full redraw for ordersList.
			currentUser.getCache().getActiveOrders().addOnUpdateListener(updateListener);
		}
		if (currentUser != null && currentUser.getCache().getAvailableOrders() != null) {
			currentUser.getCache().getAvailableOrders().addOnUpdateListener(updateListener);
		}
		// The recipient issues list is fetched when it is stale or still empty.
		if (currentUser != null && currentUser.getCache().getRecipientIssuesList() != null &&
				(currentUser.getCache().getRecipientIssuesList().needsUpdate() || currentUser.getCache().getRecipientIssuesList().getIssues().isEmpty())) {
			currentUser.getCache().getRecipientIssuesList().update();
		}
		if (getIntent().hasExtra(INTENT_PARAM_OPEN_TIMER) && getIntent().getBooleanExtra(INTENT_PARAM_OPEN_TIMER, false)) {
			// Removed so returning to this screen later does not jump to the timer again.
			getIntent().removeExtra(INTENT_PARAM_OPEN_TIMER);
			showTimer(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
		// Detaches order list, action queue and message list listeners without redrawing, and
		// clears currentUser.
		setCurrentUser(null, false);
		NotificationIntentService.removeListener(this);
		AddressPromiseManager.getInstance().removeOnAddressPromiseListener(this);
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null && currentUser.getCache().getActiveOrders() != null) {
			// Mirrors the registrations made in onResume.
			currentUser.getCache().getActiveOrders().removeOnUpdateListener(updateListener);
		}
		if (currentUser != null && currentUser.getCache().getAvailableOrders() != null) {
			currentUser.getCache().getAvailableOrders().removeOnUpdateListener(updateListener);
		}
	}


	/**
	 * Detaches from the previous user's lists before attaching to the new one, so listeners are
	 * not registered twice. For a non-null user it hooks up both message lists and the action
	 * queue, then re-resolves the order list even for a null user. A cached copy of the order
	 * replaces the current one when found.
	 */
	private void setCurrentUser(User user, boolean refreshView) {
		if (ordersList != null) {
			ordersList.removeOnUpdateListener(this);
			ordersList = null;
		}
		if (actionsManager != null) {
			actionsManager.getQueueObserver().removeListener(this);
		}
		// inboxMessage and outboxMessage are always set and cleared together, so checking one
		// covers both.
		if (inboxMessage != null) {
			inboxMessage.removeOnUpdateListener(this);
			outboxMessage.removeOnUpdateListener(this);
			inboxMessage = null;
			outboxMessage = null;
		}
		currentUser = user;
		if (currentUser != null) {
			activityBar.setNewMessageButtonVisibility(true);
			inboxMessage = currentUser.getCache().getInboxMessages();
			inboxMessage.addOnUpdateListener(this);
			outboxMessage = currentUser.getCache().getOutboxMessages();
			outboxMessage.addOnUpdateListener(this);
			// Either list being stale triggers an update of both.
			if (inboxMessage.needsUpdate() || outboxMessage.needsUpdate()) {
				updateMessages();
			}
			actionsManager = currentUser.getActionsManager();
			actionsManager.getQueueObserver().addWeakListener(this);
		} else {
			activityBar.setNewMessageButtonVisibility(false);
		}
		ordersList = getOrdersList();
		ordersList.addOnUpdateListener(this);
		// The cached copy is preferred over the one passed in the intent, since it reflects later
		// updates.
		Order newOrder = ordersList.getOrder(order == null ? orderId : order.getId());
		if (newOrder != null) {
			order = newOrder;
			onOrderSet(newOrder);
			previousOrderVersion = getPreviousVersion(order, ordersList);
			if (previousOrderVersion != null) {
				// Carries address promises over from the old version to the current one.
				AddressPromiseManager.getInstance().updatePromisesFromPreviousVersion(order, previousOrderVersion);
			}
		}

		// onPause and the onActivityResult recovery path pass false, so they re-attach without
		// redrawing.
		if (refreshView) {
			refresh();
			refreshNotifications();
		}

		// Starting page: page 0 with no order, the description for available orders, the
		// description for timed active orders (untimed active stays put), and the rating page for
		// completed orders.
		if (!pageSet) {
			pageSet = true;
			if (order == null) {
				contentContainer.setCurrentItem(0, true);
			} else {
				switch (order.getType()) {
					case AVAILABLE:
						contentContainer.setCurrentItem(getDetailsIndex(), true);
						break;
					case ACTIVE:
						if (order.isTimed()) {
							contentContainer.setCurrentItem(getDetailsIndex(), true);
						}
						break;
					case COMPLETED:
						contentContainer.setCurrentItem(getRatingIndex(), true);
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Rating (RU only) and timer views are updated only for a non-null order; the footer reads the
	 * field, so callers assign order before calling.
	 */
	private void onOrderSet(Order newOrder) {
		if (newOrder != null) {
			if (BaseLocale.is(Locale.RU)) {
				rateClientView.setOrder(newOrder);
			}
			timerView.setOrder(newOrder);
		}
		orderFooterView.setOrder(order);
	}

	private void refresh() {
		// No order found: the rating/timer pages at the front are hidden and the description page
		// shows a not-found message with the id and name.
		if (order == null) {
			adapter.setViewVisibility(0, false);
			if (BaseLocale.is(Locale.RU)) {
				adapter.setViewVisibility(1, false);
			}
			transactionsView.showEmptyListMessage();
			messageView.setText(String.format(getString(R.string.cannot_find_order), orderId, orderName));
			loadingIndicator.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			orderFooterView.setVisibility(View.GONE);
			messageContainer.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			messageContainer.setVisibility(View.GONE);
			transactionsView.setBalance(new Balance(order));
			orderFooterView.refresh();
			activityBar.setOnNewMessageClickedListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderDetailsActivity.this, NewMessageActivity.class);
					// The order is read when the button is tapped, so it uses whatever order the
					// field holds at that time.
					intent.putExtra("order_id", order.getId());
					intent.putExtra("order_title", order.getName());
					startActivity(intent);
				}
			});
			activityBar.setTitle(order.getName());
			// Page visibility first, then the change highlighting, which also refreshes the
			// adapter and footer.
			refreshDetails();
			refreshDiff();
		}
	}

	/**
	 * 0 only for completed orders; -1 otherwise.
	 */
	private int getRatingIndex() {
		return order.getType() == Order.Type.COMPLETED ? 0 : -1;
	}

	/**
	 * For a timed order: 0 when it is active or the locale is not RU, otherwise 1; -1 for untimed
	 * orders. Example: RU locale, completed timed order gives 1.
	 */
	private int getTimerIndex() {
		return order.isTimed() ? (order.getType() == Order.Type.ACTIVE || !BaseLocale.is(Locale.RU) ? 0 : 1) : -1;
	}

	/**
	 * Counts the pages ahead of the description: active timed 1, active untimed 0, completed timed
	 * 2, completed untimed 1, available or no order 0.
	 */
	private int getDetailsIndex() {
		int i = 0;
		if (order != null) {
			switch (order.getType()) {
				case ACTIVE:
					i = order.isTimed() ? 1 : 0;
					break;
				case COMPLETED:
					i = order.isTimed() ? 2 : 1;
					break;
			}
		}
		return i;
	}

	private void refreshDetails() {
		int ratePosition;
		int timerPosition;
		// Positions match the add order in onCreate: RU has rating 0 and timer 1; other locales
		// add no rating page, so rating is -1 and timer 0.
		if (BaseLocale.is(Locale.RU)) {
			ratePosition = 0;
			timerPosition = 1;
		} else {
			ratePosition = -1;
			timerPosition = 0;
		}

		// Available hides rating and timer; active hides rating and shows the timer only when
		// timed; completed shows rating in RU and the timer when timed.
		switch (order.getType()) {
			case AVAILABLE: {
				adapter.setViewVisibility(ratePosition, false);
				adapter.setViewVisibility(timerPosition, false);
				break;
			}
			case ACTIVE: {
				adapter.setViewVisibility(ratePosition, false);
				if (order.isTimed()) {
					adapter.setViewVisibility(timerPosition, true);
					timerView.setOrder(order);

				} else {
					adapter.setViewVisibility(timerPosition, false);
				}
				break;
			}
			case COMPLETED: {
				if (BaseLocale.is(Locale.RU)) {
					adapter.setViewVisibility(ratePosition, true);

				}
				if (order.isTimed()) {
					adapter.setViewVisibility(timerPosition, true);
					timerView.setOrder(order);
				} else {
					adapter.setViewVisibility(timerPosition, false);
				}
				break;
			}
		}
	}

	private void refreshDiff() {
		// Changes are highlighted only when both the current and an older version exist and the
		// order is not completed.
		boolean noDiff = order == null || previousOrderVersion == null || order.getType() == Order.Type.COMPLETED;
		orderDetailsAdapter.setShowDiff(!noDiff);
		orderFooterView.setShowDiff(!noDiff);
		if (noDiff) {
			ViewManipulator.whiteout(descriptionView, false);
			orderDetailsAdapter.refresh();
			orderFooterView.refresh();
		} else {
			// On the diff path the adapter gets both versions before refreshing, and the footer is
			// given the order after its refresh.
			orderDetailsAdapter.setOrder(order);
			orderDetailsAdapter.setPreviousOrderVersion(previousOrderVersion);
			orderDetailsAdapter.refresh();
			orderFooterView.refresh();
			orderFooterView.setOrder(order);
		}
	}

	/**
	 * Passes resource 0 to ArrayAdapter because getView inflates message_cell itself.
	 */
	private class NotificationsAdapter extends ArrayAdapter<DisplayableMessage> {

		public NotificationsAdapter(List<DisplayableMessage> objects) {
			super(OrderDetailsActivity.this, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MessageCell cell;
			// Color scheme and multiline mode are set only on new cells; recycled cells keep them.
			if (convertView == null) {
				cell = (MessageCell) LayoutInflater.from(getContext()).inflate(R.layout.message_cell, parent, false);
				cell.setColorScheme(MessageCell.CellColor.NORMAL);
				cell.setMultiline();
			} else {
				cell = (MessageCell) convertView;
			}

			final DisplayableMessage message = getItem(position);
			// The reply listener is replaced on every bind because a recycled cell may have shown
			// another message; the reply carries the order id and name, plus the message's topic
			// id when it has one.
			cell.setReplyButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(OrderDetailsActivity.this, NewMessageActivity.class);
					i.putExtra("order_id", orderId);
					i.putExtra("order_title", orderName);
					if (message.getMessageTopicId() != null) {
						i.putExtra("theme_id", message.getMessageTopicId());
					}
					startActivity(i);

				}
			});
			// Only inbox messages can be answered.
			cell.setReplyButtonVisibility(message.isInbox());
			cell.setMessage(getItem(position));
			return cell;
		}

	}

	/**
	 * Merges this order's push notifications (except GENERAL ones) with its inbox and outbox
	 * messages, sorts them by DisplayableMessage's natural order and shows the empty view when
	 * nothing remains.
	 */
	private void refreshNotifications() {
		ArrayList<DisplayableMessage> notifications = new ArrayList<>();
		for (NotificationsManager.OrderNotification notification : NotificationsManager.getInstance().getNotifications(orderId)) {
			if (notification.getType() != GCMNotificationType.GENERAL) {
				notifications.add(notification);
			}
		}
		if (inboxMessage != null) {
			notifications.addAll(inboxMessage.getMessages(orderId));
			notifications.addAll(outboxMessage.getMessages(orderId));
		}
		Collections.sort(notifications);
		if (notifications.size() == 0) {
			listView.setVisibility(View.GONE);
			noMessagesView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noMessagesView.setVisibility(View.GONE);
			if (notificationsAdapter == null) {
				// The first non-empty result creates the adapter on this list; later calls clear
				// and refill the same adapter.
				notificationsAdapter = new NotificationsAdapter(notifications);
				listView.setAdapter(notificationsAdapter);
			} else {
				notificationsAdapter.clear();
				for (DisplayableMessage notification : notifications) {
					notificationsAdapter.add(notification);
				}
				notificationsAdapter.notifyDataSetChanged();
			}
		}
	}

	public void showOnMap(View v) {
		ShowLocationDialog.showOnMap(this, order, null, DisplayType.ORDER_DIRECTIONS);
	}

	private void showOnMapNative() {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra(INTENT_PARAM_ORDER, order);
		intent.putExtra("display_type_ordinal", DisplayType.ORDER_DIRECTIONS.ordinal());
		startActivity(intent);
	}

	public void checkin(final Order order, final Address address) {
		checkin(order, address, true);
	}

	/**
	 * Both arguments are required. The address id is stored before the camera opens so
	 * onActivityResult can find the address again. needConfirm is false on the issue-select result
	 * path, which skips the yes/no dialog.
	 */
	private void checkin(final Order order, final Address address, boolean needConfirm) {
		if (order == null) {
			throw new RuntimeException();
		}
		if (address == null) {
			throw new RuntimeException();
		}
		checkinAddressId = address.getId();
		if (!needConfirm) {
			takePhoto(PhotoType.CHECKIN);
		} else {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.checkin_title);
			builder.setMessage(String.format(getString(R.string.checkin_message), address.getName()));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					takePhoto(PhotoType.CHECKIN);
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	}

	/**
	 * Null address and photo route sendCheckin to the restaurant check-in, which asks for
	 * confirmation first.
	 */
	private void sendRestaurantCheckin() {
		sendCheckin(null, null);
	}

	/**
	 * Shows a progress dialog that whichever listener callback fires dismisses. Sent: marks the
	 * address finished in the cache (only for address check-ins) and confirms. Queued: warns and
	 * redraws. Denied: warns. After a sent check-in, OK leaves for completed orders once no
	 * addresses remain and the backpayment is complete.
	 */
	private void sendCheckin(final String addressId, final Bitmap photo) {
		final Dialog progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
		ActionManager.OnActionSentListener listener = new ActionManager.OnActionSentListener() {
			@Override
			public void onActionSent() {
				if (addressId != null) {
					CacheManager.setAddressFinished(order, addressId, true);
					orderDetailsAdapter.setOrder(order);
				}
				progressDialog.dismiss();
				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setMessage(R.string.checkin_complete);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (order.getRemainingAddressesCount() == 0 && order.isBackpaymentCompelete()) {

							exitToCompleteOrders();
						}
					}
				});
				builder.create().show();
			}

			@Override
			public void onActionQueued() {
				progressDialog.dismiss();
				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.checkin_queued);
				builder.setIcon(Icon.WARNING);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
				refresh();
			}

			@Override
			public void onActionDenied() {
				progressDialog.dismiss();
				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.checkin_failed);
				builder.setIcon(Icon.WARNING);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
			}
		};
		if (addressId == null) {
			sendRestaurantCheckin(listener, progressDialog);
		} else {
			actionsManager.sendCheckin(order.getId(), addressId, photo, listener);
		}
	}

	private DAlertDialog denyReasonDialog;

	/**
	 * Time of the previous sendTimerSignature tap in milliseconds; starting at 0 means the first
	 * tap is never reported.
	 */
	private long lastTry;

	/**
	 * Taps closer than a minute apart are reported to analytics but still go ahead. Example: taps
	 * at 0 and 30000 ms differ by 30000 < 60000, so the second is tracked.
	 */
	public void sendTimerSignature(View v) {
		long now = System.currentTimeMillis();
		if (now - lastTry < MIN_VALID_TIME_BETWEEN_CHECKINS) {
			Analytics.trackInvalidRestarauntCheckinClick(this, currentUser, order.getId());
		}
		lastTry = now;
		onAddressSignatureRequested(order);
	}

	/**
	 * Not cancelable, so the user must choose: "no" dismisses the progress dialog here, while
	 * "yes" leaves it to the listener callbacks.
	 */
	private void sendRestaurantCheckin(final ActionManager.OnActionSentListener listener, final Dialog progressDialog) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setMessage(R.string.are_you_sure_to_to_checkin_this_location);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				actionsManager.sendRestaurantCheckin(order.getId(), listener);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void sendBackpaymentConfirmation(View v) {
		if (order == null) {
			throw new RuntimeException();
		}
		// Backpayment photos go through the camera-or-gallery chooser in takePhoto.
		takePhoto(PhotoType.BACKPAYMENT);
	}

	/**
	 * Check-in photos always use the camera; backpayment offers camera (item 0) or gallery (item
	 * 1), with -1 meaning no item is preselected, and the chooser closes after a pick.
	 */
	private void takePhoto(PhotoType type) {
		if (type == PhotoType.CHECKIN) {
			CameraActivity.startCameraActivityForResult(this, REQUEST_TAKE_PHOTO_FOR_CHECKIN, null, null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.photo_source_title);
			builder.setSingleChoiceItems(new String[]{getString(R.string.photo_source_camera),
							getString(R.string.photo_source_gallery)}, -1,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {

							switch (item) {
								case 0:
									CameraActivity.startCameraActivityForResult(OrderDetailsActivity.this,
											REQUEST_TAKE_PHOTO_FOR_BACKPAYMENT, null, null);
									break;
								case 1:
									Intent intent = CameraUtils.getPickFromGalleryIntent(OrderDetailsActivity.this, false);
									startActivityForResult(intent, REQUEST_SELECT_IMAGE_FOR_BACKPAYMENT);
									break;
								default:
									break;
							}
							dialog.dismiss();
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void verifyPacks() {
		VerifyPacksActivity.startVerifyPacksActivity(this, orderId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The issue-select code is checked before the result code: any result that is not a cancel
		// continues the check-in with the returned address and no confirmation.
		if (requestCode == IssueSelectActivity.REQUEST_CODE_CHECKIN) {
			if (resultCode != RESULT_CANCELED) {
				Address address = (Address) data.getSerializableExtra("RESULT_DATA_ADDRESS");
				checkin(order, address, false);
			}
		} else if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_LAST_ADDRESS_FINISH) {
				finish();
			} else if (requestCode == REQUEST_CODE_CHECKIN_SCANNED) {
				String addressId = data.getStringExtra("address_id");
				String code = data.getStringExtra("code");
				sendCodeChecking(code, addressId, true);
			} else {
				Bitmap photo;
				try {
					// A gallery pick is copied to the camera's temp path first, so both sources
					// are decoded from the same file below.
					if (requestCode == REQUEST_SELECT_IMAGE_FOR_BACKPAYMENT) {
						Uri fileUri = data.getData();
						SelectImageUtils.copyMediaFileToTempFile(this, fileUri);
					}
					photo = CameraUtils.decodePhotoFile(CameraUtils.getTempFilePath(this));
				} catch (Exception e) {
					MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
					return;
				}
				// A missing bitmap shows a message and sends an automatic report instead of
				// uploading.
				if (photo == null) {
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					builder.setMessage(R.string.take_photo_error);
					builder.setCancelable(true);
					builder.create().show();
					Reporter.sendAutoReport("Error while taking photo");
				} else {
					// Restores the action manager (without a redraw) when none is attached yet,
					// such as after the activity was recreated while the camera was open.
					if (actionsManager == null) {
						setCurrentUser(AuthorizationManager.getInstance().getCurrentUser(), false);
					}
					switch (requestCode) {
						case REQUEST_TAKE_PHOTO_FOR_CHECKIN:
							// Looks the address up again by the id saved in checkin.
							sendCheckin(order.getAddress(checkinAddressId).getId(), photo);
							break;
						case REQUEST_TAKE_PHOTO_FOR_BACKPAYMENT:
							// no break here;
						case REQUEST_SELECT_IMAGE_FOR_BACKPAYMENT:
							final Dialog progressDialog = DProgressDialog.show(OrderDetailsActivity.this, null,
									getString(R.string.please_wait));
							// After a sent backpayment the active orders are refreshed and OK
							// leaves for completed orders once no addresses remain; queued and
							// denied results only warn.
							actionsManager.sendBackpayment(order, photo, new ActionManager.OnActionSentListener() {
								@Override
								public void onActionSent() {
									progressDialog.dismiss();
									Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
									builder.setMessage(R.string.backpayment_complete);
									builder.setCancelable(false);
									builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (order.getRemainingAddressesCount() == 0) {
												exitToCompleteOrders();
											}
										}
									});
									builder.create().show();
									if (currentUser != null) {
										currentUser.getCache().getActiveOrders().update();
									}
								}

								@Override
								public void onActionQueued() {
									progressDialog.dismiss();
									Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
									builder.setTitle(R.string.error);
									builder.setMessage(R.string.backpayment_queued);
									builder.setIcon(Icon.WARNING);
									builder.setCancelable(false);
									builder.setPositiveButton(R.string.ok, null);
									builder.create().show();
									refresh();
								}

								@Override
								public void onActionDenied() {
									progressDialog.dismiss();
									Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
									builder.setTitle(R.string.error);
									builder.setMessage(R.string.backpayment_failed);
									builder.setIcon(Icon.WARNING);
									builder.setCancelable(false);
									builder.setPositiveButton(R.string.ok, null);
									builder.create().show();
								}

							});
							break;
					}
				}
			}
		}
	}

	/**
	 * Checks run in order and only the first match acts: an RU van-type courier with an empty
	 * vehicle list is sent to the profile; a denied UK order without a payout account opens the
	 * Stripe dialog; an unapproved courier is asked to fill the profile; a denied order shows its
	 * reason; a first order may need a warning; otherwise the order is accepted.
	 */
	public void acceptOrder(View v) {
		if (BaseLocale.is(Locale.RU)
				&& (currentUser.getTransportType() == User.TransportType.GAZEL)
				&& (currentUser.getVehicles() != null)
				&& currentUser.getVehicles().isEmpty()) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setMessage(R.string.add_vehicle_dialog);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(OrderDetailsActivity.this, ProfileActivity.class);
					intent.putExtra("intent_to_select_transport", true);
					startActivity(intent);
					dialogInterface.dismiss();
				}
			});
			builder.create().show();
		} else if (order.isDenied() && BaseLocale.is(Locale.UK)
				&& TextUtils.isEmpty(currentUser.getStripeAccountId())) {
			StripeDialog.show();
		} else if (!currentUser.isApproved()) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.cannot_accept_title);
			builder.setMessage(R.string.cannot_accept_message);
			builder.setIcon(Icon.WARNING);
			builder.setPositiveButton(R.string.fill_profile, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(OrderDetailsActivity.this, ProfileActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		} else if (order.isDenied()) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.cannot_accept_title);
			builder.setIcon(Icon.WARNING);
			builder.setPositiveButton(R.string.ok, null);
			TextView textView = new TextView(this);
			textView.setTextColor(getResources().getColor(R.color.text_dark_gray));
			// Deny reason is rendered as HTML. A link from which TestUtils extracts a code opens
			// the quiz matching the order type and closes the dialog; any other link opens in a
			// viewer through ACTION_VIEW.
			TextViewUtils.setTextViewHTML(textView, order.getDenyReason(), new TextViewUtils.OnLinkClickListener() {
				@Override
				public void onLinkClicked(String url) {
					String code = TestUtils.getCode(url);
					if (!TextUtils.isEmpty(code)) {
						TestActivity.QuizType quizType = getQuizTypeForOrder(order);
						if (denyReasonDialog != null) {
							denyReasonDialog.dismiss();
						}
						TestActivity.startTestActivity(getCurrentActivity(), code, quizType);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						getCurrentActivity().startActivity(i);
					}
				}
			});
			// Kept in a field so the link handler can dismiss it before opening the quiz.
			denyReasonDialog = new DAlertDialog(this, builder.create(), textView);
			denyReasonDialog.show();
		} else if (shouldShowFirstOrderWarning()) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setMessage(R.string.first_order_accept_warning_text);
			builder.setTitle(R.string.first_order_accept_warning_title);
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendAccept();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		} else{
			sendAccept();
		}
	}

	/**
	 * Drops stored history up to the current version so that an accepted order shows no pending
	 * diff. The start date is passed in epoch milliseconds, as AcceptTask expects.
	 */
	private void sendAccept() {
		ordersList.purgeOrderHistory(order.getId(), order.getVersion());
		long selectedTime = order.getStartDate();
		Analytics.trackResponse(this, currentUser, order);
		new AcceptTask(this, order, selectedTime).execute();
	}

	/**
	 * True only when the locale asks for a first-accept dialog and the current user's completed
	 * list exists and is empty.
	 */
	private boolean shouldShowFirstOrderWarning() {
		boolean shouldShow = false;
		if (LocaleFactory.getInstance().shouldShowDialogOnFirstAccept()) {
			User currentUser = AuthorizationManager.getInstance().getCurrentUser();
			if (currentUser != null && currentUser.getCache() != null &&
					currentUser.getCache().getCompletedOrders() != null &&
					currentUser.getCache().getCompletedOrders().getItems().size() == 0) {
				shouldShow = true;
			}
		}
		return shouldShow;
	}

	/**
	 * Timed takes precedence over buyout, so an order that is both gets TIMED; neither gives
	 * REGULAR.
	 */
	@NonNull
	public static TestActivity.QuizType getQuizTypeForOrder(Order order) {
		TestActivity.QuizType quizType;
		quizType = TestActivity.QuizType.REGULAR;
		if (order.isTimed()) {
			quizType = TestActivity.QuizType.TIMED;
		} else if (order.isBuyout()) {
			quizType = TestActivity.QuizType.BUYOUT;
		}
		return quizType;
	}

	public void cancelAcceptOrder(View v) {
		new RejectTask(this, order).execute();
	}

	/**
	 * Active orders ask for confirmation and then POST an abandon request with the order id off
	 * the main thread, showing the outcome when it returns. Available orders are rejected and
	 * their history purged so no diff remains. Other order types do nothing.
	 */
	public void abandonChangedOrder(View v) {
		if (order.getType() == Order.Type.ACTIVE) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.order_reject_title);
			builder.setMessage(R.string.order_reject_message);
			builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Dialog progressDialog = DProgressDialog.show(OrderDetailsActivity.this,
							getString(R.string.please_wait), getString(R.string.message_sending));
					new AsyncTask<Void, Void, Response>() {

						@Override
						protected Response doInBackground(Void... params) {
							Request request = new Request(Consts.Methods.COURIER_ABANDON);
							request.setHttpMethod("POST");
							request.setUser(currentUser);
							request.addParam("order", orderId);
							return Server.sendRequest(request);
						}

						@Override
						protected void onPostExecute(Response response) {
							progressDialog.dismiss();
							if (response.isSuccessful()) {
								MessageBox.show(R.string.order_reject_title, R.string.order_reject_dispatcher_notified,
										Icon.NONE);
							} else {
								MessageBox.show(R.string.error, R.string.message_not_sent, Icon.WARNING);
							}
						}
					}.execute();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		} else if (order.getType() == Order.Type.AVAILABLE) {
			cancelAcceptOrder(null);
			ordersList.purgeOrderHistory(order.getId(), order.getVersion());
		}
	}

	/**
	 * Purging history up to the current version and clearing previousOrderVersion makes
	 * refreshDiff switch the highlighting off.
	 */
	public void acceptChanges(View v) {
		ordersList.purgeOrderHistory(order.getId(), order.getVersion());
		previousOrderVersion = null;
		refresh();
	}

	public void finishOrder(View v) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setMessage(R.string.finish_order_promt);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new FinishTask(OrderDetailsActivity.this, order).execute();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Rebuilt for the current order id each time the abandon dialog opens.
	 */
	AbandonReasonsList abandonReasonsList;

	public void abandonOrder(View v) {
		abandonReasonsList = new AbandonReasonsList(order.getId());
		OrderAbandonView.showSelectAbandonReasonDialog(this, order, abandonReasonsList);
	}

	/**
	 * True only during a pull-to-refresh, so only those updates report failures in a message box.
	 */
	private boolean forcedUpdateInProgress;

	/**
	 * Registered in onResume on the active and available lists; on completion it only reloads the
	 * order by orderId into the description list, without changing page visibility or the diff.
	 */
	Updatable.OnUpdateListener updateListener = new Updatable.OnUpdateListener() {

		@Override
		public void onUpdateStrated(Updatable updatable) {

		}

		@Override
		public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
		}

		@Override
		public void onUpdateComplete(Updatable updatable) {
			if (orderDetailsAdapter != null && currentUser != null) {
				Order order = currentUser.getCache().getOrder(orderId);
				if (order != null) {
					OrderDetailsActivity.this.order = order;
					orderDetailsAdapter.setOrder(OrderDetailsActivity.this.order);
					orderDetailsAdapter.refresh();
				}
			}
		}
	};

	@Override
	public void onUpdateStrated(Updatable updatable) {
		// The pull-to-refresh spinner also shows for message updates the user did not start.
		if (updatable instanceof MessagesList) {
			pullToRefreshView.setRefreshing(false);
		}
	}

	@Override
	public void onUpdateComplete(Updatable updatable) {
		// An order list update replaces the order when found, recomputes the old version from that
		// list and redraws everything.
		if (updatable instanceof OrdersList) {
			OrdersList list = (OrdersList) updatable;
			Order newOrder = list.getOrder(orderId);
			if (newOrder != null) {
				order = newOrder;
				onOrderSet(order);
			}
			previousOrderVersion = getPreviousVersion(order, list);
			refresh();
		} else if (updatable instanceof MessagesList) {
			// Waits until neither message list is still updating, so the two updates started by
			// updateMessages lead to one rebuild.
			if (!inboxMessage.isUpdateInProgress() && !outboxMessage.isUpdateInProgress()) {
				forcedUpdateInProgress = false;
				pullToRefreshView.onRefreshComplete();
				refreshNotifications();
			}
		}

	}

	@Override
	public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
		if (updatable instanceof MessagesList) {
			// The error box appears only for a user-started pull; the flag is reset once both
			// lists have stopped.
			if (!inboxMessage.isUpdateInProgress() && !outboxMessage.isUpdateInProgress()) {
				pullToRefreshView.onRefreshComplete();
				refresh();
				if (forcedUpdateInProgress) {
					MessageBox.show(R.string.fetch_messages_unknown_error, Icon.WARNING);
				}
				forcedUpdateInProgress = false;
			}

		}
	}

	@Override
	public void onActionSent(String orderId, String addressId) {
		// Queue callback; only actions for the order shown here cause a redraw.
		if (order != null && order.getId().equals(orderId)) {
			refresh();
		}
	}

	@Override
	public void onNewNotificationAboutOrder(String orderId) {
		// Ids are compared ignoring case; the rebuild is posted to the main thread handler so the
		// list is changed on the UI thread.
		if (orderId != null && orderId.equalsIgnoreCase(this.orderId)) {
			mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					refreshNotifications();
				}
			});
		}
	}

	@Override
	public void onCurrentUserChanged(User newUser) {
		setCurrentUser(newUser, true);
	}

	/**
	 * Callers attach the message lists first, since both fields are dereferenced here.
	 */
	private void updateMessages() {
		inboxMessage.update();
		outboxMessage.update();
	}

	/**
	 * Refreshes both order lists, then returns to the orders screen on the completed tab, clearing
	 * the activities above it.
	 */
	private void exitToCompleteOrders() {
		if (currentUser != null) {
			currentUser.getCache().getActiveOrders().update();
			currentUser.getCache().getCompletedOrders().update();
		}
		Intent intent = new Intent(this, OrdersActivity.class);
		intent.putExtra("page", OrdersActivity.pageOf(OrdersActivity.PAGE_COMPLETED));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void showTimer() {
		showTimer(true);
	}

	/**
	 * Uses getTimerIndex, which is -1 for untimed orders.
	 */
	public void showTimer(boolean animate) {
		contentContainer.setCurrentItem(getTimerIndex(), animate);
	}

	/**
	 * Sends the signature for the start address as the first one (false), then switches to page 1.
	 */
	@Override
	public void onFirstSignatureRequested(Order order) {
		HandSignatureActivity.sendSignature(this, order, order.getStartAdress(), false);
		contentContainer.setCurrentItem(1);
	}

	@Override
	public void onAddressSignatureRequested(Order order) {
		// Restaurant check-in goes ahead only with location enabled; otherwise the no-location
		// message receives a runnable that continues the check-in.
		if (Locator.isLocationEnabled(this)) {
			sendRestaurantCheckin();
		} else {
			Locator.showNoLocationMessage(this, new Runnable() {
				@Override
				public void run() {
					sendRestaurantCheckin();
				}
			});
		}
	}

	@Override
	public void onLastSignatureRequested(Order order) {
		// Same start address as the first signature, this time marked as last (true).
		HandSignatureActivity.sendSignature(this, order, order.getStartAdress(), true);
	}

	@Override
	public void onNewPromise(User user, Order order, Address address) {
		refresh();
	}

	/**
	 * Pins the footer to the bottom of the description layout with a 4 dp shadow above it and lays
	 * the list out above the footer so its last rows are not covered. The footer id is set first
	 * because both ABOVE rules refer to it; the list's existing params must be RelativeLayout
	 * params for the cast to work.
	 */
	private void configureStickyAcceptButton() {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.shadow);
		orderFooterView.setId(R.id.footerView);
		orderFooterView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(4));
		imageParams.addRule(RelativeLayout.ABOVE, R.id.footerView);
		RelativeLayout.LayoutParams recyclerParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
		recyclerParams.addRule(RelativeLayout.ABOVE, R.id.footerView);
		recyclerView.setLayoutParams(recyclerParams);
		descriptionView.addView(orderFooterView, footerParams);
		descriptionView.addView(imageView, imageParams);
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onError(Consts.Errors error) {
		// The code check-in's progress dialog is local to sendCodeChecking; this field is never
		// assigned, so there is only something to dismiss if one was set.
		if (codeProgressDialog != null) {
			codeProgressDialog.dismiss();
		}
	}

	/**
	 * With QR the scanner is opened; a scanned result returning under REQUEST_CODE_CHECKIN_SCANNED
	 * is sent with withQr true. Without QR the typed code is sent at once.
	 */
	public void startCodeCheckIn(String code, String addressId, boolean withQr) {
		Log.d("CODE CHECKIN", "start code checkin code: "+ code +" addressId:  "+ addressId + "with qr: " + withQr);
		if (withQr) {
			QrScannerActivity.sendQrCheckin(this, order, addressId);
		}
		else {
			sendCodeChecking(code, addressId, false);
		}
	}

	/**
	 * Gets the action manager from the user current at call time. Sent: confirms and refreshes
	 * active orders, and when the order held here shows 1 remaining address it records completion
	 * and finishes the activity. Queued: warns and redraws. Denied: reports a wrong code.
	 */
	private void sendCodeChecking(String code, String addressId, boolean withQr) {
		Log.d("CODE CHECKIN", "sendCodeChecking code: "+ code +" addressId:  "+ addressId + "with qr: " + withQr);
		final Dialog progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
		ActionManager actionManager = AuthorizationManager.getInstance().getCurrentUser().getActionsManager();
		ActionManager.OnActionSentListener listener = new ActionManager.OnActionSentListener() {
			@Override
			public void onActionSent() {
				progressDialog.dismiss();

				MessageBox.show(R.string.title_code_sent_success, Icon.INFO);
				User currentUser = AuthorizationManager.getInstance().getCurrentUser();
				if (currentUser != null) {
					currentUser.getCache().getActiveOrders().update();
					if (order.getRemainingAddressesCount() == 1) {
						mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								User currentUser = AuthorizationManager.getInstance().getCurrentUser();
								Analytics.trackOrderComplete(OrderDetailsActivity.this, currentUser, order);
								DApplication.getInstance().getAppirater().userDidSignificantEvent(true);
							}
						});
						finish();
					}
				}
			}

			@Override
			public void onActionQueued() {
				progressDialog.dismiss();
				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.checkin_queued);
				builder.setIcon(Icon.WARNING);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
				refresh();
			}

			@Override
			public void onActionDenied() {
				progressDialog.dismiss();
				String errorMessage = getString(R.string.error_wrong_hold_code);
				MessageBox.show(errorMessage, Icon.WARNING);
			}

		};
		actionManager.sendCodeCheckin(order.getId(), addressId, code, withQr, listener);
	}

	/**
	 * Selects the photo source in takePhoto: CHECKIN uses the camera only, BACKPAYMENT offers
	 * camera or gallery.
	 */
	private enum PhotoType {
		CHECKIN,
		BACKPAYMENT
	}

	private OrderFooterView orderFooterView;

	private RecyclerView recyclerView;

	/**
	 * Returns null when the app config has no instruction set; otherwise resolves each instruction
	 * id of the order and keeps only those found with non-empty data, so unknown ids are dropped.
	 * onCreate treats null and empty alike.
	 */
	private List<Instruction> getInstructionsFromOrder(Order order) {
		ArrayList<Instruction> result = new ArrayList<>();
		Instructions instructions = AppConfig.getInstance().getCourierInstructions();
		if (instructions == null){
			result = null;
		}
		else {
			for (String instructionStr : order.getCourierInstructions()) {
				Instruction instr = AppConfig.getInstance().getCourierInstructions().getInstruction(instructionStr);
				if (instr != null && !TextUtils.isEmpty(instr.getData())) {
					result.add(instr);
				}
			}
		}
		return result;
	}

	private ActionManager actionsManager;
	/**
	 * Set and cleared together with outboxMessage by setCurrentUser; null while no user is
	 * attached.
	 */
	private MessagesList inboxMessage;
	private MessagesList outboxMessage;
	private TransactionsView transactionsView;
	private ViewGroup notificationsView;
	/**
	 * Starts as the intent's copy and is replaced by cached copies on resume and on list updates.
	 */
	private Order order;
	private RateClientView rateClientView;
	private TimerView timerView;
	private InstructionsView instructionsView;
	private DProgressDialog codeProgressDialog;
}
