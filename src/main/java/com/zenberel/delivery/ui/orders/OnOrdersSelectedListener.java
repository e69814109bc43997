package com.zenberel.delivery.ui.orders;

/**
 * Told when the orders list enters or leaves the mode where orders are picked by long press.
 */
public interface OnOrdersSelectedListener {
    void onOrdersSelectionStarted();

    void onOrdersSelectionCancelled();
}
