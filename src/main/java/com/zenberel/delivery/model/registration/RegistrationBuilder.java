/*
 * Collects registration values keyed by RegistrationParam and turns them into a quick registration
 * Request. setParam checks each value against its parameter's type. buildRequest sends text values
 * as request parameters and images as bitmap parts, each under the parameter's wire name.
 */
package com.zenberel.delivery.model.registration;

import android.graphics.Bitmap;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;

import java.util.HashMap;
import java.util.Map;

public class RegistrationBuilder {

    private HashMap<RegistrationParam, Object> params = new HashMap<RegistrationParam, Object>();

    /**
     * A null value fails both instanceof checks and is rejected, and setting the same parameter
     * again replaces its value. Returns this so calls can be chained.
     */
    public RegistrationBuilder setParam(RegistrationParam param, Object value) {
        if (param.getParamType().equals(ParamType.IMAGE) && !(value instanceof Bitmap))
            throw new RuntimeException("Image param should be of type Bitmap!");
        if (param.getParamType().equals(ParamType.TEXT) && !(value instanceof String))
            throw new RuntimeException("Param: " + param.getParamName() + " should be of type String!");
        params.put(param, value);
        return this;
    }

    public Object getParam(RegistrationParam param) {
        return params.get(param);
    }

    public Request buildRequest() {
        Request request = new Request(Consts.Methods.QUICK_REGISTRATION);
        // Parameters are added in HashMap iteration order, not in the order they were set.
        for (Map.Entry<RegistrationParam, Object> pair : params.entrySet()) {
            if (pair.getKey().getParamType().equals(ParamType.TEXT)) {
                request.addParam(pair.getKey().getParamName(), String.valueOf(pair.getValue()));
            } else if (pair.getKey().getParamType().equals(ParamType.IMAGE)) {
                request.addPart(new Request.BitmapPartDescription(pair.getKey().getParamName(), (Bitmap) pair.getValue()));
            }
        }

        return request;
    }

}
