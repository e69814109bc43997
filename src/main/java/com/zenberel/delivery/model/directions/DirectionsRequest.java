package com.zenberel.delivery.model.directions;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Google Directions web service for routes through the given points (the first is the
 * origin, the last the destination, any others are waypoints). execute() works in the background
 * and calls the listener on the main thread.
 */
public class DirectionsRequest {

    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public enum TravelMode {
        DRIVING,
        WALKING,
        BICYCLING,
        TRANSIT
    }

    /**
     * The service's own status values. A request that fails before the service answers (no
     * network, HTTP error, unreadable answer) is reported as UNKNOWN_ERROR.
     */
    public enum Status {
        OK,
        NOT_FOUND,
        ZERO_RESULTS,
        MAX_WAYPOINTS_EXCEEDED,
        MAX_ROUTE_LENGTH_EXCEEDED,
        INVALID_REQUEST,
        OVER_DAILY_LIMIT,
        OVER_QUERY_LIMIT,
        REQUEST_DENIED,
        UNKNOWN_ERROR;

        static Status fromString(String value) {
            for (Status status : values()) {
                if (status.name().equals(value)) {
                    return status;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    public interface OnRequestCompleteListener {
        /**
         * routes is non-empty when status is OK, and empty otherwise.
         */
        void onRequestComplete(DirectionsRequest request, Status status, List<Route> routes);
    }

    private final List<GeoPoint> points;
    private TravelMode travelMode = TravelMode.DRIVING;
    private OnRequestCompleteListener listener;

    /**
     * Needs at least two points.
     */
    public DirectionsRequest(List<GeoPoint> points) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("Directions need an origin and a destination");
        }
        this.points = new ArrayList<GeoPoint>(points);
    }

    public void setTravelMode(TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    public void setListener(OnRequestCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called on the main thread. Alternatives are asked for, so the caller can choose
     * among several routes.
     */
    public void execute() {
        new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... params) {
                return load();
            }

            @Override
            protected void onPostExecute(Result result) {
                if (listener != null) {
                    listener.onRequestComplete(DirectionsRequest.this, result.status, result.routes);
                }
            }
        }.execute();
    }

    String buildUrl() {
        StringBuilder url = new StringBuilder(DIRECTIONS_URL);
        url.append("?origin=").append(toParam(points.get(0)));
        url.append("&destination=").append(toParam(points.get(points.size() - 1)));
        if (points.size() > 2) {
            url.append("&waypoints=");
            for (int i = 1; i < points.size() - 1; i++) {
                if (i > 1) {
                    // "|" encoded.
                    url.append("%7C");
                }
                url.append(toParam(points.get(i)));
            }
        }
        url.append("&mode=").append(travelMode.name().toLowerCase(Locale.US));
        url.append("&alternatives=true");
        url.append("&language=").append(Locale.getDefault().getLanguage());
        return url.toString();
    }

    private static String toParam(GeoPoint point) {
        return String.format(Locale.US, "%.6f,%.6f", point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
    }

    /**
     * Runs on the worker thread.
     */
    private Result load() {
        String url = buildUrl();
        Log.d("Directions request: " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.w("Directions request failed with HTTP " + statusCode);
                return new Result(Status.UNKNOWN_ERROR, Collections.<Route>emptyList());
            }
            InputStream is = connection.getInputStream();
            String body;
            try {
                body = InputStreamUtils.toString(is);
            } finally {
                is.close();
            }
            return parse(body);
        } catch (Exception e) {
            Log.e("Directions request failed", e);
            return new Result(Status.UNKNOWN_ERROR, Collections.<Route>emptyList());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A status other than OK keeps the routes empty. So does an OK answer without routes, which is
     * then reported as ZERO_RESULTS.
     */
    static Result parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        Status status = Status.fromString(json.optString("status"));
        List<Route> routes = new ArrayList<Route>();
        if (status == Status.OK) {
            JSONArray rawRoutes = json.getJSONArray("routes");
            for (int i = 0; i < rawRoutes.length(); i++) {
                routes.add(new Route(rawRoutes.getJSONObject(i)));
            }
            if (routes.isEmpty()) {
                status = Status.ZERO_RESULTS;
            }
        }
        return new Result(status, routes);
    }

    static class Result {
        final Status status;
        final List<Route> routes;

        Result(Status status, List<Route> routes) {
            this.status = status;
            this.routes = routes;
        }
    }
}
