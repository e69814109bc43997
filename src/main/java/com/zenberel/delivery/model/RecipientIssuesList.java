/*
 * List of recipient issues, fetched as one whole list from the server with the user's credentials
 * and kept in memory for callers.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientIssuesList extends Updatable {

	/**
	 * Reports two hours as the interval between updates.
	 */
	@Override
	protected long getTimeBetweenUpdates() {
		return TWO_HOURS;
	}

	private static final long serialVersionUID = -1875743397418021818L;
	
	private static final long TWO_HOURS = 2 * 60 * 60 * 1000L;

	private ArrayList<RecipientIssue> items = new ArrayList<RecipientIssue>();
	
	private transient User owner;
	
	public RecipientIssuesList(User user) {
		super();
		owner = user;
	}
	
	@Override
	protected Consts.Errors performUpdate() {
		Response response;
		// Response must be a JSON object holding an "issues" array of issue objects.
		response = Server.sendRequest(Consts.Methods.GET_RECIPIENT_ISSUES,owner);
		if(response.isSuccessful()) {
			ArrayList<RecipientIssue> newItems = new ArrayList<RecipientIssue>();
			JSONObject rawResponse;
			try {
				rawResponse = response.getJsonObject();
				JSONArray rawItems = rawResponse.getJSONArray("issues");
				for(int idx = 0; idx < rawItems.length(); idx ++) {
					RecipientIssue issue = new RecipientIssue(rawItems.getJSONObject(idx));
					newItems.add(issue);
				}
				// The old list is replaced only after every entry parsed, so a parse failure
				// leaves the previous issues in place.
				items = newItems;
			} catch (JSONException e) {
				// A parse failure is logged, reported and returned as UNKNOWN_ERROR.
				Log.e("Cannot update recipient issue list", e);
                Log.sendException("SERVER: Cannot parse "+getClass().getSimpleName(), e);
				return Consts.Errors.UNKNOWN_ERROR;
			}
		}
		// Both the success and failure paths return the response's own error value.
		return response.getError();
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<RecipientIssue> getIssues() {
		return items;
		
	}

	public void setOwner(User user)
	{
	    owner = user;
	}

}
