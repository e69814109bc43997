/*
 * Read-only view of an urgent order popup: ids, popup type, show window, receive time, texts with
 * their templates, and API version.
 */
package com.zenberel.delivery.model.urgentpopup;

import org.joda.time.DateTime;

public interface UrgentOrderData {

    long getShowTime();

	DateTime getReceiveTime();

    DateTime getStartDateTime();

    DateTime getFinishDateTime();

	PopupType getPopupType();

    String getApiVersion();

    String getOrderId();

    String getPopupId();

    String getTitle();

    String getTitleTemplate();

    String getText();

    String getTextTemplate();

}
