package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The recommender types the server knows (GET_RECOMMENDERS_TYPES), kept by CacheManager.
 */
public class RecommenderTypesList extends Updatable {

    private static final long serialVersionUID = 1L;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms between refreshes.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    private ArrayList<RecommenderType> types = new ArrayList<RecommenderType>();

    /**
     * Not serialized. Null for the ownerless default cache, in which case the request goes
     * without a session.
     */
    private transient User owner;

    public RecommenderTypesList(User owner) {
        super();
        this.owner = owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    protected long getTimeBetweenUpdates() {
        return ONE_DAY;
    }

    /**
     * An empty list counts as stale whatever its age, so the types are fetched again after a
     * failed or empty answer. The 15-second gap between attempts still applies.
     */
    @Override
    public boolean needsUpdate() {
        if (types.isEmpty()) {
            return !updateInProgress && new Date().getTime() - lastUpdateAttemptDate >= getMinTimeBetweenUpdates();
        }
        return super.needsUpdate();
    }

    @Override
    protected Consts.Errors performUpdate() {
        Response response = Server.sendRequest(Consts.Methods.GET_RECOMMENDERS_TYPES, owner);
        if (!response.isSuccessful()) {
            return response.getError();
        }
        // The list is replaced only when every entry parses.
        try {
            JSONArray rawTypes = response.getJsonObject().getJSONArray("types");
            ArrayList<RecommenderType> newTypes = new ArrayList<RecommenderType>(rawTypes.length());
            for (int i = 0; i < rawTypes.length(); i++) {
                newTypes.add(new RecommenderType(rawTypes.getJSONObject(i)));
            }
            types = newTypes;
        } catch (JSONException e) {
            Log.e("Cannot update recommender types", e);
            Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
            return Consts.Errors.UNKNOWN_ERROR;
        }
        return null;
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<RecommenderType> getTypes() {
        return new ArrayList<RecommenderType>(types);
    }
}
