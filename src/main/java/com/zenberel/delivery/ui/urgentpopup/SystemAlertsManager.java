/*
 * Contract for overlay alert windows keyed by process id: requestAlert builds one, showView
 * displays the view tracked under an id, and closeView removes it.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.content.Context;

import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;

public interface SystemAlertsManager {
    void init(Context context);
    void requestAlert(Context context,  UrgentOrderData data, long processId, Order order);
    void showView(Context context, long processId);
    void closeView(long popupId);
}
