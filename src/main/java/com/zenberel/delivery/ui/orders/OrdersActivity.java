/*
 * Shows a courier's orders as swipeable tabs: an optional archive tab, then the available,
 * accepted, active and completed lists. On each resume and user change, refresh picks the
 * signed-in user's cache (or the default cache when signed out), gives each list view its order
 * list, starts updates for lists that need them and subscribes to active-order updates. Those
 * updates keep the active tab's title count and pulsing colour current. Signed-out users get login
 * and registration buttons instead of tabs and swiping. A selection started in the available list
 * locks the tabs until the archive button archives the chosen orders or back cancels.
 */
package com.zenberel.delivery.ui.orders;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AppConfig;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.OrdersList;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.authorization.AuthorizationActivity;
import com.zenberel.delivery.ui.authorization.RegistrationActivity;
import com.zenberel.delivery.ui.help.SelectRegionDialog;
import com.zenberel.delivery.ui.help.TopicsActivity;
import com.zenberel.delivery.ui.profile.ReccommenderSelectManager;
import com.zenberel.delivery.ui.profile.RecommenderSelectView;
import com.zenberel.delivery.ui.util.ApplicationUpdateDialog;
import com.zenberel.delivery.ui.util.NoOsSupportDialog;
import com.zenberel.utils.ButtonPlus;
import com.zenberel.utils.EventManager;
import com.zenberel.utils.LinkableTextView;
import com.zenberel.utils.Log;
import com.zenberel.utils.MyViewPager;
import com.zenberel.utils.pageindicator.IndicatedPagerAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens to three sources: user changes, which re-point the cache; selection events from the
 * available list; and active-order list updates, which redraw the active tab. The user and update
 * listeners are added on resume and removed on pause.
 */
public class OrdersActivity  extends BaseActivity  implements AuthorizationManager.OnCurrentUserChangedListener, OnOrdersSelectedListener, Updatable.OnUpdateListener {
	/**
	 * Extra holding a raw pager position in which the archive tab, when present, counts as
	 * position 0.
	 */
	public static final String INTENT_PARAMETER_PAGE = "page";
	/**
	 * Default-preferences key for the flag that records the first-run region dialog as shown.
	 */
	public static final String SET_REGION_SHOWN = "setRegionShown";
	/** Tabs in the order onCreate adds them after the optional archive tab; pass them through pageOf. */
	public static final int PAGE_AVAILABLE = 0, PAGE_ACCEPTED = 1, PAGE_ACTIVE = 2, PAGE_COMPLETED = 3;

	/** The "page" extra that opens the given tab: one place further right when the archive tab comes first. */
	public static int pageOf(int tab) {
		return LocaleFactory.getInstance().isArchiveEnabled() ? tab + 1 : tab;
	}
	/**
	 * Pager position requested by the intent, the saved state or the default. Swiping does not
	 * change it, so onSaveInstanceState stores the last requested position.
	 */
	private int displayedPage;
	private ActivityBar activityBar;
	private ViewGroup editBar;
	private TabLayout pageIndicator;
	private MyViewPager contentContainer;
	private View authView;

	private Adapter adapter;
	private ArchiveListView archievedOrders;
	private OrdersListView availableOrders;
	private OrdersListView activeOrders;
	private OrdersListView completedOrders;
	private OrdersListView acceptedOrders;
	private ButtonPlus archiveButton;
	/**
	 * The four list views in tab order, without the archive view. Index equals pager position
	 * minus one when the archive tab is present.
	 */
	private List<OrdersListView> pages;
	/**
	 * Set only by refresh. It stays null until the first refresh runs, which is why the lifecycle
	 * methods check it.
	 */
	private CacheManager cache;
	/**
	 * Kept so the running pulse can be cancelled before a new one starts and when the activity is
	 * destroyed.
	 */
	private ObjectAnimator activeTabAnimator;

	/**
	 * Read once when the activity is built. getActiveOrdersTabIndex and pageOf query LocaleFactory
	 * again on each call.
	 */
	private boolean isArchiveEnabled = LocaleFactory.getInstance().isArchiveEnabled();

