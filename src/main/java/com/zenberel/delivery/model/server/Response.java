package com.zenberel.delivery.model.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed server answer. It holds either the errors the server (or the client) reported, or the
 * payload, which is a JSON object or a JSON array depending on the endpoint.
 * getError returns null on success; callers rely on that to report success.
 */
public class Response {

    private final List<Consts.Errors> errors;
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;

    public Response(Consts.Errors error) {
        this.errors = new ArrayList<Consts.Errors>();
        if (error != null) {
            this.errors.add(error);
        }
        this.jsonObject = null;
        this.jsonArray = null;
    }

    public Response(List<Consts.Errors> errors) {
        this.errors = new ArrayList<Consts.Errors>();
        if (errors != null) {
            for (Consts.Errors error : errors) {
                if (error != null) {
                    this.errors.add(error);
                }
            }
        }
        this.jsonObject = null;
        this.jsonArray = null;
    }

    public Response(JSONObject jsonObject) {
        this.errors = new ArrayList<Consts.Errors>();
        this.jsonObject = jsonObject;
        this.jsonArray = null;
    }

    public Response(JSONArray jsonArray) {
        this.errors = new ArrayList<Consts.Errors>();
        this.jsonObject = null;
        this.jsonArray = jsonArray;
    }

    /**
     * True when no error was reported.
     */
    public boolean isSuccessful() {
        return errors.isEmpty();
    }

    /**
     * The first error, or null when the request succeeded.
     */
    public Consts.Errors getError() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    public boolean containsError(Consts.Errors error) {
        return errors.contains(error);
    }

    /**
     * The payload object, or null for an error response or an array payload.
     */
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * The payload array, or null for an error response or an object payload.
     */
    public JSONArray getJsonArray() {
        return jsonArray;
    }
}
