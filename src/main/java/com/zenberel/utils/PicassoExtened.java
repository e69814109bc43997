package com.zenberel.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Server;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Picasso for images the API serves only to a signed-in courier: every download carries the
 * user's session header and the app's user agent, as Server sends them.
 */
public class PicassoExtened {
    private static Picasso instance;
    private static User instanceUser;

    /**
     * One Picasso (with its memory cache and threads) is kept and reused while the user stays
     * the same. The session is read at download time, so a refreshed session is picked up.
     */
    public static synchronized Picasso with(Context context, final User user) {
        if (instance == null || instanceUser != user) {
            if (instance != null) {
                instance.shutdown();
            }
            instance = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new SessionDownloader(context.getApplicationContext(), user))
                    .build();
            instanceUser = user;
        }
        return instance;
    }

    private static class SessionDownloader extends UrlConnectionDownloader {
        private final User user;

        SessionDownloader(Context context, User user) {
            super(context);
            this.user = user;
        }

        @Override
        protected HttpURLConnection openConnection(Uri path) throws IOException {
            HttpURLConnection connection = super.openConnection(path);
            String session = user != null ? user.getSession() : null;
            if (session != null) {
                connection.setRequestProperty(Server.SESSION_HEADER, session);
            }
            connection.setRequestProperty("user-agent", Server.getUserAgent());
            return connection;
        }
    }
}
