/*
 * Contract for countdown notifications: init supplies the system service, requestNotification
 * starts one under a process id, and stopNotification ends it by that id.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.content.Context;

import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;

public interface NotificationsManager {
    void init(Context context);
    void requestNotification(Context context, UrgentOrderData urgentOrderData, long processId, Order order);
    void stopNotification(long processId);
}
