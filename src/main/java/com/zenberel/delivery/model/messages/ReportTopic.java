/*
 * Holds a report topic's id and name parsed from a JSON object; on a JSON error, fields not yet
 * read keep their defaults and a debug line is logged.
 */
package com.zenberel.delivery.model.messages;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportTopic {
    private String name;
    private long id;
    
    public ReportTopic(JSONObject json) {
        try {
            id = Long.valueOf(json.getString("report_topic_id"));
            name = json.getString("name");            
        } catch (JSONException e) {
            Log.d(ReportTopic.class.getSimpleName(), "Error durong parsing report topic");
        }
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

}
