/*
 * Holds the announcements the server currently has for one user and refreshes them through
 * Updatable, which calls performUpdate at most once every HALF_HOUR. Each update asks the server
 * for the list on the owner's behalf and swaps in a freshly built list, so readers never see a
 * half-filled one.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The announcements the server currently has for the user (GET_ANNOUNCEMENTS). Which of them the
 * user accepted is kept by AnnouncementsManager.
 */
public class AnnouncementsList extends Updatable {

    private static final long serialVersionUID = 1L;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms between refreshes.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000L;

    private ArrayList<Announcement> announcements = new ArrayList<Announcement>();

    /**
     * Transient, so it is null after deserialisation until setOwner supplies the user again.
     */
    private transient User owner;

    public AnnouncementsList(User owner) {
        super();
        this.owner = owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    protected long getTimeBetweenUpdates() {
        return HALF_HOUR;
    }

    @Override
    protected Consts.Errors performUpdate() {
        Response response = Server.sendRequest(Consts.Methods.GET_ANNOUNCEMENTS, owner);
        // On a failed request the server's error is returned and the previous list stays.
        if (!response.isSuccessful()) {
            return response.getError();
        }
        // The list is replaced only when every entry parses.
        try {
            JSONArray rawItems = response.getJsonObject().getJSONArray("announcements");
            ArrayList<Announcement> newItems = new ArrayList<Announcement>(rawItems.length());
            for (int i = 0; i < rawItems.length(); i++) {
                newItems.add(new Announcement(rawItems.getJSONObject(i)));
            }
            announcements = newItems;
        } catch (JSONException e) {
            Log.e("Cannot update announcements", e);
            Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
            // A malformed entry or missing array also keeps the previous list.
            return Consts.Errors.UNKNOWN_ERROR;
        }
        // Null marks success here, since every failure path returns an error.
        return null;
    }

    public List<Announcement> getAnnouncements() {
        // A copy, so callers cannot change the stored list, though the Announcement objects are
        // shared.
        return new ArrayList<Announcement>(announcements);
    }
}