	/**
	 * Attached to the completed-orders list only while resumed. After each completed update it may
	 * show the recommender-selection dialog and then the invite-friends dialog.
	 */
	Updatable.OnUpdateListener completedOrdersUpdateListener = new Updatable.OnUpdateListener() {

		@Override
		public void onUpdateStrated(Updatable u) {

		}

		@Override
		public void onUpdateFailed(Updatable u, Consts.Errors error) {

		}

		@Override
		public void onUpdateComplete(Updatable u) {
			
			Context activity = OrdersActivity.this;
			if (ReccommenderSelectManager.userMustSelectRecommenders(activity, AuthorizationManager.getInstance().getCurrentUser())) {
				RecommenderSelectView.showSelectRecommenderDialog(activity);
				// Recorded right after the dialog is shown, whatever the user then does in it.
				ReccommenderSelectManager.setDialogShowed(activity);
			}
			if (EventManager.shouldShowInviteFriendsDialog()) {
				EventManager.showInviteFriendsDialog();
			}
		}
	};
	
	/**
	 * Active tab position: 2 without the archive tab, 3 with it. This is the same value as
	 * pageOf(PAGE_ACTIVE).
	 */
	private int getActiveOrdersTabIndex() {
		return LocaleFactory.getInstance().isArchiveEnabled() ? 3 : 2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_activity);

		activityBar = (ActivityBar) findViewById(R.id.activityBar);
		editBar = (ViewGroup) findViewById(R.id.editBar);
		archiveButton = (ButtonPlus) findViewById(R.id.arhiveButton);

