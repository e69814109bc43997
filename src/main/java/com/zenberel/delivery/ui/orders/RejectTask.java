/*
 * Sends the courier's refusal of an order on an AsyncTask, with a progress dialog shown until the
 * reply arrives. On success it shows a confirmation and reloads the current user's available and
 * accepted order lists. Any reply is reported to an optional TaskListener, which must be set
 * before the task finishes.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Dialog;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Задача отказа курьера от заказа
 * 
 */
class RejectTask extends AsyncTask<Void, Void, Response> {

	private Context context;
	private Order order;
	private Dialog progressDialog;
	private TaskListener listener;

	public RejectTask(Context context, Order order) {
		super();
		this.context = context;
		this.order = order;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Shown on the UI thread before the request starts, and dismissed in onPostExecute
		// whatever the result.
		progressDialog = DProgressDialog.show(context, null, context.getString(R.string.please_wait));
	}

	@Override
	protected Response doInBackground(Void... x) {
		List<String> params = new ArrayList<>();
		// Parameters form a flat name-then-value list, so the order id follows its "order" key.
		params.add("order");
		params.add(order.getId());
		return Server.sendRequest(Consts.Methods.COURIER_REJECT, true,
				params.toArray(new String[params.size()]));
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		if (result.isSuccessful()) {
			Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
			messageBuilder.setMessage(R.string.reject_complete);
			messageBuilder.setPositiveButton(R.string.ok, null);
			messageBuilder.create().show();
			User currentUser = AuthorizationManager.getInstance().getCurrentUser();
			if (currentUser != null) {
				// Both lists are reloaded because the refused order may leave one list and return
				// to the other; with no logged-in user the reload is skipped.
				currentUser.getCache().getAvailableOrders().update();
				currentUser.getCache().getAcceptedOrders().update();
			}
			if (listener != null) {
				listener.onTaskComplete();
			}
		} else {
			// CANNOT_CANCEL_ACCEPT gets its own not-found message; every other error shows a
			// generic refusal warning.
			if (result.getError() == Consts.Errors.CANNOT_CANCEL_ACCEPT) {
				MessageBox.show(R.string.error, R.string.reject_failed_not_found, Icon.WARNING);
			} else {
				MessageBox.show(R.string.reject_failed, Icon.WARNING);
			}
			if (listener != null) {
				listener.onTaskFailed(result.getError());
			}
		}
	}

	/**
	 * @return the listener
	 */
	public TaskListener getListener() {
		return listener;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(TaskListener listener) {
		// Optional: with null, the task still shows its messages but notifies nobody.
		this.listener = listener;
	}
}
