/*
 * Reports to the server that the courier has set off toward a point. It sends the point id, the
 * expected arrival time and, when known, the current coordinates. A progress dialog is shown
 * before the request, which runs off the main thread, and is dismissed afterwards. On success the
 * current user's active-order cache update is started before the listener is told of completion;
 * otherwise the listener receives the server error.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.utils.Locator;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Сообщение о том что мы выехали к следующей точке
 */
public class DepartPointTask extends AsyncTask<Void, Void, Response> {
    private Context context;
    private Date arrivalDueTime;
    private String pointId;
    private TaskListener listener;
    private Dialog progressDialog;

    public DepartPointTask(Context context, String pointId, Date arrivalDueTime, TaskListener listener) {
        this.context = context;
        this.listener = listener;
        this.pointId = pointId;
        this.arrivalDueTime = arrivalDueTime;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DProgressDialog.show(context, null, context.getString(R.string.please_wait));
    }

    @Override
    protected Response doInBackground(Void... params) {
        // Arguments are built as alternating name and value entries, then copied into an array for
        // sendRequest.
        ArrayList<String> method_params = new ArrayList<>();

        Location currentLocation = Locator.getInstance().getCurrentLocation();

        method_params.add("point_id");
        method_params.add(pointId);
        method_params.add("arrival_due");
        // The arrival time is sent as an ISO 8601 string.
        String arrivalDue = SharedDateFormatter.toISO8601Format(arrivalDueTime);
        method_params.add(String.valueOf(arrivalDue));

        // Coordinates are optional: with no location fix, the request carries only the point id
        // and arrival time.
        if (currentLocation != null) {
            method_params.add("lat");
            method_params.add(Double.toString(currentLocation.getLatitude()));
            method_params.add("lon");
            method_params.add(Double.toString(currentLocation.getLongitude()));
        }

        String[] args = new String[method_params.size()];
        method_params.toArray(args);

        return Server.sendRequest(Consts.Methods.POINT_START_EXECUTION, true, args);
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // Dismissed before the result is examined, so the dialog closes on success and failure
        // alike.
        progressDialog.dismiss();

        if (response.isSuccessful()) {
            User user = AuthorizationManager.getInstance().getCurrentUser();

            // The active-order cache update is started before the listener is called.
            user.getCache().getActiveOrders().update();

            // The listener is optional; when it is null, nobody is notified of the outcome.
            if (listener != null) {
                listener.onTaskComplete();
            }
        } else {
            if (listener != null) {
                listener.onTaskFailed(response.getError());
            }
        }
    }
}
