/*
 * Holds the three URLs returned for binding a bank card, read from a server JSON object when it is
 * constructed. It is Serializable, so it can be put into a Bundle or an Intent.
 */
package com.zenberel.delivery.cardbinding;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardBindingData implements Serializable {
    private String bindingFormUrl;
    private String bindingRedirectSuccessUrl;
    private String bindingRedirectFailUrl;

    /**
     * JSONObject.get throws JSONException when a key is absent, so all three keys must be present
     * for construction to succeed.
     */
    public BankCardBindingData(JSONObject json) throws JSONException
    {
        bindingFormUrl = ParseUtils.objToStr(json.get("binding_form_url"));
        bindingRedirectSuccessUrl = ParseUtils.objToStr(json.get("binding_redirect_success_url"));
        bindingRedirectFailUrl = ParseUtils.objToStr(json.get("binding_redirect_fail_url"));
    }

    public String getBindingFormUrl() {
        return bindingFormUrl;
    }

    public String getBindingRedirectSuccessUrl() {
        return bindingRedirectSuccessUrl;
    }

    public String getBindingRedirectFailUrl() {
        return bindingRedirectFailUrl;
    }
}
