/*
 * Sends a courier's acceptance of one order to the server off the UI thread and reports the
 * outcome in dialogs. onPreExecute shows a progress dialog, doInBackground builds a flat key/value
 * parameter list and calls Server.sendRequest, and onPostExecute dismisses the dialog and then
 * either confirms success or shows a warning picked from the server error. On success it also asks
 * the current user's cached available, active and accepted order lists to update. In both cases an
 * optional TaskListener, set through setListener before the task finishes, is told the result.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.Locator;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;

import org.joda.time.DateTime;

class AcceptTask extends AsyncTask<Void, Void, Response> {
	private Context context;
	private Order order;
	private Dialog progressDialog;
	/**
	 * Milliseconds since the epoch; doInBackground turns it into an ISO 8601 "date" parameter in
	 * the shared time zone.
	 */
	private long timestamp;
	/**
	 * Whether OK on the success message opens OrdersActivity; both shorter constructors pass true.
	 */
	private boolean exitOnSuccess;
	private TaskListener listener;
	/**
	 * Zero means no bid: the "bid_amount" parameter is then left out, so the three-argument
	 * constructor sends a plain accept.
	 */
	private int bidAmount;

	public AcceptTask(Context context, Order order, long timestamp) {
		this(context, order, timestamp, 0, true);
	}

	public AcceptTask(Context context, Order order, long timestamp, int bidAmount) {
		this(context, order, timestamp, bidAmount, true);
	}

	public AcceptTask(Context context, Order order, long timestamp, int bidAmount, boolean exitOnSuccess) {
		this.context = context;
		this.order = order;
		this.timestamp = timestamp;
		this.bidAmount = bidAmount;
		this.exitOnSuccess = exitOnSuccess;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Created on the UI thread before doInBackground starts, so onPostExecute can dismiss it
		// without a null check.
		progressDialog = DProgressDialog.show(context, null, context.getString(R.string.please_wait));
	}

	@Override
	protected Response doInBackground(Void... x) {
		// Keys and values alternate in one list, e.g. order id 17, a known location and bid 150
		// give order, 17, date, the ISO time, lat, its value, lon, its value, bid_amount, 150.
		ArrayList<String> params = new ArrayList<String>();

		params.add("order");
		params.add(order.getId());

		params.add("date");
		params.add(SharedDateFormatter.toISO8601Format(new DateTime(timestamp, SharedDateFormatter.getDateTimeZone())));

		// Without a location fix, lat and lon are left out rather than sent empty.
		Location currentLocation = Locator.getInstance().getCurrentLocation();

		if (currentLocation != null) {
			params.add("lat");
			params.add(Double.toString(currentLocation.getLatitude()));

			params.add("lon");
			params.add(Double.toString(currentLocation.getLongitude()));
		}

		if (bidAmount != 0) {
			params.add("bid_amount");
			params.add(Integer.toString(bidAmount));
		}

		return Server.sendRequest(Consts.Methods.COURIER_ACCEPT, true, params.toArray(new String[params.size()]));
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);

		progressDialog.dismiss();

		if (result.isSuccessful()) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setMessage(order.isRecruiting() ? R.string.accept_complete_recruiting : R.string.accept_complete);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With exitOnSuccess set, pressing OK returns to OrdersActivity on the accepted
					// tab and clears the activities above it. Otherwise OK only closes the message.
					if (exitOnSuccess) {
						Intent intent = new Intent(context, OrdersActivity.class);
						intent.putExtra("page", OrdersActivity.pageOf(OrdersActivity.PAGE_ACCEPTED));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						context.startActivity(intent);
					}
				}
			});
			// Not cancelable, so the message closes only through OK, which is where exitOnSuccess
			// is applied.
			builder.setCancelable(false);
			builder.create().show();

			// With no signed-in user the cache refresh is skipped; the message and listener call
			// still happen.
			User currentUser = AuthorizationManager.getInstance().getCurrentUser();

			if (currentUser != null) {
				currentUser.getCache().getAvailableOrders().update();
				currentUser.getCache().getActiveOrders().update();
				currentUser.getCache().getAcceptedOrders().update();
			}

			// Если слушатель задан, информируем его, что все в порядке
			if (listener != null) {
				listener.onTaskComplete();
			}
		} else {
			// ORDER_UNAVAILABLE and ORDER_BECAME_UNAVAILABLE share one message; any error not
			// listed here gets the generic accept_failed text.
			if (result.getError() == Consts.Errors.ORDER_UNAVAILABLE) {
				MessageBox.show(R.string.accept_failed_unavailable, Icon.WARNING);
			} else if (result.getError() == Consts.Errors.HAS_INCOMPLETE_TASKS) {
				MessageBox.show(R.string.accept_failed_incomplete, Icon.WARNING);
			} else if (result.getError() == Consts.Errors.ALREADY_ACCEPTED) {
				MessageBox.show(R.string.accept_failed_already_accepted, Icon.WARNING);
			} else if (result.getError() == Consts.Errors.AUCTION_COMPLETE) {
				MessageBox.show(R.string.accept_failed_auction_finished, Icon.WARNING);
			} else if (result.getError() == Consts.Errors.ORDER_BECAME_UNAVAILABLE) {
				MessageBox.show(R.string.accept_failed_unavailable, Icon.WARNING);
			} else if (result.getError() == Consts.Errors.AUTOACCPET_ENABLED) {
				MessageBox.show(R.string.accept_failed_autoaccept, Icon.WARNING);
			} else if (result.getError() == Consts.Errors.WRONG_ORDER) {
				MessageBox.show(R.string.accept_failed_mismatch, Icon.WARNING);
			} else {
				MessageBox.show(R.string.accept_failed, Icon.WARNING);
			}

			// Если слушатель задан, информируем его, что по каким-то причинам дело завалилось
			if (listener != null) {
				listener.onTaskFailed(result.getError());
			}
		}
	}

	// Getters-Setters

	public TaskListener getListener() {
		return listener;
	}

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}
}
