package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product handed over in a financial delivery (GET_PRODUCT_INFO "product"), with the texts the
 * courier reads to the recipient before and after.
 */
public class ProductInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String greetingText;
    private String farewellText;

    /**
     * All three keys are required.
     */
    public ProductInfo(JSONObject obj) throws JSONException {
        title = ParseUtils.objToStr(obj.get("title"));
        greetingText = ParseUtils.objToStr(obj.get("greeting_text"));
        farewellText = ParseUtils.objToStr(obj.get("farewell_text"));
    }

    public String getTitle() {
        return title;
    }

    public String getGreetingText() {
        return greetingText;
    }

    public String getFarewellText() {
        return farewellText;
    }
}
