package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.view.View;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.orders.detail.OrderFooterView;

/**
 * The order footer as a list row. The footer's buttons and their states live in OrderFooterView
 * (also used as the sticky footer of the details screen); this holder only passes the order and
 * diff mode on to it.
 */
public class OrderDescriptionFooterViewHolder extends AbstractViewHolder {
    private OrderFooterView footerView;

    public OrderDescriptionFooterViewHolder(Context context, ViewType viewType, View itemView) {
        super(context, viewType, itemView);
        footerView = (OrderFooterView) itemView.findViewById(R.id.orderFooterView);
    }

    @Override
    public void setOrder(Order order) {
        super.setOrder(order);
        footerView.setOrder(order);
    }

    @Override
    public void setShowDiff(boolean showDiff) {
        super.setShowDiff(showDiff);
        footerView.setShowDiff(showDiff);
    }

    @Override
    public void refresh() {
        refreshDetails();
        refreshDiff();
    }

    @Override
    protected void refreshDetails() {
        footerView.refresh();
    }

    @Override
    protected void refreshDiff() {
        // OrderFooterView.refresh already switches between the decision and diff buttons.
    }
}
