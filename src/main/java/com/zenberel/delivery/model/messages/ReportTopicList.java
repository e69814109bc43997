/*
 * Fetches report topics for the current user and stores them in a list. It follows the same
 * request, check and parse steps as the message topic list but reads the "report_topics" array.
 */
package com.zenberel.delivery.model.messages;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportTopicList extends Updatable {
    @Override
    protected long getTimeBetweenUpdates() {
        // Returns zero as the interval reported to Updatable.
        return 0L;
    }

    private List<ReportTopic> items;

    @Override
    protected Consts.Errors performUpdate() {
        Request getThemesRequest = new Request(Consts.Methods.GET_REPORT_TOPICS);
        getThemesRequest.setUser(AuthorizationManager.getInstance().getCurrentUser());

        Response response = Server.sendRequest(getThemesRequest);
        // A null or unsuccessful response keeps the previous list and returns UNKNOWN_ERROR.
        if (response == null || !response.isSuccessful()) {
            Log.e("Failed to update topics");
            return Consts.Errors.UNKNOWN_ERROR;
        }

        // Parsing response.
        items = new ArrayList<ReportTopic>();
        // A JSON error is only logged; topics parsed before it remain, and null is returned as on
        // full success.
        try {
            JSONArray jsonArray = response.getJsonObject().getJSONArray("report_topics");
            for (int i = 0; i < jsonArray.length(); ++i) {
                ReportTopic theme = new ReportTopic(jsonArray.getJSONObject(i));
                items.add(theme);
            }
        } catch (JSONException e) {
            Log.e("Failed to update themes", e);
        }

        return null;
    }
    
    
    
    /**
     * Returns null until an update has received a successful response.
     */
    public List<ReportTopic> getItems() {
        return items;
    }
}
