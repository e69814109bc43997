/*
 * Stand-in for the courier service's vehicle register (part of the backend stand-in, Backend.java):
 * the catalogue of vehicle groups and types (vehicle-types, seeded as "vehicle_types" in
 * data.json), the couriers' vehicles kept in their profile's "vehicles" array (add-vehicle,
 * edit-vehicle) and the photo of each vehicle's registration document
 * (image-vehicle-registration). Every method runs under the State's lock.
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Vehicles {

    static final int PHOTO_UPLOAD_ERROR = 10;

    /**
     * A plate as the app's mask takes it: a letter, three digits, two letters, with only the
     * letters Latin and Cyrillic share; the region is two or three digits.
     */
    private static final String PLATE_LETTERS = "ABEKMHOPCTYXАВЕКМНОРСТУХ";
    private static final Pattern PLATE = Pattern.compile("[" + PLATE_LETTERS + "][0-9]{3}[" + PLATE_LETTERS + "]{2}");
    private static final Pattern REGION = Pattern.compile("[0-9]{2,3}");

    private final State state;
    private final JSONArray catalogue;
    /** Registration photo of each vehicle, by vehicle id. */
    private final Map<String, byte[]> registrations = new HashMap<String, byte[]>();
    private int nextVehicleId = 1;

    Vehicles(State state, JSONArray catalogue) throws JSONException {
        this.state = state;
        this.catalogue = catalogue == null ? new JSONArray() : catalogue;
        for (JSONObject courier : state.courierRecords()) {
            JSONArray vehicles = courier.getJSONObject("profile").optJSONArray("vehicles");
            for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
                nextVehicleId = Math.max(nextVehicleId, vehicles.getJSONObject(i).getInt("id") + 1);
            }
        }
    }

    /** vehicle-types: the groups, each with its types. */
    JSONArray types() throws JSONException {
        synchronized (state) {
            return new JSONArray(catalogue.toString());
        }
    }

    private JSONObject type(String typeId) throws JSONException {
        for (int g = 0; g < catalogue.length(); g++) {
            JSONArray types = catalogue.getJSONObject(g).getJSONArray("types");
            for (int t = 0; t < types.length(); t++) {
                if (types.getJSONObject(t).optString("id").equals(typeId)) {
                    return types.getJSONObject(t);
                }
            }
        }
        return null;
    }

    private static String positive(String value, String what) {
        try {
            if (value != null && Double.parseDouble(value.replace(',', '.')) > 0) {
                return value.replace(',', '.');
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new State.ApiError(State.ACTION_DENIED, what + " must be a positive number");
    }

    /**
     * The vehicle's fields from the request: a catalogue type (type_id) brings its own name, volume
     * and tonnage; another model needs all three from the courier.
     */
    private JSONObject fields(int courierId, String vehicleId, Map<String, String> params) throws JSONException {
        JSONObject vehicle = new JSONObject();
        String typeId = params.get("type_id");
        if (typeId != null && !typeId.isEmpty()) {
            JSONObject type = type(typeId);
            if (type == null) {
                throw new State.ApiError(State.ACTION_DENIED, "Unknown vehicle type " + typeId);
            }
            vehicle.put("type_id", typeId).put("name", type.getString("name"))
                    .put("volume_m3", type.getString("volume_m3")).put("tonnage_kg", type.getString("tonnage_kg"));
        } else {
            String name = params.get("name") == null ? "" : params.get("name").trim();
            if (name.isEmpty()) {
                throw new State.ApiError(State.ACTION_DENIED, "The vehicle model is required");
            }
            vehicle.put("type_id", JSONObject.NULL).put("name", name)
                    .put("volume_m3", positive(params.get("volume_m3"), "Volume"))
                    .put("tonnage_kg", positive(params.get("tonnage_kg"), "Tonnage"));
        }
        String plate = params.get("registration_plate") == null ? "" : params.get("registration_plate").trim();
        if (!PLATE.matcher(plate).matches()) {
            throw new State.ApiError(State.ACTION_DENIED, "Registration plate " + plate + " is not valid");
        }
        String region = params.get("region");
        if (region != null && !region.isEmpty() && !REGION.matcher(region).matches()) {
            throw new State.ApiError(State.ACTION_DENIED, "Region " + region + " is not valid");
        }
        for (JSONObject courier : state.courierRecords()) {
            JSONArray vehicles = courier.getJSONObject("profile").optJSONArray("vehicles");
            for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
                JSONObject other = vehicles.getJSONObject(i);
                if (!other.optString("id").equals(vehicleId) && plate.equals(other.optString("registration_plate"))
                        && (region == null ? "" : region).equals(other.optString("region", ""))) {
                    throw new State.ApiError(State.ACTION_DENIED, "A vehicle with plate " + plate + " is already registered");
                }
            }
        }
        vehicle.put("registration_plate", plate).put("region", region == null || region.isEmpty() ? JSONObject.NULL : region);
        return vehicle;
    }

    private static JSONArray vehiclesOf(JSONObject profile) throws JSONException {
        if (!profile.has("vehicles")) {
            profile.put("vehicles", new JSONArray());
        }
        return profile.getJSONArray("vehicles");
    }

    /** add-vehicle: a new vehicle of the courier, with the photo of its registration document. */
    JSONObject add(int courierId, Map<String, String> params, byte[] registration) throws JSONException {
        synchronized (state) {
            JSONObject vehicle = fields(courierId, null, params);
            if (registration == null || registration.length == 0) {
                throw new State.ApiError(PHOTO_UPLOAD_ERROR, "A photo of the registration document is required");
            }
            String id = String.valueOf(nextVehicleId++);
            vehicle.put("id", id);
            vehiclesOf(state.courierRecord(courierId).getJSONObject("profile")).put(vehicle);
            registrations.put(id, registration);
            return new JSONObject(vehicle.toString());
        }
    }

    /** edit-vehicle: changes one of the courier's vehicles; a new photo replaces the old one. */
    JSONObject edit(int courierId, String vehicleId, Map<String, String> params, byte[] registration) throws JSONException {
        synchronized (state) {
            JSONArray vehicles = vehiclesOf(state.courierRecord(courierId).getJSONObject("profile"));
            for (int i = 0; i < vehicles.length(); i++) {
                if (vehicles.getJSONObject(i).optString("id").equals(vehicleId)) {
                    JSONObject vehicle = fields(courierId, vehicleId, params).put("id", vehicleId);
                    if (registration != null && registration.length > 0) {
                        registrations.put(vehicleId, registration);
                    }
                    vehicles.put(i, vehicle);
                    return new JSONObject(vehicle.toString());
                }
            }
            throw new State.ApiError(State.ACTION_DENIED, "Vehicle " + vehicleId + " is not yours");
        }
    }

    /** image-vehicle-registration: the photo of one of the courier's vehicles (JPEG bytes). */
    byte[] registration(int courierId, String vehicleId) throws JSONException {
        synchronized (state) {
            JSONArray vehicles = vehiclesOf(state.courierRecord(courierId).getJSONObject("profile"));
            for (int i = 0; i < vehicles.length(); i++) {
                if (vehicles.getJSONObject(i).optString("id").equals(vehicleId) && registrations.containsKey(vehicleId)) {
                    return registrations.get(vehicleId);
                }
            }
            throw new State.ApiError(State.ACTION_DENIED, "No registration photo for vehicle " + vehicleId);
        }
    }

    /** Test hook: the registration photo kept for a vehicle, or null. */
    public byte[] registrationPhoto(String vehicleId) {
        synchronized (state) {
            return registrations.get(vehicleId);
        }
    }
}
