package com.zenberel.delivery.model;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle model from the VEHICLE_TYPES catalogue. Not to be confused with User.TransportType
 * (the have_auto code). Two instances are equal when their ids are equal, because instances are
 * copied through bundles and the "another" type is created anew on each call.
 */
public class TransportType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Id of the entry the courier fills in by hand. It is never sent as type_id.
     */
    static final String ANOTHER_TYPE_ID = "another";

    private String id;
    private String name;
    private String volume;
    private String tonnage;

    private TransportType(String id, String name, String volume, String tonnage) {
        this.id = id;
        this.name = name;
        this.volume = volume;
        this.tonnage = tonnage;
    }

    /**
     * "id" is required. "volume_m3" and "tonnage_kg" are the limits shown to the courier.
     */
    TransportType(JSONObject obj) throws JSONException {
        id = ParseUtils.objToStr(obj.get("id"));
        name = obj.isNull("name") ? "" : ParseUtils.objToStr(obj.get("name"));
        volume = obj.isNull("volume_m3") ? "" : ParseUtils.objToStr(obj.get("volume_m3"));
        tonnage = obj.isNull("tonnage_kg") ? "" : ParseUtils.objToStr(obj.get("tonnage_kg"));
    }

    /**
     * A fresh "another model" entry each time: the confirmation step writes the courier's values
     * into it.
     */
    public static TransportType getAnotherType() {
        return new TransportType(ANOTHER_TYPE_ID,
                DApplication.getInstance().getString(R.string.transport_another_model),
                DApplication.getInstance().getString(R.string.transport_another_model_hint),
                "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getTonnage() {
        return tonnage;
    }

    public void setTonnage(String tonnage) {
        this.tonnage = tonnage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransportType)) return false;
        TransportType that = (TransportType) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
