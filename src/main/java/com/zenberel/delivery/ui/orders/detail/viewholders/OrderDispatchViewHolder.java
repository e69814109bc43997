/*
 * Builds the dispatcher row of an order's detail list: a call-request entry and a finish-order
 * button. The call entry is shown to logged-in users on ACTIVE orders who are allowed to request
 * calls. A click on it checks the ban flag, then an EventWatcher named "dispatcherCall" that
 * limits how often a call can be requested, then opens CallRequestDialog. The finish button passes
 * its click to OrderDetailsActivity.finishOrder, and refreshDetails shows it only when an active
 * order meets the finishing conditions.
 */
package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CallRequestTask;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.util.CallRequestDialog;
import com.zenberel.utils.ContextClickHelper;
import com.zenberel.utils.EventWatcher;

public class OrderDispatchViewHolder extends AbstractViewHolder {
    private ViewGroup dispatcherContainer;
    private TextView dispatcherPhoneView;
    private EventWatcher dispatcherCallWatcher;
    private Button finishOrderButton;
    private ViewGroup finishContainer;

    public OrderDispatchViewHolder(Context context, ViewType viewType, View itemView) {
        super(context, viewType, itemView);
        dispatcherContainer = (ViewGroup)itemView.findViewById(R.id.dispatcherContainer);
        dispatcherPhoneView = (TextView)itemView.findViewById(R.id.disptachedPhoneView);
        finishContainer = (ViewGroup)itemView.findViewById(R.id.finishOrderContainer);
        finishOrderButton = (Button)finishContainer.findViewById(R.id.finishOrderButton);

        dispatcherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = AuthorizationManager.getInstance().getCurrentUser();

                // A missing user is not treated as banned and falls through to the rate check.
                boolean isBanned = user != null && user.isBanned();

                if (isBanned) {
                    MessageBox.show(R.string.error, context.getResources().getString(R.string.error_function_not_available));
                } else if (dispatcherCallWatcher.canExecute()) {
                    CallRequestDialog.show(context, new CallRequestTask.OnRequestListener() {
                        @Override
                        public void onRequestSuccess() {
                            // The watcher records an event only on success, so a request that does
                            // not succeed does not count against the limit.
                            dispatcherCallWatcher.track();
                        }
                    });
                } else {
                    MessageBox.show(R.string.error, String.format(
                            context.getResources().getString(R.string.dispatcher_call_too_often)
                            , String.valueOf(OrderDetailsActivity.DISPATCHER_CALL_TIMEOUT_MIN)));
                }
            }
        });

        // The listener above reads this field only when clicked, so creating the watcher after
        // installing the listener works; it must exist before the first click.
        dispatcherCallWatcher = new EventWatcher(context, 300000L, "dispatcherCall");

        finishOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity)context).finishOrder(v);
                    }
                });
            }
        });
    }

    @Override
    protected void refreshDiff() {

    }

    @Override
    protected void refreshDetails() {
        // AVAILABLE and COMPLETED hide both the button and its container; for AVAILABLE this holds
        // whatever isAuction returns.
        switch (order.getType()) {
            case AVAILABLE:
                if (order.isAuction()) {
                    finishOrderButton.setVisibility(View.GONE);
                    finishContainer.setVisibility(View.GONE);
                }
                finishContainer.setVisibility(View.GONE);
                finishOrderButton.setVisibility(View.GONE);
                break;
            case ACTIVE:
                // The finish address must be finished and the order must not be timed.
                boolean isLastAddressFinished = order.getFinishAddress().isFinished() && !order.isTimed() ? true : false;
                boolean noQrCodesAndCodes = true;
                // A null check-in list counts as having neither method. The scan stops at the
                // first address that accepts CODE or QR_CODE.
                for (Address address : order.getAddresses()) {
                    if (address.getCheckinMethods() != null
                            && (address.getCheckinMethods().contains(Address.CheckinMethod.CODE) || address.getCheckinMethods().contains(Address.CheckinMethod.QR_CODE))) {
                        noQrCodesAndCodes = false;
                        break;
                    }
                }
                // An untimed, non-financial order whose last address is finished and whose
                // addresses offer no code or QR check-in shows the button; a single address with
                // QR_CODE check-in hides it.
                if (isLastAddressFinished && !order.isFinancialDelivery() && noQrCodesAndCodes) {
                    finishOrderButton.setVisibility(View.VISIBLE);
                    finishContainer.setVisibility(View.VISIBLE);
                } else {
                    finishOrderButton.setVisibility(View.GONE);
                    finishContainer.setVisibility(View.GONE);
                }
                break;
            case COMPLETED:
                finishOrderButton.setVisibility(View.GONE);
                finishContainer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void refresh() {
        final User user = AuthorizationManager.getInstance().getCurrentUser();

        // refreshDiff is empty here, so only refreshDetails changes state before the dispatcher
        // check.
        refreshDiff();
        refreshDetails();

        // The dispatcher entry needs a logged-in user, an ACTIVE order and the user's permission
        // to request calls.
        if(user != null && order.getType().equals(Order.Type.ACTIVE) && user.isRequestCallAllowed()) {
            dispatcherContainer.setVisibility(View.VISIBLE);

        } else {
            dispatcherContainer.setVisibility(View.GONE);
        }

        // The phone text is set from a fixed string resource on every refresh.
        dispatcherPhoneView.setText(R.string.dispatcher_phone);
    }
}
