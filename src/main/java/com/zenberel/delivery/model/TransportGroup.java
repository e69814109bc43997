/*
 * Builds one vehicle group and its nested TransportType list from a catalogue item, or makes the
 * synthetic "another model" group for hand entry. Equality and hashing use only the id. Two groups
 * with the same id therefore match, even when their descriptions or types differ. equals and
 * hashCode must keep using the same field.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.utils.ParseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of vehicle models, one item of the VEHICLE_TYPES array. Equal by id, like TransportType.
 */
public class TransportGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String description;
    private ArrayList<TransportType> types = new ArrayList<TransportType>();

    /**
     * Only getAnotherModel uses this constructor. types starts empty and is filled by the caller.
     */
    private TransportGroup(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * "id" and "types" are required; "description" may be absent.
     */
    public TransportGroup(JSONObject obj) throws JSONException {
        // A missing "id" or "types" key makes obj.get throw JSONException.
        id = ParseUtils.objToStr(obj.get("id"));
        description = obj.isNull("description") ? "" : ParseUtils.objToStr(obj.get("description"));
        JSONArray jTypes = ParseUtils.objToJSONArray(obj.get("types"));
        for (int i = 0; i < jTypes.length(); i++) {
            types.add(new TransportType(jTypes.getJSONObject(i)));
        }
    }

    /**
     * The synthetic last group, whose only type is TransportType.getAnotherType().
     */
    public static TransportGroup getAnotherModel() {
        // The group shares the "another" id with its single type, and both take their labels from
        // the application's string resources.
        TransportGroup group = new TransportGroup(TransportType.ANOTHER_TYPE_ID,
                DApplication.getInstance().getString(R.string.transport_another_model));
        // The entry is added to the private list directly, because getTypes returns a read-only
        // view.
        group.types.add(TransportType.getAnotherType());
        return group;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<TransportType> getTypes() {
        return Collections.unmodifiableList(types);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransportGroup)) return false;
        TransportGroup that = (TransportGroup) o;
        // A null id equals only another null id, which matches hashCode returning 0 for it.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
