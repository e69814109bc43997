/*
 * Hosts the urgent-order view inside an ordinary activity, which the notification opens when the
 * overlay permission is missing. onCreate reads the order, the urgent data and the notification id
 * from the intent extras. If there is no order object, it looks one up by ORDER_ID_EXTRA in the
 * current user's cache. Without an order it finishes at once; otherwise it adds a centred
 * UrgentOrderView and reports the popup opening to the server in the background. Pressing back
 * asks for confirmation, and confirming closes the view, skips the order through
 * UrgentOrderHandler and finishes.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import org.joda.time.DateTime;

public class UrgentOrderActivity extends BaseActivity implements UrgentOrderView.OnSystemAlertCloseListener {
    private final String TAG = getClass().getSimpleName();

    public static final String ORDER_EXTRA = "ORDER_EXTRA";
    public static final String ORDER_ID_EXTRA = "ORDER_ID_EXTRA";
    public static final String NOTIFICATION_ID_EXTRA = "NOTIFICATION_ID_EXTRA";
    public static final String URGENT_ORDER_DATA_EXTRA = "URGENT_ORDER_DATA_EXTRA";

    private Order order;
    private UrgentOrderData urgentOrderData;
    private UrgentOrderView urgentOrderView;
    private RelativeLayout root;
    /**
     * The process id from UrgentOrderHandler, passed as the notification id; -1 when the extra is
     * absent. skipOrder uses it to stop the matching notification.
     */
    private int id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.urgent_order_activity);
        root = (RelativeLayout) findViewById(R.id.root);
        order = (Order) getIntent().getSerializableExtra(ORDER_EXTRA);
        urgentOrderData = (UrgentOrderData) getIntent().getSerializableExtra(URGENT_ORDER_DATA_EXTRA);
        id = getIntent().getIntExtra(NOTIFICATION_ID_EXTRA, -1);

        // Fallback for intents that carry only an order id; it needs a logged-in user, otherwise
        // the order stays null and the activity finishes.
        if (order == null) {
            String orderId = getIntent().getStringExtra(ORDER_ID_EXTRA);
            if (AuthorizationManager.getInstance().getCurrentUser() != null) {
                order = AuthorizationManager.getInstance().getCurrentUser().getCache().getOrder(orderId);
            }
        }

        if (order == null) {
            Log.d(TAG, "order is null");
            finish();
        } else {
            // Seconds left until the finish time, truncated toward zero, as the view's countdown
            // start.
            int finishCountdown = (int)((urgentOrderData.getFinishDateTime().getMillis() - DateTime.now().getMillis()) / 1000);
            // No alerts manager is given, since the view sits in this activity's layout rather
            // than in a WindowManager window. Closing is reported through the listener set next.
            urgentOrderView = new UrgentOrderView(this, id, null, order, urgentOrderData, finishCountdown);
            urgentOrderView.setOnSystemAlertCloseListener(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // 32 dp side margins, converted to pixels, keep the centred view off the screen edges.
            params.setMargins(DIPConvertor.dptopx(32), 0, DIPConvertor.dptopx(32), 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            root.addView(urgentOrderView, params);
            // The opening is reported only when the view is actually shown, not when the activity
            // finishes early.
            sendOpenPopup(urgentOrderData.getPopupId());

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (urgentOrderView != null) {
            // Detaches the listener so that the view no longer calls back into this destroyed
            // activity.
            urgentOrderView.removeOnSystemAlertCloseListener();
        }
    }

    @Override
    public void onAlertClosed() {
        finish();
    }

    @Override
    public void onBackPressed() {
        Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
        messageBuilder.setMessage(R.string.urgent_popup_close_message);
        messageBuilder.setTitle(R.string.urgent_popup_close_title);
        messageBuilder.setPositiveButton(R.string.urgent_popup_close_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The view is closed and the notification stopped before the activity finishes.
                urgentOrderView.close();
                UrgentOrderHandler.getInstance().skipOrder(id, urgentOrderData.getPopupId());
                // Calls the superclass directly, so the activity finishes instead of showing this
                // dialog again.
                UrgentOrderActivity.super.onBackPressed();
            }
        });
        // A null listener only dismisses the dialog, leaving the popup open.
        messageBuilder.setNegativeButton(R.string.cancel, null);
        messageBuilder.create().show();
    }

    private void sendOpenPopup(final String popupId){
        // The server call runs in doInBackground, off the main thread, sending the popup id under
        // the suitable_order_popup_id key.
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                User user = AuthorizationManager.getInstance().getCurrentUser();
                Server.postRequest(Consts.Methods.OPEN_SUITABLE_POPUP, user, "suitable_order_popup_id", popupId);
                return null;
            }
        };
        task.execute();
    }

}
