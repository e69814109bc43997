/*
 * Receives urgent-order push data and drives the notification and overlay for each order.
 * processUrgentOrder parses the bundle, logs the time left to decide, and drops outdated data with
 * an analytics event. Otherwise OrderUpdateTask fetches the order from the server, retrying failed
 * requests, and on success a new process id gets a countdown notification plus an overlay alert
 * when permitted. takeOrder, skipOrder and acceptOrder stop that notification by process id,
 * forward the decision to UrgentOrderAccepter with the popup id and current user, and record
 * analytics. The singleton uses double-checked locking on a volatile field.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderAccepter;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderParser;
import com.zenberel.delivery.permissions.PermissionChecker;
import com.zenberel.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

public class UrgentOrderHandler {
    public interface OnOrderUpdateListener{
        public void orderReceived(Order order);
        public void error();
    }

    /**
     * volatile so that the unlocked first read in getInstance cannot see a partly constructed
     * instance.
     */
    private static volatile UrgentOrderHandler instance;
    private final String TAG = getClass().getSimpleName();
    /**
     * Shared by all callers through allocateId; the values double as notification ids, so the
     * first one is 500.
     */
    private static int idsCounter = 500;

    private SystemAlertsManager alertsManager = new DefaultSystemAlertsManager();
    private NotificationsManager notificationManager = new DefaultUrgentNotificationsManager();

    public static UrgentOrderHandler getInstance() {
        // Reading the volatile field once into a local keeps the fast path to a single read.
        UrgentOrderHandler localInstance = instance;
        if (localInstance == null) {
            synchronized (UrgentOrderHandler.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UrgentOrderHandler();
                }
            }
        }
        return localInstance;
    }

    public void init(Context context) {
        alertsManager.init(context);
        notificationManager.init(context);
    }

    public void processUrgentOrder(final Context context, Bundle extras) {
        if (alertsManager == null || notificationManager == null) {
            init(context);
        }

        UrgentOrderData urgentOrderData = null;
        try {
            // The current time is passed as the parse reference. A JSONException leaves the data
            // null, so the method returns below without showing anything.
            urgentOrderData = UrgentOrderParser.parseUrgentOrderData(extras, DateTime.now());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Ugrent Order data parse fail, will try to update order manualy");
        }
        if (urgentOrderData == null) {
            return;
        }

        Log.d(TAG, "Current api version: " + Consts.API_VERSION);
        Log.d(TAG, "Received order version: " + urgentOrderData.getApiVersion());

        trackTime(urgentOrderData, context);

        if (notificationIsOutdated(urgentOrderData)) {
            Analytics.trackUrgentOrderEvent(context, Analytics.UrgentOrderPopupEvent.DIALOG_NOT_SHOWN, null);
        } else {
            final UrgentOrderData finalUrgentOrderData = urgentOrderData;

            // The current user is captured now and used for every retry of the request.
            OrderUpdateTask orderUpdateTask = new OrderUpdateTask(urgentOrderData.getOrderId(), AuthorizationManager.getInstance().getCurrentUser(), new OnOrderUpdateListener() {
                @Override
                public void orderReceived(Order order) {
                    showOrderNotifications(context, finalUrgentOrderData, order);
                }

                @Override
                public void error() {
                    Log.e(TAG, "Cannot get order for urgent notification, do nothing");
                }
            });
            // The listener runs on the AsyncTask worker or a retry Timer thread, not the UI
            // thread; the managers post their UI work to the main looper themselves.
            orderUpdateTask.execute();
        }

    }

    private void trackTime(UrgentOrderData urgentOrderData, Context context) {
        // Seconds remaining, negative if the finish time has passed. A missing finish time has
        // nothing to track (notificationIsOutdated reports it).
        if (urgentOrderData.getFinishDateTime() == null) {
            return;
        }
        // Truncated toward zero: a finish 30.5 s ahead logs 30, and one 2.5 s past logs -2.
        Long secondsLast = (urgentOrderData.getFinishDateTime().getMillis() - DateTime.now().getMillis()) / 1000;
        Analytics.trackUrgentOrderEvent(context, Analytics.UrgentOrderPopupEvent.TIME_TO_MAKE_DECISION, String.valueOf(secondsLast));
    }

    private boolean notificationIsOutdated(UrgentOrderData urgentOrderData) {
        // A missing finish time counts as outdated; a finish exactly at the current instant is not
        // before it, so it still gets shown.
        if (urgentOrderData.getFinishDateTime() == null || urgentOrderData.getFinishDateTime().isBefore(DateTime.now())) {
            return true;
        }
        return false;
    }

    private class OrderUpdateTask extends AsyncTask<Void, Void, Order> {
        /**
         * Delay in milliseconds before retrying a failed request.
         */
        private static final int GET_ORDER_ATTEMPTS_DELAY = 5000;
        private final int MAX_ATTEMPTS = 5;
        /**
         * Incremented before each request, so attempts run 1 to 5 and the sixth call reports an
         * error.
         */
        private int currentAttempt = 0;
        private String orderId;
        private User currentUser;
        private OnOrderUpdateListener onOrderUpdateListener;

        public OrderUpdateTask(String orderId, User user, OnOrderUpdateListener onOrderUpdateListener) {
            this.orderId = orderId;
            this.currentUser = user;
            this.onOrderUpdateListener = onOrderUpdateListener;
        }

        @Override
        protected Order doInBackground(Void... voids) {
            tryToUpdate();
            // Always returns null; the outcome is delivered only through the listener, and retries
            // continue on Timer threads after this returns.
            return null;
        }

        private void tryToUpdate() {
            if (currentAttempt < MAX_ATTEMPTS) {
                Request request = new Request(Consts.Methods.ORDERS);
                request.setUser(currentUser);
                request.addParam("order_id", orderId);
                currentAttempt++;

                Response response = Server.sendRequest(request);


                if (response.isSuccessful() && response.getError() == null) {
                    JSONArray jsonArray = response.getJsonArray();
                    // An empty result is reported as an error straight away, with no retry.
                    if (jsonArray.length() == 0) {
                        notifyError();
                    } else {
                        Order order = null;
                        try {
                            Log.e(TAG, "Order for urgent popup received from api");
                            // Only the first object in the array is used; if building the Order
                            // throws, order stays null and an error is reported without a retry.
                            order = new Order(Order.Type.AVAILABLE, response.getJsonArray().getJSONObject(0));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (order != null) {
                            notifySuccess(order);
                        } else {
                            notifyError();
                        }
                    }

                } else {
                    //retry
                    final Timer timer = new Timer();
                    // Each retry uses its own Timer and cancels it inside the task, so the next
                    // attempt runs once, 5 s later, on that timer's thread.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            tryToUpdate();
                        }
                    };
                    timer.schedule(task, GET_ORDER_ATTEMPTS_DELAY);
                }
            } else {
                // Reached once MAX_ATTEMPTS requests have failed.
                notifyError();
            }
        }

        private void notifyError() {
            if (onOrderUpdateListener != null) {
                onOrderUpdateListener.error();
            }
        }

        private void notifySuccess(Order order) {
            if (onOrderUpdateListener != null) {
                onOrderUpdateListener.orderReceived(order);
            }
        }
    }

    private void showOrderNotifications(Context context, UrgentOrderData urgentOrderData, Order order) {
        if (alertsManager == null || notificationManager == null) {
            Log.e("Should call init for " + this.getClass().getSimpleName());
        }

        // A fresh id per order lets several urgent orders run at once, each with its own
        // notification, timer and view.
        long process_id = allocateId();
        Log.d("proccess urgent order, proccess id: " + String.valueOf(process_id));
        // The notification is always posted, and its tap target depends on the same permission
        // check.
        notificationManager.requestNotification(context, urgentOrderData, process_id, order);
        // The overlay alert needs the system-alert permission; without it the notification opens
        // UrgentOrderActivity instead.
        if (PermissionChecker.isSystemAlertWindowGranted(context)) {
            alertsManager.requestAlert(context, urgentOrderData, process_id, order);
        }

    }

    private static synchronized int allocateId() {
        // Post-increment returns the current value and then advances it: 500, then 501, with the
        // class lock ordering concurrent callers.
        return idsCounter++;
    }

    /**
     * id is the process id from allocateId and popupId is the server's popup id. The countdown
     * stops before the decision is forwarded.
     */
    public void takeOrder(long id, String popupId) {
        Log.d(TAG, "Take order");
        notificationManager.stopNotification(id);
        UrgentOrderAccepter.getInstance().takeOrder(popupId, AuthorizationManager.getInstance().getCurrentUser());

        Analytics.trackUrgentOrderEvent(DApplication.getInstance(), Analytics.UrgentOrderPopupEvent.TAKE_ORDER, null);
    }

    public void skipOrder(long id, String popupId) {
        Log.d(TAG, "Skip order");
        notificationManager.stopNotification(id);
        // The skip is forwarded as a rejection for this popup and user.
        UrgentOrderAccepter.getInstance().rejectOrder(popupId, AuthorizationManager.getInstance().getCurrentUser());

        Analytics.trackUrgentOrderEvent(DApplication.getInstance(), Analytics.UrgentOrderPopupEvent.REJECT_ORDER, null);
    }

    public void acceptOrder(String orderId, long id, String popupId) {
        Log.d(TAG, "accept order");
        notificationManager.stopNotification(id);
        // Unlike take and skip, accept also forwards the order id to UrgentOrderAccepter.
        UrgentOrderAccepter.getInstance().acceptOrder(orderId, popupId, AuthorizationManager.getInstance().getCurrentUser());

        Analytics.trackUrgentOrderEvent(DApplication.getInstance(), Analytics.UrgentOrderPopupEvent.ACCEPT_ORDER, null);
    }




}