		pageIndicator = (TabLayout) findViewById(R.id.pageIndicator);
		contentContainer = (MyViewPager) findViewById(R.id.contentContainer);
		authView = findViewById(R.id.authView);
		Button loginView = (Button) findViewById(R.id.loginView);
		Button regView = (Button) findViewById(R.id.regView);
		loginView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrdersActivity.this, AuthorizationActivity.class);
				startActivity(i);
			}
		});
		regView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.trackRegistrationAction(OrdersActivity.this, "", Analytics.RegistrationAction.OPENED_REGISTRATION_FORM, null);
				Intent i = new Intent(OrdersActivity.this, RegistrationActivity.class);
				startActivity(i);
			}
		});
		
		activityBar.setTitle(getString(R.string.activity_title_orders));
		
		editBar.setVisibility(View.GONE);

		// Precedence is the intent extra, then saved state, then the available tab as default
		// (position 1 with the archive tab, 0 without).
		if (getIntent().hasExtra(INTENT_PARAMETER_PAGE)) {
			displayedPage = getIntent().getIntExtra(INTENT_PARAMETER_PAGE, 0);
		} else if (savedInstanceState != null) {
			displayedPage = savedInstanceState.getInt("displayedType");
		} else {
			displayedPage = isArchiveEnabled ? 1 : 0;
		}

		activityBar.addButton(R.drawable.ic_help_white_24dp, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrdersActivity.this, TopicsActivity.class);
				startActivity(intent);
			}
		}).setId(R.id.aboutButton);

		adapter = new Adapter();

		archievedOrders = new ArchiveListView(this, null);
		availableOrders = new AvailableOrdersListView(this);
		availableOrders.setTexts(R.string.empty_list_available, R.string.updated_available, true);
		activeOrders = new OrdersListView(this);
		activeOrders.setTexts(R.string.empty_list_active, R.string.updated_active, true);
		completedOrders = new OrdersListView(this);
		completedOrders.setTexts(R.string.empty_list_completed, R.string.updated_completed, false);
		acceptedOrders = new OrdersListView(this);
		acceptedOrders.setTexts(R.string.empty_list_accepted, R.string.updated_accepted, false);

		pages = new ArrayList<OrdersListView>();
		pages.add(availableOrders);
		pages.add(acceptedOrders);
		pages.add(activeOrders);
		pages.add(completedOrders);

		// Added first, so the archive takes position 0 and every list tab moves one place right.
		if (isArchiveEnabled) {
			adapter.addView(archievedOrders, getString(R.string.tab_archive));
		}
		adapter.addView(availableOrders, getString(R.string.tab_available));
		adapter.addView(acceptedOrders, getString(R.string.tab_accepted));
		adapter.addView(activeOrders, getString(R.string.tab_active));
		adapter.addView(completedOrders, getString(R.string.tab_completed));

		contentContainer.setAdapter(adapter);
		pageIndicator.setupWithViewPager(contentContainer);
		// The page listener is attached after this call, so the first page's visibility is set in
		// onResume.
		contentContainer.setCurrentItem(displayedPage);
		// The tab moved to becomes the one whose updates are announced, as onResume does for the
		// tab shown first.
		contentContainer.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int pageIndex = position - (isArchiveEnabled ? 1 : 0);
				for (int i = 0; i < pages.size(); i++) {
					pages.get(i).setVisible(i == pageIndex);
				}
			}
		});
		// Only the available list reports selection, so selection mode can start only there.
		availableOrders.setOnOrdersSelectedListener(this); 

		archiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endOrdersSelection();
			}
		});

		// Initial state before the first refresh, which sets it again from the current user.
		showAuthorizationButton(AuthorizationManager.getInstance().getCurrentUser() == null);

		pageIndicator.setTabMode(TabLayout.MODE_SCROLLABLE);
		pageIndicator.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
		pageIndicator.setTabTextColors(
				getResources().getColor(R.color.white_50),
				getResources().getColor(R.color.white)
		);
	}

	/**
	 * true means signed out: the login and register view replaces the tab strip, and swiping is
	 * disabled.
	 */
	public void showAuthorizationButton(boolean val) {
		authView.setVisibility(val ? View.VISIBLE : View.GONE);
		pageIndicator.setVisibility(val ? View.GONE : View.VISIBLE);
		contentContainer.setPagingEnabled(!val);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The field falls back to 0 when the extra is absent. The pager moves only when a page
		// is requested.
		displayedPage = intent.getIntExtra(INTENT_PARAMETER_PAGE, 0);
		if (intent.hasExtra(INTENT_PARAMETER_PAGE)) {
			contentContainer.setCurrentItem(displayedPage);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle s) {
		super.onSaveInstanceState(s);
		s.putInt("displayedType", displayedPage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause so user changes reach the activity only while it is
		// resumed.
		AuthorizationManager.getInstance().addOnCurrentUserChangedListener(this);

		// Runs first because it sets cache, which the completed-orders listener below depends on.
		refresh();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// This is shown at most once for signed-out users. The flag is written as soon as the
		// dialog is shown, whatever the user picks. On this first-run dialog the "not listed" choice
		// is offered (shouldUnselect), which clears the flag again for the next start.
		if (AuthorizationManager.getInstance().getCurrentUser() == null && !sp.getBoolean(SET_REGION_SHOWN, false)) {
			SelectRegionDialog.show(this, true, new SelectRegionDialog.RegionSelectedListener() {

				@Override
				public void onRegionUnchanged() {

				}

				@Override
				public void onRegionChanged(Region region) {
					refresh();
				}

				@Override
				public void onRegionChangeFailed() {

				}
			});
			// commit writes the flag at once, before the user has chosen a region.
			sp.edit().putBoolean(SET_REGION_SHOWN, true).commit();
		}

		// Each list view receives the activity's resume, and onPause does the same for pause.
		archievedOrders.onResume();
		availableOrders.onResume();
		activeOrders.onResume();
		completedOrders.onResume();
		acceptedOrders.onResume();

		// Re-attached on each resume because onPause removes it.
		if (cache != null && cache.getCompletedOrders() != null) {
			cache.getCompletedOrders().addOnUpdateListener(completedOrdersUpdateListener);
		}

		// pages holds no archive view, so the archive tab shifts pager positions by one.
		int pageIndex = contentContainer.getCurrentItem() - (isArchiveEnabled ? 1 : 0);
		// A negative index means the archive tab is showing, and it has no entry in pages.
		if (pageIndex >= 0) {
			pages.get(pageIndex).setVisible(true);
		}

		if (EventManager.shouldShowInviteFriendsDialog()) {
			EventManager.showInviteFriendsDialog();
		}

		// These checks run on every resume, after the lists are set up, in this order.
		checkNoOsSupport();
		checkUpdatesAvailable();
		checkImportantReminders();
	}

	private void checkNoOsSupport() {
		NoOsSupportDialog.showNoOsSupportDialog(this);
	}

	private void checkUpdatesAvailable() {
		if (ApplicationUpdateDialog.shouldShowUpdateDialog(
				this,
				AppConfig.getInstance().getLatestBuild(),
				AppConfig.getInstance().getLatestAndroidApkUrl())
		) {
			ApplicationUpdateDialog.show(this, AppConfig.getInstance().getLatestAndroidApkUrl());
		}
	}

	private void checkImportantReminders() {
		// The shown flag lives on the application object, so the reminder appears at most once
		// while that flag stays true.
		if (!DApplication.getInstance().isImportantReminderShown()) {

			User currentUser = AuthorizationManager.getInstance().getCurrentUser();
			if (currentUser != null && currentUser.isReminderActive() && currentUser.getReminderObj().isImportant()) {

				LinkableTextView textView = new LinkableTextView(OrdersActivity.this);
				textView.setLinkableText(currentUser.getReminderObj().getText());
				textView.setLinkTextColor(getResources().getColor(R.color.grass));

				Messenger.MessageBuilder builder =
						new Messenger.MessageBuilder().setTitle(R.string.important_reminder_title);

				final DAlertDialog alertDialog = new DAlertDialog(OrdersActivity.this, builder.create(), textView);
				alertDialog.show();

				// Marked as shown as soon as it appears, not when it is dismissed.
				DApplication.getInstance().setImportantReminderShown(true);

				// Following a link in the reminder text closes the dialog.
				textView.setNavigationListener(new LinkableTextView.NavigationListener() {
					@Override
					public void onNavigationHappen() {
						alertDialog.dismiss();
					}
				});
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		// Skipped when the app id resource is an empty string.
		if (!getString(R.string.facebook_app_id).isEmpty()) {
			AppEventsLogger.deactivateApp(this, "com.delivery.china");
		}
		
		AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
		// Detaches from the current cache's active list so its updates stop reaching the activity
		// while paused.
		stopObservingActiveOrders();

		archievedOrders.onPause();
		availableOrders.onPause();
		activeOrders.onPause();
		completedOrders.onPause();
		acceptedOrders.onPause();

		// All four list tabs are hidden, and onResume shows only the current one again. The
		// archive view is not in this set.
		availableOrders.setVisible(false);
		activeOrders.setVisible(false);
		completedOrders.setVisible(false);
		acceptedOrders.setVisible(false);

        if (cache != null && cache.getCompletedOrders() != null) {
            cache.getCompletedOrders().removeOnUpdateListener(completedOrdersUpdateListener);
        }
	}

	/**
	 * Does nothing unless resumed. Removing before adding keeps a single registration when refresh
	 * runs several times.
	 */
	private void startObservingActiveOrders() {
		if (isResumedLegacy() && cache != null) {
			OrdersList activeOrders = cache.getActiveOrders();
			if (activeOrders != null) {
				activeOrders.getUpdateObserver().removeListener(this);
				activeOrders.getUpdateObserver().addListener(this);
			}
		}
	}

	private void stopObservingActiveOrders() {
		if (cache != null) {
			OrdersList activeOrders = cache.getActiveOrders();
			if (activeOrders != null) {
				activeOrders.getUpdateObserver().removeListener(this);
			}
		}
	}

	/**
	 * While true, refresh does nothing, so the lists being edited keep their data until selection
	 * ends.
	 */
	private boolean isInSelectionMode = false;

	/**
	 * Detaches from the old cache's active list, then picks the user's cache or the default one.
	 * It gives each view its list, re-attaches to the new active list, starts updates that are due
	 * and redraws the active tab.
	 */
	private void refresh() {
		if (!isInSelectionMode) {
			stopObservingActiveOrders();

			User currentUser = AuthorizationManager.getInstance().getCurrentUser();	
			if (currentUser == null) {
				// Signed out: the shared default cache supplies every list.
				cache = CacheManager.getDefaultManager();
			} else {
				cache = currentUser.getCache();
			}
			if (isArchiveEnabled) {
				// The archive view is given the same available-orders list as the available tab.
				archievedOrders.setList(cache.getAvailableOrders());
			}

			showAuthorizationButton(currentUser == null);

			availableOrders.setList(cache.getAvailableOrders());
			activeOrders.setList(cache.getActiveOrders());
			completedOrders.setList(cache.getCompletedOrders());
			acceptedOrders.setList(cache.getAcceptedOrders());

			// Must follow the cache switch so the listener goes on the new active list, not the
			// old one.
			startObservingActiveOrders();

			// Each list updates only if it exists and reports needsUpdate. A null list is skipped.
			if (cache.getAvailableOrders() != null && cache.getAvailableOrders().needsUpdate()) {
				cache.getAvailableOrders().update();
			}
			if (cache.getActiveOrders() != null && cache.getActiveOrders().needsUpdate()) {
				cache.getActiveOrders().update();
			}
			if (cache.getCompletedOrders() != null && cache.getCompletedOrders().needsUpdate()) {
				cache.getCompletedOrders().update();
			}
			if (cache.getAcceptedOrders() != null && cache.getAcceptedOrders().needsUpdate()) {
				cache.getAcceptedOrders().update();
			}

			// Redraws the tab for the new cache's active count straight away, without waiting for
			// an update.
			refreshActiveOrdersTabIndication();
		}
	}

	/**
	 * Cancels any running pulse. With active orders, the tab gets a bold custom title whose colour
	 * cycles from white_50 to bright_yellow over 1000 ms and back, forever. With none, the tab
	 * reverts to its default view.
	 */
	private void refreshActiveOrdersTabIndication() {
		if (activeTabAnimator != null) {
			activeTabAnimator.cancel();
			activeTabAnimator = null;
		}
		if (adapter.getActiveOrdersCount() > 0) {
			TextView tabTitleView = new TextView(this);
			// The title already carries the count prefix, so 3 active orders give "(3) " followed
			// by the uppercased tab name.
			tabTitleView.setText(adapter.getPageTitle(getActiveOrdersTabIndex()).toString().toUpperCase());

			ObjectAnimator colorAnim = ObjectAnimator.ofInt(tabTitleView, "textColor",
					ContextCompat.getColor(this, R.color.white_50),
					ContextCompat.getColor(this, R.color.bright_yellow)
			);
			colorAnim.setEvaluator(new ArgbEvaluator());
			colorAnim.setDuration(1000);
			colorAnim.setRepeatCount(ObjectAnimator.INFINITE);
			colorAnim.setRepeatMode(ObjectAnimator.REVERSE);
			colorAnim.start();
			activeTabAnimator = colorAnim;

			tabTitleView.setTypeface(tabTitleView.getTypeface(), Typeface.BOLD);
			// Clears the old custom view before the new one is set.
			pageIndicator.getTabAt(getActiveOrdersTabIndex()).setCustomView(null);
			pageIndicator.getTabAt(getActiveOrdersTabIndex()).setCustomView(tabTitleView);
		} else {
			pageIndicator.getTabAt(getActiveOrdersTabIndex()).setCustomView(null);
		}
	}

	/**
	 * Holds a fixed set of views in add order. instantiateItem re-adds the same view object each
	 * time, so a page keeps its state across scrolling.
	 */
	private class Adapter extends IndicatedPagerAdapter {
		private LinkedList<String> titles = new LinkedList<String>();
		private LinkedList<View> views = new LinkedList<View>();

		public void addView(View view, String title) {
			views.add(view);
			titles.add(title);
		}
		
		@Override public int getCount() {
			return views.size();
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		/**
		 * Size of the active list in the activity's current cache, or 0 when there is no cache or
		 * no list.
		 */
		private int getActiveOrdersCount() {
			if (OrdersActivity.this.cache != null) {
				OrdersList activeOrders = OrdersActivity.this.cache.getActiveOrders();
				if (activeOrders != null) {
					return activeOrders.getItems().size();
				}
			}

			return 0;
		}

		/**
		 * Only the active tab gains a count prefix. With 2 active orders, its title becomes "(2) "
		 * plus its stored title, and every other tab keeps its plain title.
		 */
		@Override public CharSequence getPageTitle(final int position) {
			if (getActiveOrdersCount() > 0 && position == getActiveOrdersTabIndex()) {
				return "(" + getActiveOrdersCount() + ") " + titles.get(position);
			}

			return titles.get(position);
		}

		/**
		 * Marks the active tab only while it has at least one order.
		 */
		@Override public boolean isPageIndicated(int position) {
			return position == getActiveOrdersTabIndex() && getActiveOrdersCount() > 0;
		}
	}

	@Override
	public void onBackPressed() {
		// Back ends selection and reloads the list without archiving anything, instead of leaving
		// the activity.
		if (isInSelectionMode) {
			availableOrders.endSelectionMode();
			availableOrders.reload();
			onOrdersSelectionCancelled();

		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onOrdersSelectionStarted() {
		if (!isInSelectionMode) {
			this.isInSelectionMode = true;
			editBar.setVisibility(View.VISIBLE);
			activityBar.setVisibility(View.GONE);
			contentContainer.setPagingEnabled(false);

			// Consumes every touch on the tab strip so the tab cannot change during selection.
			pageIndicator.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	@Override
	public void onOrdersSelectionCancelled() {
		if (isInSelectionMode) {
			this.isInSelectionMode = false;
			editBar.setVisibility(View.GONE);
			activityBar.setVisibility(View.VISIBLE);
			contentContainer.setPagingEnabled(true);

			pageIndicator.setOnTouchListener(null);
		}
	}

	/**
	 * Marks each selected order archived, restores the bars and paging, refreshes the archive
	 * view, reloads the available list and re-saves that list in the cache. Does nothing outside
	 * selection mode.
	 */
	public void endOrdersSelection() {
		if (isInSelectionMode) {
			this.isInSelectionMode = false;
			List<Order> orders = this.availableOrders.endSelectionMode();

			// endSelectionMode returns the orders that were selected, and each one is marked
			// archived below.
			Log.d("Sent to archive " + orders.size() + " orders");

			for (Order order : orders) {
				order.setArchived(true);
			}

			editBar.setVisibility(View.GONE);
			activityBar.setVisibility(View.VISIBLE);
			contentContainer.setPagingEnabled(true);

			pageIndicator.setOnTouchListener(null);

			this.archievedOrders.refresh();
			this.availableOrders.reload();
			// Stores the available list again so the archived flags set above are kept.
			cache.resaveOrdersList( cache.getAvailableOrders());
		}
	}

	/**
	 * Moves the completed-orders listener from the old cache's list to the new one. Removal has to
	 * happen before refresh replaces cache.
	 */
	@Override public void onCurrentUserChanged(User newUser) {
		if (cache != null && cache.getCompletedOrders() != null) {
			cache.getCompletedOrders().removeOnUpdateListener(completedOrdersUpdateListener);
		}
		refresh();
		if (cache != null && cache.getCompletedOrders() != null) {
			cache.getCompletedOrders().addOnUpdateListener(completedOrdersUpdateListener);
		}
	}

	@Override
	protected void onDestroy() {
		if (activeTabAnimator != null) {
			activeTabAnimator.cancel();
			activeTabAnimator = null;
		}
		super.onDestroy();
	}

	@Override
	public void onUpdateStrated(Updatable u) {
		
	}

	/**
	 * Called for the active-orders list observed by startObservingActiveOrders, so the tab count
	 * and pulse follow each update.
	 */
	@Override
	public void onUpdateComplete(Updatable u) {
		refreshActiveOrdersTabIndication();
	}

	@Override
	public void onUpdateFailed(Updatable u, Consts.Errors error) {
		
	}
}
