/*
 * Holds the map and signature buttons of an order's detail list; both pass their clicks to
 * OrderDetailsActivity (showOnMap and sendTimerSignature) through ContextClickHelper. Only refresh
 * sets visibility, since refreshDetails and refreshDiff do nothing here.
 */
package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.utils.ContextClickHelper;

/**
 * Кнопка "Посмотреть на карте"
 */
public class ShowFullRouteViewHolder extends AbstractViewHolder {
    private View showOnMapButton;
    private Button addressSignatureButton;

    public ShowFullRouteViewHolder(Context context, ViewType viewType, View itemView) {
        super(context, viewType, itemView);
        showOnMapButton = itemView.findViewById(R.id.showOnMapButton);
        addressSignatureButton = (Button) itemView.findViewById(R.id.addressSignatureButton);
        // Each click hands the tapped view to the activity that context is cast to inside the
        // runnable, so the holder must be built with an OrderDetailsActivity context.
        addressSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity) context).sendTimerSignature(v);
                    }
                });
            }
        });

        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity) context).showOnMap(v);
                    }
                });
            }
        });
    }

    @Override
    public void refresh() {
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        refreshDetails();
        refreshDiff();
        // Hidden first, then shown only for a logged-in user on an ACTIVE order that has its timer
        // enabled and is timed; in any other case it stays hidden.
        addressSignatureButton.setVisibility(View.GONE);
        if (user != null && order.getType().equals(Order.Type.ACTIVE) && order.isTimerEnabled() && order.isTimed()) {
            addressSignatureButton.setVisibility(View.VISIBLE);
        }
        // The map button depends only on a user being logged in, not on the order type or timer.
        showOnMapButton.setVisibility( AuthorizationManager.getInstance().getCurrentUser() != null ?
                View.VISIBLE :
                View.GONE );
    }

    @Override
    protected void refreshDetails() {

    }

    @Override
    protected void refreshDiff() {

    }
}
