/*
 * Stand-in for the courier service's handling of what a courier does at the points of an active
 * order (part of the backend stand-in, Backend.java): check-ins by photo, code or QR code, and the
 * restaurant check-ins of a timed order (courier-checkin), the signature that finishes a point
 * (courier-complete) and the backpayment photo (backpayment), as ActionManager sends them.
 *
 * A check-in or signature finishes its point; the order is completed once every point is finished
 * and a required backpayment photo has come. A timed (hourly) order runs a timer instead: the
 * check-in at its start point starts it ("timing_start"), restaurant check-ins are counted while
 * it runs, and the signature stops it ("finish_datetime") and completes the order. The codes a
 * point accepts are kept on the order under the private key "checkin_codes" (point id -> code).
 * Every method runs under the State's lock.
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PointActions {

    // Error codes as the app's Consts.Errors reads them.
    static final int INVALID_CODE = 16;
    static final int CHECKIN_PICTURE_REQUIRED = 159;

    private final State state;
    /** Check-in photos and signatures by "orderId/pointId", backpayment photos by "orderId/backpayment". */
    private final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
    /** Restaurant check-ins of timed orders by order id: {time, lat, lon}. */
    private final Map<String, List<JSONObject>> restaurantCheckins = new LinkedHashMap<String, List<JSONObject>>();

    PointActions(State state) {
        this.state = state;
    }

    /** The courier's active order, or ACTION_DENIED: actions on any other order are dropped by the app. */
    private JSONObject activeOrder(int courierId, String orderId) throws JSONException {
        JSONObject order = orderId == null ? null : state.courierOrder(courierId, orderId);
        if (order == null || !State.ACTIVE.equals(order.getString("state"))) {
            throw new State.ApiError(State.ACTION_DENIED, "Order " + orderId + " is not one of your active orders");
        }
        return order;
    }

    private static JSONObject openPoint(JSONObject order, String pointId) throws JSONException {
        JSONObject point = Financial.point(order, pointId);
        if (point == null) {
            throw new State.ApiError(State.ACTION_DENIED, "Order " + order.getString("order_id") + " has no point " + pointId);
        }
        if (point.optBoolean("finished")) {
            throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " is already done");
        }
        return point;
    }

    private static boolean accepts(JSONObject point, String method) throws JSONException {
        JSONArray methods = point.optJSONArray("checkin_methods");
        for (int i = 0; methods != null && i < methods.length(); i++) {
            if (methods.getString(i).equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    private static boolean timerRunning(JSONObject order) {
        return !order.isNull("timing_start") && order.isNull("finish_datetime");
    }

    /** Completes the order once every point is done and a required backpayment photo has come. */
    private static void completeIfDone(JSONObject order) throws JSONException {
        JSONArray points = order.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            if (!points.getJSONObject(i).optBoolean("finished")) {
                return;
            }
        }
        if (order.optBoolean("is_backpayment_photo_required") && !order.optBoolean("backpayment_complete")) {
            return;
        }
        order.put("state", State.COMPLETED).put("completed_at", State.isoNow()); // dates the courier's statistics
        State.bumpVersion(order);
    }

    private static JSONObject answer(JSONObject order) throws JSONException {
        return new JSONObject().put("order_id", order.getString("order_id")).put("status",
                State.COMPLETED.equals(order.getString("state")) ? 3 : 2);
    }

    /**
     * courier-checkin. With a point: a photo check-in (checkin_method photo, part "picture"), or a
     * code or QR check-in (checkin_method code / qr_code, checkin_code) checked against the point's
     * code; at the start point of a timed order the check-in (the first signature) starts the
     * timer. Without a point: a restaurant check-in of a timed order whose timer runs.
     */
    JSONObject checkin(int courierId, Map<String, String> params, byte[] picture) throws JSONException {
        synchronized (state) {
            JSONObject order = activeOrder(courierId, params.get("order_id"));
            String orderId = order.getString("order_id");
            String pointId = params.get("point_id");
            boolean timed = order.optBoolean("is_timed");
            if (pointId == null || pointId.isEmpty()) {
                if (!timed || !timerRunning(order)) {
                    throw new State.ApiError(State.ACTION_DENIED, "Order " + orderId + " has no running timer to check in to");
                }
                JSONObject checkin = new JSONObject().put("time", params.get("time"))
                        .put("lat", params.get("lat")).put("lon", params.get("lon"));
                if (!restaurantCheckins.containsKey(orderId)) {
                    restaurantCheckins.put(orderId, new ArrayList<JSONObject>());
                }
                restaurantCheckins.get(orderId).add(checkin);
                return answer(order).put("restaurant_checkins", restaurantCheckins.get(orderId).size());
            }
            JSONObject point = openPoint(order, pointId);
            String method = params.get("checkin_method");
            if ("code".equalsIgnoreCase(method) || "qr_code".equalsIgnoreCase(method)) {
                if (!accepts(point, method)) {
                    if (accepts(point, "photo")) {
                        throw new State.ApiError(CHECKIN_PICTURE_REQUIRED, "Point " + pointId + " needs a photo check-in");
                    }
                    throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " takes no " + method + " check-in");
                }
                JSONObject codes = order.optJSONObject("checkin_codes");
                String expected = codes == null ? null : codes.optString(pointId, null);
                if (expected == null || !expected.equals(params.get("checkin_code"))) {
                    throw new State.ApiError(INVALID_CODE, "Code " + params.get("checkin_code") + " is not the code of this point");
                }
            } else {
                if (picture == null || picture.length == 0) {
                    throw new State.ApiError(CHECKIN_PICTURE_REQUIRED, "A check-in at point " + pointId + " needs a photo");
                }
                boolean startOfTimed = timed && Financial.point(order, pointId) == order.getJSONArray("points").getJSONObject(0);
                if (timed && (!startOfTimed || !order.isNull("timing_start"))) {
                    throw new State.ApiError(State.ACTION_DENIED, "The timer of order " + orderId + " starts only once, at its start point");
                }
                if (!timed && !accepts(point, "photo")) {
                    throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " takes no photo check-in");
                }
                pictures.put(orderId + "/" + pointId, picture);
                if (startOfTimed) {
                    order.put("timing_start", State.isoNow());
                }
            }
            point.put("finished", true);
            if (!timed) {
                completeIfDone(order);
            }
            return answer(order);
        }
    }

    /**
     * courier-complete: the signature (part "picture") that finishes a point. For a timed order it
     * stops the timer and finishes the order's points.
     */
    JSONObject complete(int courierId, Map<String, String> params, byte[] signature) throws JSONException {
        synchronized (state) {
            JSONObject order = activeOrder(courierId, params.get("order_id"));
            String orderId = order.getString("order_id");
            String pointId = params.get("point_id");
            if (signature == null || signature.length == 0) {
                throw new State.ApiError(State.ACTION_DENIED, "The signature is missing");
            }
            if (order.optBoolean("is_timed")) {
                if (Financial.point(order, pointId) == null || !timerRunning(order)) {
                    throw new State.ApiError(State.ACTION_DENIED, "The timer of order " + orderId + " is not running");
                }
                order.put("finish_datetime", State.isoNow());
                JSONArray points = order.getJSONArray("points");
                for (int i = 0; i < points.length(); i++) {
                    points.getJSONObject(i).put("finished", true);
                }
            } else {
                JSONObject point = openPoint(order, pointId);
                if (!accepts(point, "signature")) {
                    throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " takes no signature");
                }
                point.put("finished", true);
            }
            pictures.put(orderId + "/" + pointId, signature);
            completeIfDone(order);
            return answer(order);
        }
    }

    /** backpayment: the photo (part "picture") confirming the money was handed back. */
    JSONObject backpayment(int courierId, Map<String, String> params, byte[] picture) throws JSONException {
        synchronized (state) {
            JSONObject order = activeOrder(courierId, params.get("order_id"));
            String orderId = order.getString("order_id");
            if (order.isNull("backpayment_amount")) {
                throw new State.ApiError(State.ACTION_DENIED, "Order " + orderId + " has no backpayment");
            }
            if (order.optBoolean("backpayment_complete")) {
                throw new State.ApiError(State.ACTION_DENIED, "The backpayment of order " + orderId + " is already confirmed");
            }
            if (picture == null || picture.length == 0) {
                throw new State.ApiError(State.BACKPAYMENT_PHOTO_REQUIRED, "The backpayment needs a photo");
            }
            pictures.put(orderId + "/backpayment", picture);
            order.put("backpayment_complete", true);
            completeIfDone(order);
            return answer(order);
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** The check-in photo or signature kept for a point, or the backpayment photo (pointId "backpayment"), or null. */
    public byte[] picture(String orderId, String pointId) {
        synchronized (state) {
            return pictures.get(orderId + "/" + pointId);
        }
    }

    /** How many restaurant check-ins a timed order has had. */
    public int restaurantCheckins(String orderId) {
        synchronized (state) {
            List<JSONObject> list = restaurantCheckins.get(orderId);
            return list == null ? 0 : list.size();
        }
    }
}
