package com.zenberel.delivery.ui.orders.detail.viewholders;

import com.zenberel.delivery.model.Order;

/**
 * A part of the order details screen that shows one order: it is given the order and the diff
 * mode, then redraws itself in refresh.
 */
public interface OrderDetailsHolder {
    void setOrder(Order order);

    void setShowDiff(boolean showDiff);

    void refresh();
}
