// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder, not on Maven
// Central): builds the parameter map of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects one hit's parameters. The create methods preset the hit type "&t", and build returns a
 * copy, so later set calls leave maps already built unchanged.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    /**
     * A null value leaves the key out.
     */
    public MapBuilder set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
        return this;
    }

    public MapBuilder setAll(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
