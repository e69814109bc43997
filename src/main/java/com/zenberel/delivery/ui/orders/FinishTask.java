/*
 * Force-closes an order on the server while a progress dialog is shown. On success it refreshes
 * the current user's available, active and completed order caches when a user is signed in, then
 * opens the orders screen. On failure it shows a warning, with a dedicated message when the server
 * reports that a backpayment photo is required.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;

/**
 * Принудительное закрытие заказа
 */

public class FinishTask extends AsyncTask<Void, Void, Response> {
    private Dialog progressDialog;

    private Context context;
    private Order order;

    public FinishTask(Context context, Order order) {
        this.context = context;
        this.order = order;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = DProgressDialog.show(context, null, context.getString(R.string.please_wait));
    }

    @Override
    protected Response doInBackground(Void... params) {
        // The order id is sent as a single name/value pair.
        return Server.sendRequest(Consts.Methods.FORCE_CLOSE_ORDER, true, "order_id", order.getId());
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // Closed before branching so the dialog goes away on every outcome.
        progressDialog.dismiss();

        if (response.isSuccessful()) {
            User user = AuthorizationManager.getInstance().getCurrentUser();
            // With no signed-in user the cache refresh is skipped, but the navigation below still
            // happens.
            if (user != null) {
                user.getCache().getAvailableOrders().update();
                user.getCache().getActiveOrders().update();
                user.getCache().getCompletedOrders().update();
            }

            // Returns to the orders screen on the completed tab, where the closed order now is.
            // CLEAR_TOP drops any screens stacked above it.
            Intent orderIntent = new Intent(context, OrdersActivity.class);
            orderIntent.putExtra("page", OrdersActivity.pageOf(OrdersActivity.PAGE_COMPLETED));
            orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(orderIntent);
        } else {
            // Only this error code gets its own message; every other failure shows the generic
            // finish-order warning.
            if (response.getError() == Consts.Errors.BACKPAYMENT_PHOTO_REQUIRED) {
                MessageBox.show(R.string.force_close_failed_backpayment_photo_required, Icon.WARNING);
            } else {
                MessageBox.show(R.string.finish_order_failed, Icon.WARNING);
            }
        }
    }
}
