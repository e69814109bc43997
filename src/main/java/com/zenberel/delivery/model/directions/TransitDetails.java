package com.zenberel.delivery.model.directions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transit part of a step: which kind of vehicle its line uses.
 */
public class TransitDetails {
    private final VehicleType vehicleType;

    /**
     * Reads line.vehicle.type. A step whose line or vehicle is missing counts as OTHER.
     */
    TransitDetails(JSONObject json) throws JSONException {
        JSONObject line = json.optJSONObject("line");
        JSONObject vehicle = line == null ? null : line.optJSONObject("vehicle");
        vehicleType = VehicleType.fromString(vehicle == null ? null : vehicle.optString("type", null));
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }
}
