/*
 * Shows one orders list with a pull-to-refresh header, a message area and a loading indicator, and
 * keeps them in step with an OrdersList. setList picks an adapter by the list's concrete type and
 * subscribes to its updates. onResume and onPause attach and detach the update and connectivity
 * listeners. refresh() decides which of the list, message and spinner are visible from
 * connectivity, cache, progress and error state, and every update callback ends by calling it.
 * Taps open order details; long presses start a multi-select mode that endSelectionMode ends.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AcceptedOrders;
import com.zenberel.delivery.model.ActiveOrders;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.AvailableOrders;
import com.zenberel.delivery.model.CompletedOrders;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.OrdersList;
import com.zenberel.delivery.model.PageableAdapter;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.util.SnackbarHelper;
import com.zenberel.utils.CountableTitle;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.SharedDateFormatter;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;
import com.zenberel.utils.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives update callbacks from the current OrdersList and connectivity changes, and redraws
 * through refresh() for each of them.
 */
class OrdersListView extends RelativeLayout implements Updatable.OnUpdateListener, InternetConnection.OnConnectionStatusChanged {

	/**
	 * Shared by every instance and used for both the empty-list message and the pull header
	 * subtitle; its pattern comes from a string resource read when the class loads.
	 */
	private static final SimpleDateFormat updateDateFormatter = new SimpleDateFormat(DApplication.getInstance().getApplicationContext().getString(R.string.full_dotted));

	static {
		updateDateFormatter.setTimeZone(TimeZone.getDefault());
		// Month and day names come from SharedDateFormatter rather than the default locale
		// symbols.
		updateDateFormatter.setDateFormatSymbols(SharedDateFormatter.getDateFormatSymbols());
	}

	private ViewGroup messageContainer;
	private ProgressBar loadingIndicator;
	private TextView messageView;
	private PullToRefreshListView pullToRefreshView;
	private ListView listView;
	private OrdersList list;
	private PageableAdapter<Order> adapter;

	/**
	 * String resource ids supplied through setTexts; emptyListPlaceholder must be a format string
	 * taking the last-update date.
	 */
	private int emptyListPlaceholder;
	private int updatedMessagePlaceholder;
	private boolean printNewCount;
	/**
	 * True only between a user pull and the update's end, so only a failed pull, not a background
	 * update, shows an error dialog.
	 */
	private boolean forcedUpdateInProgress;
	
    /**
     * Set from outside; only a visible view shows the "updated" snackbar.
     */
    private boolean visible;

    private OnOrdersSelectedListener ordersSelectedListener;

