/*
 * Base screen for collecting a delivery signature and reacting to the result of sending it.
 * sendSignature launches HandSignatureActivity with the title, order id, address id and two flags
 * as intent extras; the getters read those extras back, and getOrder resolves the id against the
 * current user's cached active orders. Sending reports back through three ActionManager callbacks,
 * and each of them first closes the progress dialog. Only a successful send for the last point
 * sets RESULT_OK, after the address is marked finished and the order caches are refreshed.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.ActionManager;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.Messenger;

public abstract class SignatureActivity extends BaseActivity implements ActionManager.OnActionSentListener {
    /**
     * Extra keys shared by sendSignature and the getters below; a key changed on one side only
     * makes the getters fall back to null or false.
     */
    public static final String INTENT_PARAM_TITLE = "title";
    public static final String INTENT_PARAM_ORDER_ID = "order_id";
    public static final String INTENT_PARAM_ADDRESS_ID = "address_id";
    public static final String INTENT_PARAM_IS_LAST_POINT = "last_point";
    public static final String INTENT_PARAM_IS_TIMED = "is_timed";

    /**
     * The title uses the address person and falls back to the address name when the person is null
     * or empty. The result returns to context under REQUEST_LAST_ADDRESS_FINISH.
     */
    public static void sendSignature(Activity context, Order order, Address address, boolean isLastPoint) {
        final Intent intent = new Intent(context, HandSignatureActivity.class);
        String title;
        if (TextUtils.isEmpty(address.getPerson()))
            title = context.getString(R.string.signature_of) + " " + address.getName();
        else
            title = context.getString(R.string.signature_of) + " " + address.getPerson();
        intent.putExtra(INTENT_PARAM_TITLE, title);
        intent.putExtra(INTENT_PARAM_ORDER_ID, order.getId());
        intent.putExtra(INTENT_PARAM_ADDRESS_ID, address.getId());
        intent.putExtra(INTENT_PARAM_IS_LAST_POINT, isLastPoint);
        intent.putExtra(INTENT_PARAM_IS_TIMED, order.isTimed());
        context.startActivityForResult(intent, OrderDetailsActivity.REQUEST_LAST_ADDRESS_FINISH);
    }

    /**
     * Returns null when no user is logged in; the order id from the extras, possibly null, is
     * passed to the active orders cache as is.
     */
    protected Order getOrder() {
        String orderId = getIntent().getStringExtra(INTENT_PARAM_ORDER_ID);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        return (user != null) ? user.getCache().getActiveOrders().getOrder(orderId) : null;
    }

    protected boolean isLastPoint() {
        return getIntent().getBooleanExtra(INTENT_PARAM_IS_LAST_POINT, false);
    }

    protected String getAddressId() {
        return getIntent().getStringExtra(INTENT_PARAM_ADDRESS_ID);
    }

    protected boolean isTimed() {
        return getIntent().getBooleanExtra(INTENT_PARAM_IS_TIMED, false);
    }

    /**
     * Single progress dialog, non-null only while shown, so showProgressDialog never stacks a
     * second one.
     */
    private Dialog progressDialog;

    @Override
    public void onActionSent() {
        hideProgressDialog();

        Order order = getOrder();
        String addressId = getAddressId();
        // Local state is updated only when both the order and the address id resolve; the rest of
        // the success flow runs either way.
        if ((order != null) && (addressId != null)) {
            order.setTimedStopped(true);
            CacheManager.setAddressFinished(order, addressId, true);
        }

        User user = AuthorizationManager.getInstance().getCurrentUser();

        // Completed orders are refreshed only for the last point, which is also the only case
        // reported as an order completion below.
        if (user != null) {
            user.getCache().getActiveOrders().update();
            if (isLastPoint()) {
                user.getCache().getCompletedOrders().update();
            }
        }

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setMessage(R.string.signature_sent);
        // Not cancelable, so the dialog can only be closed through OK, and OK always finishes the
        // activity.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Analytics and the rating event are posted to mainThreadHandler, so they run
                // after this click handler returns. RESULT_OK is set before finish so the caller
                // receives it; for other points no result is set.
                if (isLastPoint()) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            User user = AuthorizationManager.getInstance().getCurrentUser();

                            Analytics.trackOrderComplete(SignatureActivity.this, user, order);
                            DApplication.getInstance().getAppirater().userDidSignificantEvent(true);
                        }
                    });

                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActionQueued() {
        // A queued send is shown as a warning and the activity finishes without setResult, so the
        // caller gets the default canceled result.
        hideProgressDialog();

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.signature_queue);
        builder.setIcon(Icon.WARNING);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActionDenied() {
        // Unlike the other outcomes, OK has no listener here, so the activity stays open after the
        // dialog closes.
        hideProgressDialog();

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.signature_failed);
        builder.setIcon(Icon.WARNING);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
        }
    }

    /**
     * Clears the field after dismissing so a later showProgressDialog creates a fresh dialog; does
     * nothing when no dialog is shown.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
