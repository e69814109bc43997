package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenberel.delivery.model.Order;

/**
 * Base of the order details rows. ViewType creates each subclass by reflection through the public
 * (Context, ViewType, View) constructor. The adapter sets the order and the diff mode, then calls
 * refresh.
 */
public abstract class AbstractViewHolder extends RecyclerView.ViewHolder implements OrderDetailsHolder {
    protected Context context;
    protected ViewType viewType;
    protected Order order;
    protected boolean showDiff;

    public AbstractViewHolder(Context context, ViewType viewType, View itemView) {
        super(itemView);
        this.context = context;
        this.viewType = viewType;
    }

    @Override
    public void setOrder(Order order) {
        this.order = order;
    }

    @Override
    public void setShowDiff(boolean showDiff) {
        this.showDiff = showDiff;
    }

    @Override
    public abstract void refresh();

    protected abstract void refreshDetails();

    protected abstract void refreshDiff();
}
