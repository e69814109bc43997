/*
 * Stand-in for the courier service's depart handling (part of the backend stand-in, Backend.java):
 * get-arrival-due-range estimates when the courier can be at a point of their active order and
 * gives it as the end of a promised window, and point-start-execution records that the courier has
 * set off to the point with the end of the window they promised ("arrival_due",
 * "is_execution_started" on the point, which the orders lists then carry).
 * Every method runs under the State's lock.
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class Departures {

    /** Length of the promised arrival window, in minutes. */
    static final int RANGE_MINUTES = 30;
    /** Average speed of a courier across town, in km/h. */
    static final double COURIER_SPEED_KMH = 15;
    /** Streets are longer than the straight line between two points by about this much. */
    static final double ROAD_FACTOR = 1.3;
    /** Estimates are rounded up to whole steps of this many minutes. */
    static final int ROUND_MINUTES = 5;

    private final State state;

    Departures(State state) {
        this.state = state;
    }

    /** The courier's active order holding the point, which must not be finished yet. */
    private JSONObject orderOfOpenPoint(int courierId, String pointId) throws JSONException {
        JSONObject order = pointId == null ? null : state.activeOrderWithPoint(courierId, pointId);
        if (order == null) {
            throw new State.ApiError(State.ORDER_NOT_FOUND, "Point " + pointId + " is not in your active orders");
        }
        if (Financial.point(order, pointId).optBoolean("finished")) {
            throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " is already finished");
        }
        return order;
    }

    /**
     * Where the courier sets off from: the position they sent, else the last finished point before
     * this one, else the point itself (no travel).
     */
    private static double[] origin(JSONObject order, JSONObject point, String lat, String lon) throws JSONException {
        if (lat != null && lon != null) {
            return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
        }
        JSONArray points = order.getJSONArray("points");
        double[] from = {point.getDouble("latitude"), point.getDouble("longitude")};
        for (int i = 0; i < points.length() && points.getJSONObject(i) != point; i++) {
            if (points.getJSONObject(i).optBoolean("finished")) {
                from = new double[]{points.getJSONObject(i).getDouble("latitude"), points.getJSONObject(i).getDouble("longitude")};
            }
        }
        return from;
    }

    /**
     * get-arrival-due-range: the window starts when the courier can be there (travel at
     * COURIER_SPEED_KMH along streets, rounded up to ROUND_MINUTES), or when the client's window
     * opens if that is later; arrival_due_time is its end, range_minutes its length.
     */
    JSONObject arrivalDueRange(int courierId, String pointId, String lat, String lon) throws JSONException {
        synchronized (state) {
            JSONObject order = orderOfOpenPoint(courierId, pointId);
            JSONObject point = Financial.point(order, pointId);
            double[] from = origin(order, point, lat, lon);
            double km = Directions.distanceMeters(from[0], from[1], point.getDouble("latitude"), point.getDouble("longitude"))
                    * ROAD_FACTOR / 1000;
            long travelMillis = (long) Math.ceil(km / COURIER_SPEED_KMH * 60) * 60 * 1000;
            long step = ROUND_MINUTES * 60 * 1000L;
            long start = (System.currentTimeMillis() + travelMillis + step - 1) / step * step;
            String opens = point.optString("required_time_start", "");
            if (!opens.isEmpty()) {
                start = Math.max(start, OffsetDateTime.parse(opens).toInstant().toEpochMilli());
            }
            long end = start + RANGE_MINUTES * 60 * 1000L;
            return new JSONObject().put("point_id", pointId)
                    .put("arrival_due_time", Instant.ofEpochMilli(end).toString())
                    .put("range_minutes", RANGE_MINUTES);
        }
    }

    /**
     * point-start-execution: the courier sets off to the point, promising to be there by
     * arrival_due (ISO 8601), which must not have passed. A point is departed to once.
     */
    JSONObject startExecution(int courierId, String pointId, String arrivalDue) throws JSONException {
        synchronized (state) {
            JSONObject point = Financial.point(orderOfOpenPoint(courierId, pointId), pointId);
            if (point.optBoolean("is_execution_started")) {
                throw new State.ApiError(State.ACTION_DENIED, "You have already set off to point " + pointId);
            }
            OffsetDateTime due;
            try {
                due = OffsetDateTime.parse(arrivalDue == null ? "" : arrivalDue);
            } catch (DateTimeParseException e) {
                throw new State.ApiError(State.ACTION_DENIED, "arrival_due must be an ISO 8601 time");
            }
            if (due.toInstant().toEpochMilli() < System.currentTimeMillis()) {
                throw new State.ApiError(State.ACTION_DENIED, "The promised arrival time has already passed");
            }
            String promised = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(due);
            point.put("is_execution_started", true).put("arrival_due", promised);
            return new JSONObject().put("point_id", pointId).put("arrival_due", promised);
        }
    }

    /** Test hook: a copy of the point (of any order), or null. */
    public JSONObject point(String pointId) throws JSONException {
        synchronized (state) {
            JSONObject order = state.orderWithPoint(pointId);
            return order == null ? null : new JSONObject(Financial.point(order, pointId).toString());
        }
    }
}
