/*
 * A message parsed from a server JSON object, exposed through DisplayableMessage. Every field is
 * fixed at construction except the read flag, which setRead changes either only locally or also on
 * the server.
 */
package com.zenberel.delivery.model;

import android.os.AsyncTask;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable, DisplayableMessage {
	private static final long serialVersionUID = 1L;	
		 
	private final String id;
	private final boolean inbox;
	private final String reciever;
	private final String sender;
	private final String message;
	private final long date;
	private final String orderId;
	private final String orderName;
	// флаг о прочитанности
	private boolean read = true;
	// устаревший флаг о непрочитанности
	@Deprecated
	private boolean unread;
	/**
	 * Stays null when the JSON has no usable topic.
	 */
	private Long messageTopicId = null;
	
	/**
	 * message, date, reciever and sender are required, since json.get throws JSONException when a
	 * key is missing; id and to_id are optional. isNull is true both for a missing key and for
	 * JSON null, so either case leaves the topic null.
	 */
	Message(JSONObject json, boolean inbox) throws JSONException {
		if (json.has("id")) {
			id = ParseUtils.objToStr(json.get("id"));
		} else {
			id = null;
		}
		this.inbox = inbox;
		message = ParseUtils.objToStr(json.get("message"));
		// The date string is read as UTC and stored as epoch milliseconds.
		date = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(json.get("date"))).getTime();
		if (json.has("to_id")) {
			orderId = ParseUtils.objToStr(json.get("to_id"));
			// order_name is read only when to_id is present, and is then required.
			orderName = ParseUtils.objToStr(json.get("order_name"));
		} else {
			orderId = null;
			orderName = null;			
		}
		if (!json.isNull("message_topic_id")) {
			messageTopicId = ParseUtils.objToLong(json.get("message_topic_id"));
		}
		reciever = ParseUtils.objToStr(json.get("reciever"));
		sender = ParseUtils.objToStr(json.get("sender"));
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public long getDate() {
		return date;
	}
	
	@Override
	public boolean isInbox() {
		return inbox;
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public String getOrderName() {
		return orderName;
	}

	@Override
	public String getReciever() {
		return reciever;
	}
	
	@Override
	public String getSender() {
		return sender;
	}
	
	@Override
	public boolean isRead() {
		return read;
	}
	
	@Override
	public Long getMessageTopicId() {
		return messageTopicId;
	}
	
	/**
	 * Marks the message read at once and reports it to the server in the background; the server
	 * response is ignored.
	 */
	public void setRead() {
		read = true;
		// отмечаем сообщение прочитанным на сервере
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				Server.sendRequest(Consts.Methods.SET_LAST_READ_MESSAGE_ID, true, new String[] {
					"message_id", id
				});
				return null;
			}
		}.execute();		
	}
	

	/**
	 * Changes only the local flag and sends nothing to the server.
	 */
	public void setRead(boolean read) {
		this.read = read;
	}
	
	@Override
	public boolean isAnonymous() {
		return false;
	}
	
	/**
	 * Newer dates sort first. Long.compare keeps the sign right for any gap between the dates.
	 */
	public int compareTo(DisplayableMessage another) {
		return Long.compare(another.getDate(), date);
	}
	
}
