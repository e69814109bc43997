/*
 * Fetches bank card binding data from the server on a background thread while a progress dialog is
 * shown. onPreExecute opens the dialog on the UI thread, and doInBackground posts the request for
 * the given user. onPostExecute parses the reply, then either hands the data to the listener or
 * shows an error message box, and finally closes the dialog.
 */
package com.zenberel.delivery.cardbinding;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Log;

import org.json.JSONException;

public class GetCardBindingDataTask extends AsyncTask<Void, Void, Response> {

    private Context context;
    private User user;
    private Dialog progressDialog;

    private OnRequestListener listener;

    public GetCardBindingDataTask(Context context, User user, OnRequestListener listener) {
        this.context = context;
        this.listener = listener;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = DProgressDialog.show(context, R.string.loading, R.string.please_wait);
    }

    @Override
    protected Response doInBackground(Void... params) {
        return Server.postRequest(Consts.Methods.GET_BANK_CARD_BINDING, user);
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // Stays null both when the request failed and when the reply could not be parsed, and both
        // cases then go to the error branch below.
        BankCardBindingData bindingData = null;
        if (response.isSuccessful()) {
            try {
                bindingData = new BankCardBindingData(response.getJsonObject());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("cannot parse binding data: ", e);
            }
        }

        if (bindingData != null) {
            if (listener != null) {
                listener.onRequestSuccess(bindingData);
            }
        } else {
            // When there is no error code, for example a successful reply whose JSON could not be
            // parsed, no message is shown at all.
            if (response.getError() != null) {

                if (response.getError().equals(Consts.Errors.BANK_CARD_ALREADY_FILLED)) {
                    MessageBox.show(R.string.error, R.string.get_card_data_error_card_already_filled, Icon.WARNING);
                } else if (response.getError().equals(Consts.Errors.EMAIL_NOT_FILLED)) {
                    MessageBox.show(R.string.error, R.string.get_card_data_error_email_not_filled, Icon.WARNING);
                } else
                    MessageBox.show(R.string.error, R.string.get_card_data_error_unknown, Icon.WARNING);
            }
        }

        // Dismissed last in every outcome, closing the dialog that onPreExecute opened.
        progressDialog.dismiss();
    }

    /**
     * Called only when binding data was parsed; failures reach the user through message boxes
     * instead.
     */
    public interface OnRequestListener {
        public void onRequestSuccess(BankCardBindingData bindingData);
    }
}
