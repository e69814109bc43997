package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One to-do item. A null point id means the item concerns the whole order.
 */
public class CourierToDo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pointId;
    private String text;

    /**
     * "text" is required; "point_id" may be absent or null.
     */
    CourierToDo(JSONObject obj) throws JSONException {
        pointId = obj.isNull("point_id") ? null : ParseUtils.objToStr(obj.get("point_id"));
        text = ParseUtils.objToStr(obj.get("text"));
    }

    public String getPointId() {
        return pointId;
    }

    public String getText() {
        return text;
    }
}
