/*
 * Stand-in for Google's Directions web service (https://maps.googleapis.com/maps/api/directions/json),
 * which the app's model.directions.DirectionsRequest calls. The backend stand-in answers it too:
 * maps.googleapis.com resolves to the same address as api.example and the certificate carries both
 * names. The routes are computed from the points asked for, in the service's JSON shape: for each
 * leg between consecutive points (origin, waypoints, destination) the length along streets (the
 * great-circle distance times ROAD_FACTOR) and the time at the speed of the travel mode. In transit
 * mode a route walks to a stop, rides a subway or bus line and walks on; short legs can be walked.
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Directions {

    static final double ROAD_FACTOR = 1.3;
    static final double EARTH_RADIUS_M = 6371000;
    static final int MAX_WAYPOINTS = 23;
    /** Transit lines run inside a city: longer legs have no transit route. */
    static final double MAX_TRANSIT_LEG_M = 100000;
    /** Legs up to this length can be walked all the way. */
    static final double MAX_WALK_LEG_M = 2000;
    /** Legs shorter than this are not worth a ride. */
    static final double MIN_RIDE_LEG_M = 1000;

    /** A way to cover a leg: speeds in km/h, wait for the vehicle in seconds. */
    private enum Kind {
        WALK("Walk", null, 0, 0),
        SUBWAY("Subway", "SUBWAY", 32, 240),
        BUS("Bus", "BUS", 16, 300),
        DRIVE("Drive", null, 30, 0),
        BICYCLE("Bicycle", null, 14, 0);

        final String summary;
        final String vehicle;
        final double rideKmh;
        final int waitSeconds;

        Kind(String summary, String vehicle, double rideKmh, int waitSeconds) {
            this.summary = summary;
            this.vehicle = vehicle;
            this.rideKmh = rideKmh;
            this.waitSeconds = waitSeconds;
        }
    }

    static final double WALK_KMH = 5;

    private final List<JSONObject> answers = new ArrayList<JSONObject>();

    /** The answers given so far, oldest first (copies). */
    public synchronized List<JSONObject> answers() throws JSONException {
        List<JSONObject> copies = new ArrayList<JSONObject>();
        for (JSONObject answer : answers) {
            copies.add(new JSONObject(answer.toString()));
        }
        return copies;
    }

    /** Great-circle distance in metres. */
    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** directions/json: origin, destination, waypoints (|-separated), mode, alternatives. */
    synchronized JSONObject answer(Map<String, String> params) throws JSONException {
        JSONObject answer = compute(params);
        answers.add(new JSONObject(answer.toString()).put("request", new JSONObject(params)));
        return answer;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status).put("routes", new JSONArray()).put("geocoded_waypoints", new JSONArray());
    }

    /**
     * Only a "lat,lng" pair is read, and anything else gives null and then INVALID_REQUEST. The
     * Google service also geocodes addresses and place names.
     */
    private static double[] latLng(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject compute(Map<String, String> params) throws JSONException {
        List<double[]> points = new ArrayList<double[]>();
        points.add(latLng(params.get("origin")));
        String waypoints = params.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            // A waypoint list led by "optimize:true", or a waypoint marked "via:", is not
            // understood and fails as an unreadable point. The waypoint_order sent back is always
            // empty, unlike Google, which reorders optimized waypoints and reports their order.
            String[] list = waypoints.split("\\|");
            if (list.length > MAX_WAYPOINTS) {
                return status("MAX_WAYPOINTS_EXCEEDED");
            }
            for (String waypoint : list) {
                points.add(latLng(waypoint));
            }
        }
        points.add(latLng(params.get("destination")));
        if (points.contains(null)) {
            return status("INVALID_REQUEST");
        }
        String mode = params.get("mode") == null ? "driving" : params.get("mode").toLowerCase(Locale.US);
        List<Kind> kinds = new ArrayList<Kind>();
        if (mode.equals("transit")) {
            Collections.addAll(kinds, Kind.SUBWAY, Kind.BUS, Kind.WALK);
        } else if (mode.equals("walking")) {
            kinds.add(Kind.WALK);
        } else if (mode.equals("driving")) {
            kinds.add(Kind.DRIVE);
        } else if (mode.equals("bicycling")) {
            kinds.add(Kind.BICYCLE);
        } else {
            return status("INVALID_REQUEST");
        }
        List<JSONObject> routes = new ArrayList<JSONObject>();
        for (Kind kind : kinds) {
            JSONObject route = route(kind, points);
            if (route != null) {
                routes.add(route);
            }
        }
        if (routes.isEmpty()) {
            return status("ZERO_RESULTS");
        }
        // Fastest first; one route unless alternatives are asked for.
        Collections.sort(routes, (a, b) -> Integer.compare(totalSeconds(a), totalSeconds(b)));
        JSONArray out = new JSONArray();
        for (int i = 0; i < routes.size() && (i == 0 || "true".equals(params.get("alternatives"))); i++) {
            out.put(routes.get(i));
        }
        JSONArray geocoded = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            // Each point is reported as geocoded OK with the type street_address, whatever the
            // point is.
            geocoded.put(new JSONObject().put("geocoder_status", "OK").put("types", new JSONArray().put("street_address")));
        }
        return new JSONObject().put("status", "OK").put("routes", out).put("geocoded_waypoints", geocoded);
    }

    private static int totalSeconds(JSONObject route) {
        int seconds = 0;
        JSONArray legs = route.optJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            seconds += legs.optJSONObject(i).optJSONObject("duration").optInt("value");
        }
        return seconds;
    }

    /** The route of one kind through all points, or null when a leg cannot be covered that way. */
    private static JSONObject route(Kind kind, List<double[]> points) throws JSONException {
        JSONArray legs = new JSONArray();
        List<double[]> path = new ArrayList<double[]>();
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            // A leg's length is the great-circle distance times ROAD_FACTOR, not a route along
            // real streets. For example, points 1 km apart give a 1300 m leg.
            double straight = distanceMeters(from[0], from[1], to[0], to[1]);
            boolean transit = kind.vehicle != null;
            // Walking refuses any leg over MAX_WALK_LEG_M and gives ZERO_RESULTS, unlike Google,
            // which gives walking routes over much longer distances.
            if (transit && (straight > MAX_TRANSIT_LEG_M || straight < MIN_RIDE_LEG_M)
                    || kind == Kind.WALK && straight > MAX_WALK_LEG_M) {
                return null;
            }
            JSONArray steps = new JSONArray();
            if (transit) {
                // Walk the first and last tenth of the way; ride between the two stops.
                double[] boarding = between(from, to, 0.1);
                double[] alighting = between(from, to, 0.9);
                steps.put(walkStep(from, boarding));
                steps.put(rideStep(kind, boarding, alighting));
                steps.put(walkStep(alighting, to));
            } else if (kind == Kind.WALK) {
                steps.put(walkStep(from, to));
            } else {
                steps.put(step(kind == Kind.DRIVE ? "DRIVING" : "BICYCLING", from, to, kind.rideKmh, 0));
            }
            int meters = 0, seconds = 0;
            for (int s = 0; s < steps.length(); s++) {
                meters += steps.getJSONObject(s).getJSONObject("distance").getInt("value");
                seconds += steps.getJSONObject(s).getJSONObject("duration").getInt("value");
            }
            legs.put(new JSONObject()
                    .put("distance", measure(meters, distanceText(meters)))
                    .put("duration", measure(seconds, durationText(seconds)))
                    .put("start_location", location(from)).put("end_location", location(to))
                    .put("start_address", String.format(Locale.US, "%.6f,%.6f", from[0], from[1]))
                    .put("end_address", String.format(Locale.US, "%.6f,%.6f", to[0], to[1]))
                    .put("steps", steps));
            if (path.isEmpty()) {
                path.add(from);
            }
            path.add(to);
            for (double[] p : new double[][]{from, to}) {
                north = Math.max(north, p[0]);
                south = Math.min(south, p[0]);
                east = Math.max(east, p[1]);
                west = Math.min(west, p[1]);
            }
        }
        return new JSONObject().put("summary", kind.summary).put("legs", legs)
                .put("overview_polyline", new JSONObject().put("points", encode(path)))
                .put("bounds", new JSONObject().put("northeast", location(new double[]{north, east}))
                        .put("southwest", location(new double[]{south, west})))
                .put("copyrights", "Backend stand-in").put("warnings", new JSONArray()).put("waypoint_order", new JSONArray());
    }

    private static double[] between(double[] from, double[] to, double fraction) {
        return new double[]{from[0] + (to[0] - from[0]) * fraction, from[1] + (to[1] - from[1]) * fraction};
    }

    private static JSONObject walkStep(double[] from, double[] to) throws JSONException {
        return step("WALKING", from, to, WALK_KMH, 0);
    }

    private static JSONObject rideStep(Kind kind, double[] from, double[] to) throws JSONException {
        JSONObject step = step("TRANSIT", from, to, kind.rideKmh, kind.waitSeconds);
        int meters = step.getJSONObject("distance").getInt("value");
        String line = kind.summary + " line " + (1 + (int) (Math.abs(from[0] * 1000 + from[1] * 1000)) % 9);
        step.put("html_instructions", kind.summary + " towards " + String.format(Locale.US, "%.4f,%.4f", to[0], to[1]));
        step.put("transit_details", new JSONObject()
                .put("departure_stop", new JSONObject().put("name", String.format(Locale.US, "Stop %.4f,%.4f", from[0], from[1]))
                        .put("location", location(from)))
                .put("arrival_stop", new JSONObject().put("name", String.format(Locale.US, "Stop %.4f,%.4f", to[0], to[1]))
                        .put("location", location(to)))
                .put("num_stops", Math.max(1, meters / (kind == Kind.SUBWAY ? 1200 : 500)))
                .put("line", new JSONObject().put("name", line).put("short_name", line)
                        .put("vehicle", new JSONObject().put("type", kind.vehicle).put("name", kind.summary))));
        return step;
    }

    private static JSONObject step(String travelMode, double[] from, double[] to, double kmh, int waitSeconds)
            throws JSONException {
        int meters = (int) Math.round(distanceMeters(from[0], from[1], to[0], to[1]) * ROAD_FACTOR);
        int seconds = (int) Math.round(meters / (kmh * 1000 / 3600)) + waitSeconds;
        List<double[]> path = new ArrayList<double[]>();
        path.add(from);
        path.add(to);
        return new JSONObject().put("travel_mode", travelMode)
                .put("distance", measure(meters, distanceText(meters)))
                .put("duration", measure(seconds, durationText(seconds)))
                .put("start_location", location(from)).put("end_location", location(to))
                .put("html_instructions", travelMode.equals("WALKING") ? "Walk" : travelMode.equals("DRIVING") ? "Drive" : "Ride")
                .put("polyline", new JSONObject().put("points", encode(path)));
    }

    private static JSONObject measure(int value, String text) throws JSONException {
        return new JSONObject().put("value", value).put("text", text);
    }

    private static JSONObject location(double[] point) throws JSONException {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    static String distanceText(int meters) {
        return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    static String durationText(int seconds) {
        int minutes = Math.max(1, (seconds + 30) / 60);
        int hours = minutes / 60;
        minutes %= 60;
        String m = minutes + (minutes == 1 ? " min" : " mins");
        return hours == 0 ? m : hours + (hours == 1 ? " hour " : " hours ") + m;
    }

    /** Google's encoded polyline format: 1e-5 degree deltas, zig-zag signed, in 5-bit chunks plus 63. */
    static String encode(List<double[]> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : path) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
