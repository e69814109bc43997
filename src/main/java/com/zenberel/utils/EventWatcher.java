package com.zenberel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Rate limiter for user-triggered requests: after track(), canExecute() stays false until the
 * interval has passed. The time of the last tracked event is kept in preferences under the key,
 * so the limit survives restarts and is shared by all watchers with the same key.
 */
public class EventWatcher {
    private static final String PREFERENCES_NAME = "event_watcher";
    private static final String DEFAULT_KEY = "lastEvent";

    private final SharedPreferences preferences;
    private final long intervalMs;
    private final String key;

    public EventWatcher(Context context, long intervalMs) {
        this(context, intervalMs, DEFAULT_KEY);
    }

    public EventWatcher(Context context, long intervalMs, String key) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.intervalMs = intervalMs;
        this.key = key;
    }

    public boolean canExecute() {
        long lastEvent = preferences.getLong(key, 0);
        return System.currentTimeMillis() - lastEvent >= intervalMs;
    }

    public void track() {
        preferences.edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
