/*
 * Keeps the server's abandon reasons for one order id and refreshes them through the Updatable
 * update cycle. performUpdate sends a request for the stored order id, parses the "reasons" array
 * and replaces the list as a whole. It returns null when parsing succeeds and UNKNOWN_ERROR on a
 * failed response or bad JSON. needsUpdate also forces a refresh whenever the list is empty.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbandonReasonsList extends Updatable{
	
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms between routine refreshes.
	 */
	private static final long TWO_HOURS = 2 * 60 * 60 * 1000;

	private static final long serialVersionUID = 1L;
	
	private List<AbandonReason> abandonReasons = new ArrayList<AbandonReason>();
	
	private String orderId;
	
	public AbandonReasonsList(String orderId) {
		this.orderId = orderId;
	}


	@Override
	protected long getTimeBetweenUpdates() {
		return TWO_HOURS;
	}

	@Override
	protected Consts.Errors performUpdate() {
		final Response response = Server.sendRequest(Consts.Methods.GET_ORDER_ABANDON_REASONS, true, "order_id", orderId);
		// Stays null when the response parses; that null is what the method returns on success.
		Consts.Errors error = null;
		
		if (response.isSuccessful()) {
			try {
				JSONObject object = response.getJsonObject();
				
				JSONArray reasons = object.getJSONArray("reasons");
				// A new list is assigned before the loop, so a JSONException part-way leaves a
				// partly filled list. A list handed out earlier by getAbandonReasons keeps its old
				// contents.
				abandonReasons = new ArrayList<AbandonReason>(reasons.length());
				for (int i = 0; i < reasons.length(); i++) {
					JSONObject obj = reasons.getJSONObject(i);
					abandonReasons.add(AbandonReason.fromJson(obj));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Cannot update messages list", e);
				Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
				error = Consts.Errors.UNKNOWN_ERROR;
			}
		} else {
			error = Consts.Errors.UNKNOWN_ERROR;
		}
		return error;
	}	
	
	@Override
	public boolean needsUpdate() {
		// An empty list triggers an update even inside the two-hour window, so after a failure, or
		// when the server sends no reasons, every check asks again.
		return super.needsUpdate() || abandonReasons.isEmpty();
	}
	
	public List<AbandonReason> getAbandonReasons() {
		// Returns the live field, not a copy, and the next successful update replaces it.
		return abandonReasons;
	}
}
