/*
 * Holds one serializable key/content pair read from a JSON object, taking the key from the "code"
 * field and the content from "content_html".
 */
package com.zenberel.delivery.model.instructions;

import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Instruction implements Serializable {

    private static final long serialVersionUID = 6868567864215170588L;
    private String key;
    private String data;

    public Instruction(String key, String data) {
        this.key = key;
        this.data = data;
    }

    /**
     * Returns null instead of throwing when either field is absent, because json.get throws
     * JSONException for a missing key, so callers must check for null.
     */
    public static Instruction fromJson(JSONObject json) {
        Instruction instruction = null;
        try {
            String key = ParseUtils.objToStr(json.get("code"));
            String data = ParseUtils.objToStr(json.get("content_html"));
            instruction = new Instruction(key, data);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Instruction parse errror " + json, e);
        }
        return instruction;
    }

    public String getKey() {
        return key;
    }

    public String getData() {
        return data;
    }
}
