/*
 * Sends take, reject and accept calls for urgent order popups on one background thread and retries
 * the ones that fail. Each call is wrapped in an OrderRequest, stored in a map under a fresh id
 * and handed to a single-thread executor. The request reports back through this class's
 * OnRequestListener methods. Success or a critical error removes the entry, while an error
 * schedules a re-run after five seconds until the attempt count passes MAX_ATTEMPTS. Callers, the
 * executor thread and the timer thread all share the map, so every access to it is made under its
 * lock.
 */
package com.zenberel.delivery.model.urgentpopup;

import android.location.Location;

import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Locator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UrgentOrderAccepter implements OnRequestListener {

    /**
     * A failing request is dropped once attempt exceeds this value, which is after its sixth run,
     * because attempt is raised before each run.
     */
    private static final int MAX_ATTEMPTS = 5;

    private static final int DELAY_BETWEEN_ATTEMPTS = 5 * 1000;

    /**
     * Pending requests by id. An entry stays until success, a critical error or the attempts
     * running out, and the retry timer looks requests up here.
     */
    private HashMap<Integer, OrderRequest> orderRequests = new HashMap<Integer, OrderRequest>();

    /**
     * Static, so ids start at 1000 and rise by one per request for the life of the process.
     */
    private static int idsCounter = 1000;

    /**
     * A single thread, so requests and retries run one at a time in the order they were submitted.
     */
    private Executor executor;

    /**
     * A daemon timer, so a pending retry does not keep the JVM from exiting.
     */
    private final Timer retryTimer = new Timer(true);

    private static volatile UrgentOrderAccepter instance;

    /**
     * The volatile field plus the second check inside the lock make getInstance create at most one
     * instance even when threads race.
     */
    public static UrgentOrderAccepter getInstance() {
        UrgentOrderAccepter localInstance = instance;
        if (localInstance == null) {
            synchronized (UrgentOrderAccepter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UrgentOrderAccepter();
                }
            }
        }
        return localInstance;
    }

    public UrgentOrderAccepter() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The request goes into the map before the executor gets it. Otherwise a quick failure could
     * reach onRequestError before the entry exists, and no retry would be scheduled. rejectOrder
     * and acceptOrder keep the same order.
     */
    public void takeOrder(String popupId, User user) {
        int requestId = allocateId();
        OrderRequest request = new TakeRequest(requestId, popupId, user, this);
        synchronized (orderRequests) {
            orderRequests.put(requestId, request);
        }
        executor.execute(request);
    }

    public void rejectOrder(String popupId, User user) {
        int requestId = allocateId();
        OrderRequest request = new RejectRequest(requestId, popupId, user, this);
        synchronized (orderRequests) {
            orderRequests.put(requestId, request);
        }
        executor.execute(request);
    }

    public void acceptOrder(String orderId, String popupId, User user) {
        int requestId = allocateId();
        OrderRequest request = new AcceptRequest(orderId, requestId, popupId, user, this);
        synchronized (orderRequests) {
            orderRequests.put(requestId, request);
        }
        executor.execute(request);
    }

    private void executeRequests() {
        synchronized (orderRequests) {
            for (OrderRequest request : orderRequests.values()) {
                if (!request.success) {
                    executor.execute(request);
                }
            }
        }
    }

    private void cleanRequests() {
        synchronized (orderRequests) {
        ArrayList<Integer> orderRequestsToClean = new ArrayList<Integer>();
        for (int key : orderRequests.keySet()) {
            OrderRequest orderRequest = orderRequests.get(key);
            if (!orderRequest.success &&
                    orderRequest.attempt > MAX_ATTEMPTS &&
                    orderRequest.attempt != 0) {
                orderRequestsToClean.add(key);
            }
        }
        for (Integer key : orderRequestsToClean) {
            orderRequests.remove(key);
        }
        }
    }

    @Override
    public void onRequestSuccess(int requestId) {
        synchronized (orderRequests) {
            orderRequests.remove(requestId);
        }
    }

    /**
     * Runs on the executor thread after a failed run. With attempt above MAX_ATTEMPTS the entry is
     * removed; otherwise the same request object, with its count kept, runs again after
     * DELAY_BETWEEN_ATTEMPTS. For example, failures at attempts 1 through 5 each schedule a retry,
     * and the sixth failure removes the request.
     */
    @Override
    public void onRequestError(final int requestId) {
        final OrderRequest orderRequest;
        synchronized (orderRequests) {
            orderRequest = orderRequests.get(requestId);
        }
        if (orderRequest != null) {
            if (orderRequest.success == false &&
                    orderRequest.attempt > MAX_ATTEMPTS &&
                    orderRequest.attempt != 0) {
                synchronized (orderRequests) {
                    orderRequests.remove(requestId);
                }
            }
            else {
                // Retries share one Timer. The Timer only hands the request back to the
                // executor, so the request still runs on the executor thread.
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        OrderRequest request;
                        synchronized (orderRequests) {
                            // The request is looked up again when the timer fires, so one removed
                            // in the meantime is not run.
                            request = orderRequests.get(requestId);
                        }
                        if (request != null) {
                            executor.execute(request);
                        }
                    }
                }, DELAY_BETWEEN_ATTEMPTS);
            }
        }
    }

    @Override
    public void onRequestCriticalError(int requestId) {
        synchronized (orderRequests) {
            orderRequests.remove(requestId);
        }
    }

    private static int allocateId() {
        return idsCounter++;
    }

    private class TakeRequest extends OrderRequest {

        public TakeRequest(int requestId, String popupId, User user, OnRequestListener onRequestListener) {
            super(requestId, popupId, user, onRequestListener);
        }

        /**
         * Parameters are built as alternating name and value strings; take and reject differ only
         * in the server method they call.
         */
        @Override
        public Response executeRequest() {
            ArrayList<String> params = new ArrayList<String>();
            params.add("suitable_order_popup_id");
            params.add(popupId);
            String[] arr = params.toArray(new String[params.size()]);
            return Server.postRequest(Consts.Methods.TAKE_SUITABLE_ORDER, currentUser, arr);
        }
    }

    private class RejectRequest extends OrderRequest {

        public RejectRequest(int requestId, String popupId, User user, OnRequestListener onRequestListener) {
            super(requestId, popupId, user, onRequestListener);
        }

        @Override
        public Response executeRequest() {
            ArrayList<String> params = new ArrayList<String>();
            params.add("suitable_order_popup_id");
            params.add(popupId);
            String[] arr = params.toArray(new String[params.size()]);
            return Server.postRequest(Consts.Methods.REJECT_SUITABLE_ORDER, currentUser, arr);
        }
    }

    private class AcceptRequest extends OrderRequest {
        private String orderId;

        public AcceptRequest(String orderId, int requestId, String popupId, User user, OnRequestListener onRequestListener) {
            super(requestId, popupId, user, onRequestListener);
            this.orderId = orderId;
        }

        /**
         * The location is read on every run, so a retry sends the position current at that moment,
         * and the lat and lon pairs are left out when there is none. Unlike take and reject, this
         * sends the order id and calls sendRequest without the user.
         */
        @Override
        public Response executeRequest() {
            ArrayList<String> params = new ArrayList<String>();
            params.add("order");
            params.add(orderId);
            Location location = Locator.getInstance().getCurrentLocation();
            if (location != null) {
                params.add("lat");
                params.add(Double.toString(location.getLatitude()));
                params.add("lon");
                params.add(Double.toString(location.getLongitude()));
            }

            return Server.sendRequest(Consts.Methods.COURIER_ACCEPT, true, params.toArray(new String[params.size()]));
        }
    }

    /**
     * A Runnable that is re-submitted as it stands for each retry, so attempt and success carry
     * over between runs. success is set before the listener is told, and the accepter reads both
     * fields to decide on a retry.
     */
    private abstract class OrderRequest implements Runnable {

        protected String popupId;

        protected int attempt = 0;

        protected boolean success;

        protected User currentUser;

        protected int requestId;

        protected Error lastError;

        protected OnRequestListener onRequestListener;

        public OrderRequest(int requestId, String popupId, User user, OnRequestListener onRequestListener) {
            this.popupId = popupId;
            this.currentUser = user;
            this.requestId = requestId;
            this.onRequestListener = onRequestListener;
        }

        @Override
        public void run() {
            attempt = attempt + 1;
            Response response = executeRequest();
            if (response.isSuccessful()) {
                success = true;
                notifySuccess();
            }
            else {
                success = false;
                notifyError();
            }
        }

        public abstract Response executeRequest();

        private void notifySuccess() {
            if (onRequestListener != null) {
                onRequestListener.onRequestSuccess(requestId);
            }
        }

        private void notifyError() {
            if (onRequestListener != null) {
                onRequestListener.onRequestError(requestId);
            }
        }

        private void notifyCriticalError() {
            if (onRequestListener != null) {
                onRequestListener.onRequestCriticalError(requestId);
            }
        }
    }
}
