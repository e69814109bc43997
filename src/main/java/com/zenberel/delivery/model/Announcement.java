package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice the courier has to read and accept. The text is HTML.
 */
public class Announcement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String text;

    /**
     * Both "id" and "text" are required.
     */
    Announcement(JSONObject obj) throws JSONException {
        id = ParseUtils.objToStr(obj.get("id"));
        text = ParseUtils.objToStr(obj.get("text"));
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
