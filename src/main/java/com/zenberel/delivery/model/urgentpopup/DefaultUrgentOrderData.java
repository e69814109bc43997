/*
 * Holds the fields of one urgent order popup, set once in the constructor and exposed through the
 * UrgentOrderData getters. The only derived value is the show time, which is the length of the
 * start-to-finish window.
 */
package com.zenberel.delivery.model.urgentpopup;

import java.io.Serializable;

import org.joda.time.DateTime;

public class DefaultUrgentOrderData implements UrgentOrderData, Serializable {

	/**
	 * Fixed stream version; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 8677163673011714572L;

	private String orderId;

	private String popupId;

	private PopupType popupType;

	private DateTime startDateTime;

	private DateTime finishDateTime;

	private DateTime receiveDateTime;

	private String title;

	private String titleTemplate;

	private String text;

	private String textTemplate;

	private String apiVersion;

	public DefaultUrgentOrderData(String orderId, String popupId, PopupType popupType, DateTime startDateTime,
								  DateTime finishDateTime, DateTime receiveDateTime, String title,
								  String titleTemplate, String text, String textTemplate, String apiVersion) {
		this.orderId = orderId;
		this.popupId = popupId;
		this.popupType = popupType;
		this.startDateTime = startDateTime;
		this.finishDateTime = finishDateTime;
		this.receiveDateTime = receiveDateTime;
		this.title = title;
		this.titleTemplate = titleTemplate;
		this.text = text;
		this.textTemplate = textTemplate;
        this.apiVersion = apiVersion;
	}

	@Override
	public long getShowTime() {
		// Whole seconds between start and finish, truncated: a 30,900 ms window gives 30. A finish
		// before the start gives a negative value, and a null start or finish throws
		// NullPointerException.
		long millisDiff = finishDateTime.getMillis() - startDateTime.getMillis();
		return millisDiff / 1000;
	}

	@Override
	public DateTime getReceiveTime() {
		return receiveDateTime;
	}

	@Override
	public DateTime getStartDateTime() {
		return startDateTime;
	}

	@Override
	public DateTime getFinishDateTime() {
		return finishDateTime;
	}

	@Override
	public PopupType getPopupType() {
		return popupType;
	}

	@Override
	public String getApiVersion() {
		return apiVersion;
	}

	@Override
	public String getOrderId() {
		return orderId;
	}

	@Override
	public String getPopupId() {
		return popupId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getTitleTemplate() {
		return titleTemplate;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getTextTemplate() {
		return textTemplate;
	}
}
