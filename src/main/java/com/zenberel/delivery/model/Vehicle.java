package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle registered by the courier, one item of the profile's "vehicles" array. The keys match
 * the ADD_VEHICLE / EDIT_VEHICLE parameters.
 */
public class Vehicle implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String registrationPlate;
    private String region;

    /**
     * "id" is required. "registration_plate" and "region" may be absent or null.
     */
    public Vehicle(JSONObject obj) throws JSONException {
        id = ParseUtils.objToStr(obj.get("id"));
        registrationPlate = obj.isNull("registration_plate") ? null : ParseUtils.objToStr(obj.get("registration_plate"));
        region = obj.isNull("region") ? null : ParseUtils.objToStr(obj.get("region"));
    }

    public String getId() {
        return id;
    }

    public String getRegistrationPlate() {
        return registrationPlate;
    }

    public String getRegion() {
        return region;
    }
}
