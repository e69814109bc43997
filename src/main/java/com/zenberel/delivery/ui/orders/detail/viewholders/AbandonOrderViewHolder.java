/*
 * Builds the abandon-order block of the order detail list. refreshDetails picks which of two
 * buttons and the description to show, based on the order's abandon methods and the current user.
 * refreshDiff then hides the whole block when the list is showing changes. Both buttons share one
 * listener that passes the click to OrderDetailsActivity.abandonOrder through ContextClickHelper,
 * so this holder only sets visibility and text.
 */
package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.OrderAbandonMethod;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.utils.ContextClickHelper;
import com.zenberel.utils.TimeUtils;

public class AbandonOrderViewHolder extends AbstractViewHolder {
    /**
     * Shared by both buttons; the clicked view v is handed unchanged to abandonOrder.
     */
    private View.OnClickListener abandonOrderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                @Override
                public void run() {
                    ((OrderDetailsActivity) context).abandonOrder(v);
                }
            });
        }
    };
    private Button abandonWithFeeButton;
    private Button abandonNoFeeButton;
    private TextView abandonTextView;
    /**
     * The context given to the constructor is kept here and cast to OrderDetailsActivity when a
     * click runs, so the holder must be built with that activity as its context for the cast to
     * succeed.
     */
    private Context context;

    public AbandonOrderViewHolder(Context context, ViewType viewType, View itemView) {
        super(context, viewType, itemView);
        this.abandonWithFeeButton = (Button) itemView.findViewById(R.id.abandonWithFeeButton);
        this.abandonNoFeeButton = (Button) itemView.findViewById(R.id.abandonNoFeeButton);
        this.abandonTextView = (TextView) itemView.findViewById(R.id.abandonDescriptionTextView);
        this.context = context;
        this.abandonWithFeeButton.setOnClickListener(abandonOrderClickListener);
        this.abandonNoFeeButton.setOnClickListener(abandonOrderClickListener);
    }

    @Override
    public void refresh() {
        // Details run first and the diff second, so in diff mode the hiding done by refreshDiff
        // overrides whatever visibility refreshDetails just set.
        refreshDetails();
        refreshDiff();
    }

    @Override
    protected void refreshDetails() {
        // With no abandon methods or no logged-in user, the option to abandon is hidden.
        if (order.getAbandonMethods() == null
                || order.getAbandonMethods().isEmpty()
                || AuthorizationManager.getInstance().getCurrentUser() == null) {
            abandonTextView.setVisibility(View.GONE);
            abandonNoFeeButton.setVisibility(View.GONE);
            abandonWithFeeButton.setVisibility(View.GONE);
            return;
        }

        // AUTO is checked before AUTO_FEE_FREE, so when both methods are present only the paid
        // button and its description are shown.
        if (order.getAbandonMethods().contains(OrderAbandonMethod.AUTO)) {
            // The fee number is turned into a string and read back as Money for short formatting;
            // the same fee string feeds both the description and the button label.
            String fee = MoneyFactory.createMoney(String.valueOf(order.getOrderAbandonFee())).getShortFormatString();
            abandonWithFeeButton.setVisibility(View.VISIBLE);
            abandonTextView.setVisibility(View.VISIBLE);
            abandonNoFeeButton.setVisibility(View.GONE);
            abandonTextView.setText(context.getString(R.string.order_abandon_with_fee_description, fee));

            // The label is the abandon_order text followed by " (-", the fee and ")", so a fee
            // formatted as F gives "<abandon_order> (-F)".
            StringBuilder builder = new StringBuilder();
            builder.append(context.getString(R.string.abandon_order))
                    .append(" (")
                    .append("-")
                    .append(fee)
                    .append(")");

            abandonWithFeeButton.setText(builder.toString());
        } else if (order.getAbandonMethods().contains(OrderAbandonMethod.AUTO_FEE_FREE)) {
            // The description gets the abandon minutes as rendered by
            // TimeUtils.minutesToIntervalFormat.
            abandonTextView.setText(context.getString(R.string.order_abandon_no_fee_description,
                    String.valueOf(TimeUtils.minutesToIntervalFormat(order.getOrderAbandonMinutes()))));
            abandonWithFeeButton.setVisibility(View.GONE);
            abandonNoFeeButton.setVisibility(View.VISIBLE);
            abandonTextView.setVisibility(View.VISIBLE);
        } else {
            abandonTextView.setVisibility(View.GONE);
            abandonNoFeeButton.setVisibility(View.GONE);
            abandonWithFeeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshDiff() {
        // In diff mode the block is hidden outright, so no abandon action is offered from the
        // change view.
        if (showDiff) {
            abandonTextView.setVisibility(View.GONE);
            abandonNoFeeButton.setVisibility(View.GONE);
            abandonWithFeeButton.setVisibility(View.GONE);
        }
    }
}
