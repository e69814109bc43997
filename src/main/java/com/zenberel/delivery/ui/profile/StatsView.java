/*
 * Adds an Alipay payment row to the base stats view. The row is inserted at the top of the
 * container after inflation and updated on each refresh. Its state comes from comparing the
 * payment id stored locally by AliPayManager with the id on the current user's payment data:
 * payable shows the row with its button, pending shows the row without the button, and empty hides
 * it.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenberel.delivery.R;
import com.zenberel.delivery.alipay.AliPayManager;
import com.zenberel.delivery.alipay.AliPayPaymentStatus;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.alipay.AliPayPayButton;

public class StatsView extends BaseStatsView {

    ViewGroup container;
    AliPayPayButton alipayButton;

    public StatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (LinearLayout) findViewById(R.id.container);
        // The button is built in code rather than inflated, and it is added at index 0 so that it
        // sits above the container's other children.
        alipayButton = new AliPayPayButton(getContext());
        container.addView(alipayButton, 0);
    }

    @Override
    protected void refresh() {
        // The base refresh runs first, then the payment row is brought in line with the current
        // user.
        super.refresh();
        updateAliPayState(AuthorizationManager.getInstance().getCurrentUser());
    }

    private void updateAliPayState(User user) {
        // With no logged-in user or no payment data there is nothing to pay, so the row is hidden.
        if (user == null || user.getAliPayPaymentData() == null) {
            alipayButton.setVisibility(GONE);
        } else {
            String currentPaymentId = AliPayManager.getLastSuccessPaymentId(getContext());
            String serverPaymentId = user.getAliPayPaymentData().getAliPayPaymentId();
            user.getAliPayPaymentData().getAliPayPaymentAmount();
            // AliPayManager decides the status from the locally saved last successful payment id
            // and the server's payment id.
            AliPayPaymentStatus paymentState = AliPayManager.getStatus(currentPaymentId, serverPaymentId);

            switch (paymentState) {
                case PAYABLE:
                    alipayButton.setVisibility(VISIBLE);
                    alipayButton.updateWithUser(user);
                    alipayButton.setButtonVisibility(true);
                    break;
                case PENDING:
                    alipayButton.setVisibility(VISIBLE);
                    alipayButton.updateWithUser(user);
                    alipayButton.setButtonVisibility(false);
                    break;
                // EMPTY is the last case, so leaving the switch needs no break.
                case EMPTY:
                    alipayButton.setVisibility(GONE);
            }
        }
    }
}
