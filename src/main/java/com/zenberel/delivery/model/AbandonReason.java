/*
 * Serializable value pairing a reason text with its numeric id, built from one server JSON object
 * by fromJson.
 */
package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AbandonReason implements Serializable{

	private static final long serialVersionUID = 6762203734507577682L;

	/**
	 * Both keys are read with get, so a missing "name" or "reason_id" throws JSONException and
	 * aborts the whole list being parsed.
	 */
	public static AbandonReason fromJson(JSONObject obj) throws JSONException {
		String name = ParseUtils.objToStr(obj.get("name"));
		int id = ParseUtils.objToInt(obj.get("reason_id"));
		return new AbandonReason(name, id);
	}
	
	private String reason;

	private int id;
	
	public AbandonReason(String reason, int id) {
		this.reason = reason;
		this.id = id;
	}
	
	public String getReason() {
		return reason;
	}
	
	public int getId() {
		return id;
	}
}
