/*
 * Holds a reminder's text and importance flag, built from one server JSON object.
 */
package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reminder implements Serializable {
    private static final long serialVersionUID = -4017223859013761615L;

    private String text;
    private boolean important;

    public Reminder(String text, boolean important) {
        super();
        this.text = text;
        this.important = important;
    }

    /**
     * Both text and is_important must be present, because JSONObject.get throws JSONException for
     * a missing key; ParseUtils converts the values.
     */
    public static Reminder getReminder(JSONObject jsonObject) throws JSONException {
        final String text = ParseUtils.objToStr(jsonObject.get("text"));
        final boolean important = ParseUtils.objToBoolean(jsonObject.get("is_important"));
        return new Reminder(text, important);
    }

    public String getText() {
        return text;
    }

    public boolean isImportant() {
        return important;
    }
}
