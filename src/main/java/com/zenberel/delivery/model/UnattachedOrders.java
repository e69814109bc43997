/*
 * Fetches a single order by id through the orders API and moves it into the current user's cached
 * list for the type given by its status. update(String) stores the id and starts the inherited
 * Updatable cycle. The background performUpdate then sends that id, parses the response and hands
 * the order over. Until the handover, getOrder exposes the parsed order.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnattachedOrders extends OrdersList {

    private static String TAG = UnattachedOrders.class.getSimpleName();

    private String orderId;
    private volatile Order order;

    public UnattachedOrders(User owner) {
        super(owner);
    }

    @Override
    protected long getTimeBetweenUpdates() {
        // With a zero interval, needsUpdate depends almost only on the minimum gap between
        // attempts inherited from Updatable.
        return 0l;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected Consts.Methods getMethod() {
        return Consts.Methods.ORDERS;
    }

    /**
     * The id must be set before update(), because performUpdate reads it on a worker thread and
     * sends it as order_id.
     */
    public void update(String orderId) {
        Log.d(TAG, "update order with id: " + orderId);
        this.orderId = orderId;
        update();
    }

    /**
     * Returns null for success, the server's error for a failed response, and UNKNOWN_ERROR when
     * parsing or insertion throws. Only the first order in the array is used; any extra ones are
     * only logged.
     */
    @Override
    protected Consts.Errors performUpdate() {
        Consts.Errors result = null;
        final Request request = new Request(getMethod());
        request.setUser(owner);
        request.addParam("order_id", orderId);
        addLocationToRequest(request);
        final Response res = Server.sendRequest(request);

        if (res.isSuccessful()) {
            try {
                final ArrayList<Order> newOrders = new ArrayList<Order>();
                final JSONArray arr = res.getJsonArray();
                final int length = arr.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject jObject = arr.getJSONObject(i);
                    // Orders are built with a null type because getOrderType returns null; the
                    // real type is set afterwards from the status.
                    newOrders.add(new Order(getOrderType(), jObject));
                }

                if (newOrders.size() > 1)
                {
                    Log.d("Courier", "More than one order for one order request");
                }

                order = newOrders.size() > 0 ? newOrders.get(0) : null;

                if (order == null) {
                    Log.d(TAG, "order is null");
                }
                else
                {
                    Order.Type type = Order.Type.fromValue(order.getStatus());
                    order.setType(type);

                    Log.d(TAG, "single order type " + type.toString());

                    User user = AuthorizationManager.getInstance().getCurrentUser();

                    // With no signed-in user the method reports success without inserting, and the
                    // order stays held in the field.
                    if (user == null)
                    {
                        return result;
                    }

                    final CacheManager cache = user.getCache();

                    boolean has =  cache.getOrdersList(type).getOrder(order.getId()) != null;

                    Log.d(TAG, "order in same list: " + String.valueOf(has));

                    // After insertion the typed list holds the order, and clearing the field makes
                    // getOrder here stop returning it.
                    cache.getOrdersList(type).insertOrderWithHistory(order);
                    order = null;
                }

            } catch (Exception e) {
                Log.e("Cannot update orders list", e);
                Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
                result = Consts.Errors.UNKNOWN_ERROR;

            }
        } else {
            result = res.getError();
        }

        return result;
    }

    @Override
    public Order.Type getOrderType() {
        return null;
    }

    /**
     * Reads the volatile field once, so the null check and the id comparison use the same object
     * even if the worker thread clears it in between.
     */
    @Override
    public Order getOrder(String id) {
        final Order current = order;
        return current != null && current.getId().equals(id) ? current : null;
    }

}
