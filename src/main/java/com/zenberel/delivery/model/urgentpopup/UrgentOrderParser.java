/*
 * Builds an order model from JSON and urgent popup data from a Bundle.
 */
package com.zenberel.delivery.model.urgentpopup;

import android.os.Bundle;

import com.zenberel.delivery.model.Order;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class UrgentOrderParser {

    /**
     * Reads the nested order object and builds an AVAILABLE Order from it; a missing or non-object
     * order key throws JSONException.
     */
    public static Order parseOrder(JSONObject object) throws JSONException {
        JSONObject orderObject = object.getJSONObject("order");
        return new Order(Order.Type.AVAILABLE, orderObject);
	}

    /**
     * Each field is read as a Bundle string, and a missing key gives null. An unknown popup_type
     * gives a null type, and Joda parses the show times as ISO-8601 text. The receive time comes
     * from the caller, not from the bundle.
     */
    public static UrgentOrderData parseUrgentOrderData(Bundle data, DateTime receiveTime) throws JSONException {
		String orderId = data.getString("order_id");
		String popupId = data.getString("popup_id");
		PopupType popupType = PopupType.fromString(data.getString("popup_type"));
		DateTime startDateTime = DateTime.parse(data.getString("show_start_datetime"));
		DateTime finishDateTime = DateTime.parse(data.getString("show_finish_datetime"));
        String apiVersion = data.getString("api_version");
		String text = data.getString("text");
        String textTemplate = data.getString("text_template");
		String title = data.getString("title");
        String titleTemplate = data.getString("title_template");

        return new DefaultUrgentOrderData(orderId, popupId, popupType,
                startDateTime, finishDateTime, receiveTime, title, titleTemplate, text, textTemplate, apiVersion);
    }
}
