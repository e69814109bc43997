package com.zenberel.delivery.model;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;

/**
 * Asks the dispatcher to call the courier back (REQUEST_CALL). Shows a progress dialog while the
 * request runs and a message with the result.
 */
public class CallRequestTask extends AsyncTask<Void, Void, Response> {

    /**
     * Why the courier wants the call. The server value goes as "type".
     */
    public enum CallRequestType {
        ORDER_PROBLEM("order_problem"),
        EDIT_ORDER("edit_order");

        private final String serverValue;

        CallRequestType(String serverValue) {
            this.serverValue = serverValue;
        }
    }

    public interface OnRequestListener {
        void onRequestSuccess();
    }

    private Context context;
    private CallRequestType type;
    private OnRequestListener listener;
    private Dialog progressDialog;

    /**
     * A plain call request, without a reason and without a listener.
     */
    public CallRequestTask(Context context) {
        this(context, null, null);
    }

    public CallRequestTask(Context context, CallRequestType type, OnRequestListener listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Dismissed in onPostExecute on both success and failure.
        progressDialog = DProgressDialog.show(context, null, context.getString(R.string.please_wait));
    }

    @Override
    protected Response doInBackground(Void... params) {
        if (type != null) {
            return Server.sendRequest(Consts.Methods.REQUEST_CALL, true, "type", type.serverValue);
        }
        return Server.sendRequest(Consts.Methods.REQUEST_CALL, true);
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        progressDialog.dismiss();
        if (response.isSuccessful()) {
            MessageBox.show(R.string.call_request_sent, Icon.INFO);
            // The listener is notified only on success, after the message is shown.
            if (listener != null) {
                listener.onRequestSuccess();
            }
        } else if (response.getError() == Consts.Errors.OFF_HOURS) {
            // Outside the dispatchers' hours the server explains when to call.
            MessageBox.show(R.string.error, response.getError().getMessage(), Icon.WARNING);
        } else {
            MessageBox.show(R.string.error, R.string.call_request_failed, Icon.WARNING);
        }
    }
}
