/*
 * Recipient issue built from a server JSON object, holding an id, a title and whether a delivery
 * date and time is required.
 */
package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipientIssue implements Serializable{
	private static final long serialVersionUID = -7310077217799196709L;
	private String id;
	private String title;
	private boolean deliveryDateTimeRequired = false;
	
	/**
	 * Each field is read only if its key exists; a missing key leaves the id and title null and
	 * the flag false.
	 */
	public RecipientIssue(JSONObject obj) throws JSONException {
		
		if(obj.has("id")) {
			id = ParseUtils.objToStr(obj.get("id"));
		}
		if(obj.has("title")) {
			title = ParseUtils.objToStr(obj.get("title"));
		}
		if(obj.has("is_delivery_datetime_required")) {
			deliveryDateTimeRequired = ParseUtils.objToBoolean(obj.get("is_delivery_datetime_required"));
		}
	}
	
	
	public String getId() {
		return id;
	}
	/**
	 * Takes a number but stores its text form, as the constructor does.
	 */
	public void setId(int id) {
		this.id = String.valueOf(id);
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isDeliveryDateTimeRequired() {
		return deliveryDateTimeRequired;
	}

	
}
