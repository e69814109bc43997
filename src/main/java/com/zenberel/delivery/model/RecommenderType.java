package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of recommender (who vouches for the courier), from GET_RECOMMENDERS_TYPES. The id is what
 * CHANGE_PROFILE sends as recomm[i][author_type].
 */
public class RecommenderType implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    /**
     * Both "id" and "name" are required.
     */
    public RecommenderType(JSONObject obj) throws JSONException {
        id = ParseUtils.objToInt(obj.get("id"));
        name = ParseUtils.objToStr(obj.get("name"));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
