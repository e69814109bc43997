/*
 * Hosts the transport selection flow as a stack of fragments in R.id.content. Callers start it
 * through startActivity, which first downloads the vehicle groups in a background task and appends
 * the group from TransportGroup.getAnotherModel. Only then does it launch the activity, passing
 * the groups and the optional current vehicle as intent extras. onCreate opens the group fragment,
 * and trackEvent reports each transport event at most once per activity instance.
 */
package com.zenberel.delivery.ui.profile.transport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.Analytics.TransportEvent;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.TransportGroup;
import com.zenberel.delivery.model.Vehicle;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectTransportActivity extends BaseActivity {

    private static final String EXTRA_TRANSPORT_GROUP_LIST = "EXTRA_TRANSPORT_GROUP_LIST";
    private static final String EXTRA_CURRENT_TRANSPORT = "EXTRA_CURRENT_TRANSPORT";
    public static final String BACK_STACK = "SELECT_TRANSPORT_ACTIVITY_BACK_STACK";

    /**
     * Events already reported by this instance. The list is rebuilt empty in every onCreate, so a
     * recreated activity may report the same events again.
     */
    private List<TransportEvent> transportEventList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_transport_activity);
        // The capacity equals the number of enum values, which is the most the list can hold since
        // repeats are rejected.
        transportEventList = new ArrayList<TransportEvent>(TransportEvent.values().length);

        // The cast is unchecked because extras come back as Serializable; GetTransportGroupsTask
        // puts an ArrayList of TransportGroup under this key.
        @SuppressWarnings("unchecked")
        ArrayList<TransportGroup> groups = (ArrayList<TransportGroup>) getIntent()
                .getSerializableExtra(EXTRA_TRANSPORT_GROUP_LIST);

        SelectTransportGroupFragment.startFragment(this, groups);
    }

    @Override
    public void onBackPressed() {
        // super handles the back press first; when no back-stack entries remain afterwards, the
        // activity is finished too.
        super.onBackPressed();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are forwarded, and only to the fragment currently in the content
        // container; other results are dropped.
        if (resultCode == Activity.RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Vehicle getCurrentTransport() {
        // Returns null when the activity was started without a vehicle, as startActivity(Context)
        // does.
        return (Vehicle) getIntent().getSerializableExtra(EXTRA_CURRENT_TRANSPORT);
    }

    public static void startActivity(Context context) {
        startActivity(context, null);
    }

    public static void startActivity(Context context, Vehicle transport) {
        // Does not open the activity directly; the task launches it only after the groups have
        // loaded.
        new GetTransportGroupsTask(context, transport).execute();
    }

    private static class GetTransportGroupsTask extends AsyncTask<Void, Void, Boolean> {

        private DProgressDialog progressDialog;
        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private ArrayList<TransportGroup> groups = new ArrayList<TransportGroup>();
        private Context context;
        private Vehicle currentTransport;

        public GetTransportGroupsTask(Context context, Vehicle currentTransport) {
            this.context = context;
            this.currentTransport = currentTransport;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DProgressDialog.show(context, R.string.please_wait, R.string.loading);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Response response = Server.sendRequest(Consts.Methods.VEHICLE_TYPES, true);
            try {
                if (response.isSuccessful()) {
                    JSONArray jGroups = response.getJsonArray();
                    for (int i = 0; i < jGroups.length(); ++i)
                        groups.add(new TransportGroup(jGroups.getJSONObject(i)));
                    // The extra group is appended after the server's groups, so it is always last
                    // in the list.
                    groups.add(TransportGroup.getAnotherModel());
                    return true;
                }
            } catch (JSONException e) {
                Log.e("Cannot get transport groups", e);
                Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed in both branches; on failure a generic warning is shown and
            // the activity is not started.
            progressDialog.dismiss();
            if (result) {
                Intent i = new Intent(context, SelectTransportActivity.class);
                i.putExtra(EXTRA_TRANSPORT_GROUP_LIST, groups);
                i.putExtra(EXTRA_CURRENT_TRANSPORT, currentTransport);
                context.startActivity(i);
            } else {
                MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
            }
        }
    }

    public void trackEvent(TransportEvent transportEvent) {
        // Null events and repeats are ignored, so each event reaches Analytics at most once per
        // activity instance.
        if (transportEventList.contains(transportEvent) || transportEvent == null) {
            return;
        }

        Analytics.trackTransportEvent(this, transportEvent);
        transportEventList.add(transportEvent);
    }

}