	public OrdersListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.list, this, true);

		pullToRefreshView = (PullToRefreshListView)findViewById(R.id.list);
		listView = pullToRefreshView.getRefreshableView();
		messageContainer = (ViewGroup)findViewById(R.id.messageContainer);
		loadingIndicator = (ProgressBar)findViewById(R.id.loadingIndicator);
		messageView = (TextView)findViewById(R.id.messageView);

		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// With no connection the user is told and the header spinner stops at once instead
				// of waiting for an update.
				if (InternetConnection.notifyUserIfNoConnection((Activity)getContext()))
					pullToRefreshView.onRefreshComplete();
				else if (getList() != null) {
					// Set before update() so that onUpdateFailed can tell this failure came from a
					// pull.
					forcedUpdateInProgress = true;
					getList().update();
				}
			}
		});
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is shifted by the pull-to-refresh header
                Order order = adapter.getItem(position - 1);

                if (order != null) {
                    // In selection mode a tap toggles the order's selection instead of opening it.
                    if (adapter.isInSelectionMode()) {
                        if (adapter.isItemSelected(order)) {
                            adapter.deselectItem(order);
                        } else {
                            adapter.selectItem(order);
                        }
                        // Needed so the cells redraw with their new selection state.
                        adapter.notifyDataSetChanged();
                    } else {
                        Analytics.trackOrderFunnelEvent(Analytics.OrderFunnelEvent.OPEN_DETAILS, order.getId());

						Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
						// The whole Order object travels in the intent under the key "order".
						intent.putExtra("order", order);
						getContext().startActivity(intent);
                    }
                }
            }
        });
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same header offset of one as the tap handler.
                Order order = adapter.getItem(position - 1);

                // Selection needs a listener, a tapped order, a signed-in user and archiving
                // enabled for the locale; otherwise the long press is ignored.
                if (ordersSelectedListener != null && order != null && AuthorizationManager.getInstance().getCurrentUser() != null && LocaleFactory.getInstance().isArchiveEnabled()) {
                    adapter.startSelectionMode();
                    adapter.selectItem(order);
                    adapter.notifyDataSetChanged();
                    ordersSelectedListener.onOrdersSelectionStarted();
                    // Returning true consumes the press, so the item click handler does not also
                    // fire.
                    return true;
                } else {
                    return false;
                }
            }
        });
	}

	public void setTexts(int emptyListPlaceholder, int updatedMessagePlaceholder, boolean printNewCount) {
		this.emptyListPlaceholder = emptyListPlaceholder;
		this.updatedMessagePlaceholder = updatedMessagePlaceholder;
		this.printNewCount = printNewCount;
	}

	/**
	 * Removing before adding keeps the listener from being registered twice when onResume runs
	 * again without a pause.
	 */
	public void onResume() {
		if (getList() != null) {
			getList().removeOnUpdateListener(this);
			getList().addOnUpdateListener(this);
		}
		InternetConnection.addOnConnectionStatusChanged(this);
		refresh();
		updateRefreshDate();
	}

	public void onPause() {
		if (getList() != null) {
			getList().removeOnUpdateListener(this);
		}
		InternetConnection.removeOnConnectionStatusChanged(this);
	}

	/**
	 * Chooses one display state. No list shows the registration prompt. Offline with no cache
	 * shows the internet message, and offline with a cache shows the orders. Online with no cache
	 * shows a spinner while loading or an error after a failure. Any other case shows the orders,
	 * or the empty message when there are none.
	 */
	public void refresh() {
		if (getList() == null) {
			listView.setVisibility(GONE);
			messageContainer.setVisibility(VISIBLE);
			loadingIndicator.setVisibility(GONE);
			messageView.setVisibility(VISIBLE);
			messageView.setText(R.string.registration_requared);
		} else {
			// Stops the header spinner unless an update is actually running.
			if (!getList().isUpdateInProgress())
				pullToRefreshView.onRefreshComplete();
			boolean isConnected = InternetConnection.isConnectionActive(getContext());
			// Read before update() is started, so the branches below use the cache state from
			// before this refresh.
			boolean hasCache = getList().hasCache();
			
			// Starts an update only when online and the list asks for one; the resulting callbacks
			// call refresh() again.
			if (isConnected && getList().needsUpdate()) {
				getList().update();
			}
			if (!isConnected && !hasCache) {
				listView.setVisibility(VISIBLE);
				messageContainer.setVisibility(VISIBLE);
				loadingIndicator.setVisibility(GONE);
				messageView.setVisibility(VISIBLE);
				messageView.setText(R.string.internet_requared);
				reload();
			} else if (!isConnected && hasCache) {
				// For example, offline with a cached list of 0 orders shows the empty message with
				// the last-update time instead of a blank list.
				if (getList().getOrders().size() == 0) {
					showEmptyListMessage();
				} else {
					listView.setVisibility(VISIBLE);
					messageContainer.setVisibility(GONE);
				}
				reload();
			} else if (!hasCache && getList().isUpdateInProgress()) {
				listView.setVisibility(GONE);
				messageContainer.setVisibility(VISIBLE);
				loadingIndicator.setVisibility(VISIBLE);
				messageView.setVisibility(VISIBLE);
				messageView.setText(R.string.please_wait);
			} else if (!hasCache && getList().getLastError() != null) {
				listView.setVisibility(VISIBLE);
				messageContainer.setVisibility(VISIBLE);
				loadingIndicator.setVisibility(GONE);
				messageView.setVisibility(VISIBLE);
				messageView.setText(R.string.fetch_orders_unknown_error);
			} else {
				if (getList().getOrders().size() == 0) {
					showEmptyListMessage();
				} else {
					listView.setVisibility(VISIBLE);
					messageContainer.setVisibility(GONE);
				}
				reload();
			}

			listView.setFooterDividersEnabled(false);
			listView.setDividerHeight(0);
		}
	}

	private void showEmptyListMessage() {
		listView.setVisibility(VISIBLE);
		messageContainer.setVisibility(VISIBLE);
		loadingIndicator.setVisibility(GONE);
		messageView.setVisibility(VISIBLE);
		
		// Fills the caller's placeholder with the formatted last-update date, using the system
		// locale for the formatting.
		messageView.setText(String.format(Resources.getSystem().getConfiguration().locale, getContext().getString(emptyListPlaceholder), updateDateFormatter.format(new Date(getList().getLastUpdateDate()))));
	}

	public void reload() {
		if (adapter != null) {
			// Divided adapters rebuild their combined row list first; a notify alone would not
			// pick up new or removed orders.
			if (adapter instanceof DividedAdapter)
				((DividedAdapter)adapter).refresh();
			adapter.notifyDataSetChanged();
		}
	}

	private void updateRefreshDate() {
		// The header subtitle reads the last update time prefixed with the localized "last update"
		// label.
		if (getList() != null)
			pullToRefreshView.setSubtitleLabel(getContext().getString(R.string.last_update) + " " + updateDateFormatter.format(new Date(getList().getLastUpdateDate())), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
	}

	@Override
	public void onUpdateStrated(Updatable updatable) {
		pullToRefreshView.setRefreshing(false);
		// Redraws so that a list with no cache switches to the loading state.
		refresh();
	}

	@Override
	public void onUpdateComplete(Updatable updatable) {
		// Cleared before refresh so that a later failure of an automatic update shows no dialog.
		forcedUpdateInProgress = false;
		pullToRefreshView.onRefreshComplete();
		refresh();
		updateRefreshDate();
		if (isVisible()) {
		    String notificationText = null;
		    if (printNewCount) {
		        // The count of items is inserted with Locale.US, followed by a word form chosen by
		        // CountableTitle from three resource ids.
		        notificationText = String.format(Locale.US, getContext().getString(updatedMessagePlaceholder), list.getItems().size(), CountableTitle.getSuffix(list.getItems().size(), R.string.orders_1, R.string.orders_2_4, R.string.orders_5_0));
		    } else {
		        notificationText = getContext().getString(updatedMessagePlaceholder);
		    }

		    User user = AuthorizationManager.getInstance().getCurrentUser();
			// An empty result for a user with the timetable enabled gets an extra hint appended to
			// the snackbar text.
			if (user != null && user.isTimetableEnabled() && list.getItems().size() == 0) {
			    notificationText += getContext().getString(R.string.constant_work_enabled_hint);
			}
			SnackbarHelper.showSnack(this, notificationText);
		}
	}

	@Override
	public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
		pullToRefreshView.onRefreshComplete();
		refresh();
		// Only pull-triggered failures show a dialog; the flag is cleared so that the next
		// automatic failure stays silent.
		if (forcedUpdateInProgress) {
			MessageBox.show(R.string.fetch_orders_unknown_error, Icon.WARNING);
			forcedUpdateInProgress = false;
		}
	}

	@Override
	public void onConnectionStatusChanged(boolean internetAvailable) {
		refresh();
	}

	public OrdersList getList() {
		return list;
	}

	/**
	 * Does nothing when the same list is passed again. Otherwise it unsubscribes from the old
	 * list, stops the header spinner, and builds a new adapter for the new list or clears the
	 * adapter when the list is null.
	 */
	public void setList(OrdersList list) {
		if (this.list != list) {
			if (this.list != null)
				this.list.removeOnUpdateListener(this);
			pullToRefreshView.onRefreshComplete();
			this.list = list;
			if (this.list != null) {
				if (list instanceof AvailableOrders) {
				    // Records one analytics event for each order already in the list when it is
				    // attached.
				    trackOrdersInAdapter(list);
				    if (AuthorizationManager.getInstance().getCurrentUser() == null) {
                        // Signed-out users see at most two orders for each transport type; the
                        // group dividers are hidden for the UK and IN locales.
                        boolean showDividers = BaseLocale.not(com.zenberel.delivery.localization.Locale.UK) && BaseLocale.not(com.zenberel.delivery.localization.Locale.IN);
                        adapter = new DividedByTypeAdapter(getContext(), list, DividedAdapter.DivideBy.BY_NEXT_DATE, false, false, showDividers);
				    } else {
				        adapter = new DividedAdapterWithHeader(getContext(), list, DividedAdapter.DivideBy.BY_START_DATE, false);
				    }
				} else if (list instanceof ActiveOrders) {
				    adapter = new DividedAdapterWithHeader(getContext(), list, DividedAdapter.DivideBy.BY_NEXT_DATE, true);
				} else if (list instanceof CompletedOrders) {
				    adapter = new AdapterSimple(getContext(), list);
				} else if (list instanceof AcceptedOrders) {
				    adapter = new AdapterSimple(getContext(), list);
				}
				listView.setAdapter(adapter);
				// The listener is added here and also in onResume, which removes it first to avoid
				// duplicates.
				this.list.addOnUpdateListener(this);
			} else {
				adapter = null;
				listView.setAdapter(null);
			}
		}
	}

    private void trackOrdersInAdapter(OrdersList ordersList) {
        for (Order order : ordersList.getItems()) {
            Analytics.trackOrderFunnelEvent(Analytics.OrderFunnelEvent.GOT_IN_SCREEN, order.getId());
        }
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public OnOrdersSelectedListener getOnOrdersSelectedListener() {
        return ordersSelectedListener;
    }

    public void setOnOrdersSelectedListener(OnOrdersSelectedListener ordersSelectedListener) {
        this.ordersSelectedListener = ordersSelectedListener;
    }
    
    /**
     * Returns the selected orders and leaves selection mode, or an empty list if selection mode
     * was not active; it requires that an adapter has been set.
     */
    public List<Order> endSelectionMode() {
        return adapter.isInSelectionMode() ? adapter.endSelectionMode() : Collections.<Order>emptyList();
    }


	/**
	 * Shows a short preview of available orders grouped by transport type instead of dividing them
	 * by date.
	 */
	private static class DividedByTypeAdapter extends DividedAdapter {
	    
	    boolean showDividers = true;

		public DividedByTypeAdapter(Context context, OrdersList list, DivideBy divisionType, boolean displayArchieved, boolean displayActual, boolean showDividers) {
			super(context, list, divisionType, displayArchieved, displayActual);
			this.showDividers = showDividers;
			// The super constructor's refresh ran before showDividers was set; rebuild with it.
			refresh();
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			// Each order cell is set with setWhitout(false) before it is returned.
			View view = super.getItemView(position, convertView, parent);
			if (view instanceof OrderCell) {
				((OrderCell)view).setWhitout(false);
			}
			return view;
		}

		@Override
		protected void refresh() {
			// The rebuild changes combinedObjects and notifies the list, so a call from another
			// thread re-posts itself to the main thread and returns.
			if (Looper.getMainLooper() != Looper.myLooper()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			} else {
				// The row list is cleared before fill(), so repeated refreshes do not duplicate
				// rows.
				combinedObjects.clear();
				fill();
				notifyDataSetChanged();
			}
		}

		// Keeps at most two orders of each transport type, each group under its own divider
		private void fill() {
			// For example, five car orders and one walking order give two car rows and one walking
			// row; the rest are dropped.
			int maxSize = 2;
			List<Order> walkOrders = new ArrayList<Order>();
			List<Order> carOrders = new ArrayList<Order>();
			List<Order> gazelOrders = new ArrayList<Order>();
			for (Order o : getPageable().getItems()) {
				// A car requirement is checked first, so an order marked as needing both a car and
				// a gazel goes into the car group.
				if (o.isCarRequared()) {
					if (carOrders.size() < maxSize)
						carOrders.add(o);
				}
				else if (o.isGazelRequired()) {
					if (gazelOrders.size() < maxSize)
						gazelOrders.add(o);
				}
				else {
					if (walkOrders.size() < maxSize)
						walkOrders.add(o);
				}
			}
			// Groups always appear in the order walking, car, gazel; an empty group gets neither a
			// divider nor rows.
			if (!walkOrders.isEmpty()) {
			    if (showDividers) {
			        combinedObjects.add(new SpannableStringBuilder(getContext().getString(R.string.divider_walk_order)));
			    }
				combinedObjects.addAll(walkOrders);
			}
			if (!carOrders.isEmpty()) {
                if (showDividers) {
                    combinedObjects.add(new SpannableStringBuilder(getContext().getString(R.string.divider_car_order)));
                }
				combinedObjects.addAll(carOrders);
			}
			if (!gazelOrders.isEmpty()) {
                if (showDividers) {
                    combinedObjects.add(new SpannableStringBuilder(getContext().getString(R.string.divider_gazel_order)));
                }
				combinedObjects.addAll(gazelOrders);
			}
		}
	}

	/**
	 * One order cell for each item, with no dividers or header, used for completed and accepted
	 * orders.
	 */
	private static class AdapterSimple extends PageableAdapter<Order> {

		public AdapterSimple(Context context, OrdersList list) {
			super(context, list);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			OrderCell cell;
			// Reuses a recycled cell when one is given and inflates a new one otherwise.
			if (convertView == null)
				cell = (OrderCell)LayoutInflater.from(getContext()).inflate(R.layout.order_cell, parent, false);
			else
				cell = (OrderCell)convertView;
			cell.setOrder(getItem(position));
			cell.setHasHistory(false);
			return cell;
		}
	}

	/**
	 * Adds an empty first row by shifting every position down by one in relation to the divided
	 * rows of the parent adapter.
	 */
	private static class DividedAdapterWithHeader extends DividedAdapter {
	    public DividedAdapterWithHeader(Context context, OrdersList list, DividedAdapter.DivideBy divisionType, boolean displayArchieved) {
            super(context, list, divisionType, displayArchieved, true);
        }
	    
        @Override
        public int getCount() {
	        return super.getCount() + 1;
	    }
        
        @Override
        public int getItemViewType(int position) {
            // A view type of -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so the header row is never
            // recycled into a cell.
            return position == 0 ? -1 : super.getItemViewType(position);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // The header row, and any row with no order such as a divider, cannot be clicked.
            return getItem(position) != null;
        }
        
        @Override
        public Order getItem(int position) {
            // Position 0 has no order; position 3, for example, returns the parent's item at 2.
            return position == 0 ? null : super.getItem(position - 1);
        }
        
        @Override
        public Spannable getTitle(int position) {
            return position == 0 ? null : super.getTitle(position - 1);
        }
    }
}
