package com.zenberel.delivery.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, per user, which announcements were accepted, and tells the server
 * (SET_ANNOUNCEMENT_READ). An acceptance counts at once, even offline. Sends that fail stay queued
 * and go out again when the connection comes back or the manager is next created.
 */
public class AnnouncementsManager {

    private static final String PREFERENCES = "announcements";
    private static final String REPORTED_KEY_PREFIX = "reported_";
    private static final String NOT_SENT_KEY_PREFIX = "not_sent_";

    private static AnnouncementsManager instance;

    public static AnnouncementsManager getInstance() {
        // Created on the first call. Creating it also sends what an earlier run left unsent.
        if (instance == null) {
            instance = new AnnouncementsManager();
        }
        return instance;
    }

    private final SharedPreferences preferences;

    private AnnouncementsManager() {
        preferences = DApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        InternetConnection.addOnConnectionStatusChanged(new InternetConnection.OnConnectionStatusChanged() {
            @Override
            public void onConnectionStatusChanged(boolean internetAvailable) {
                if (internetAvailable) {
                    sendCachedReports();
                }
            }
        });

        sendCachedReports();
    }

    public boolean isAnnouncementReported(User user, Announcement announcement) {
        return getIds(REPORTED_KEY_PREFIX, user).contains(announcement.getId());
    }

    /**
     * Marks the announcement accepted for this user and queues the report to the server.
     */
    public void reportAnnouncement(final User user, final Announcement announcement) {
        addId(REPORTED_KEY_PREFIX, user, announcement.getId());
        addId(NOT_SENT_KEY_PREFIX, user, announcement.getId());

        if (InternetConnection.isConnectionActive(DApplication.getInstance())) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    sendReport(user, announcement.getId());
                    return null;
                }
            }.execute();
        }
    }

    private void sendCachedReports() {
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null && InternetConnection.isConnectionActive(DApplication.getInstance())) {
            final Set<String> ids = getIds(NOT_SENT_KEY_PREFIX, user);
            if (ids.size() > 0) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (String id : ids) {
                            sendReport(user, id);
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Runs on a background thread. The id leaves the queue when the server accepts it, or when the
     * server no longer knows the announcement, since retrying could not succeed.
     */
    private void sendReport(User user, String announcementId) {
        Log.i("Sending announcement read " + announcementId);
        Response response = Server.sendRequest(Consts.Methods.SET_ANNOUNCEMENT_READ, user, "announcement_id", announcementId);
        if (response.isSuccessful() || response.containsError(Consts.Errors.ANNOUNCEMENT_DOESNT_EXIST)) {
            removeId(NOT_SENT_KEY_PREFIX, user, announcementId);
        } else {
            Log.w("Cannot send announcement read " + announcementId + ": " + response.getError());
        }
    }

    private static String key(String prefix, User user) {
        return prefix + user.getDatabaseId();
    }

    /**
     * Returns a copy; the set stored in the preferences must not be changed in place.
     */
    private synchronized Set<String> getIds(String prefix, User user) {
        return new HashSet<String>(preferences.getStringSet(key(prefix, user), new HashSet<String>()));
    }

    private synchronized void addId(String prefix, User user, String id) {
        Set<String> ids = getIds(prefix, user);
        ids.add(id);
        preferences.edit().putStringSet(key(prefix, user), ids).apply();
    }

    private synchronized void removeId(String prefix, User user, String id) {
        Set<String> ids = getIds(prefix, user);
        ids.remove(id);
        preferences.edit().putStringSet(key(prefix, user), ids).apply();
    }
}
