/*
 * Holds one bank entry read from a server JSON object. The constructor pulls the id, local and
 * English names and code through ParseUtils, and the getters return them unchanged.
 */
package com.zenberel.delivery.model.banks;

import com.zenberel.utils.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bank {

    private Integer id;
    private String localName;
    private String englishName;
    private String code;

    /**
     * json.get throws JSONException if any of the four keys is absent, so a partial object fails
     * the whole construction.
     */
    public Bank(JSONObject json) throws JSONException {
        id = ParseUtils.objToInt(json.get("bank_id"));
        localName = ParseUtils.objToStr(json.get("local_name"));
        englishName = ParseUtils.objToStr(json.get("english_name"));
        code = ParseUtils.objToStr(json.get("code"));
    }

    public Integer getId() {
        return id;
    }

    public String getLocalName() {
        return localName;
    }
    public String getEnglishName() {
        return englishName;
    }

    public String getCode() {
        return code;
    }
}
