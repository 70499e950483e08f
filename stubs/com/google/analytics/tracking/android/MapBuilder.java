/*
 * Stand-in for the Google Analytics v3 SDK, which no registry serves and whose server can not be
 * had here. Only the members the app calls; hits wait in a local queue until a dispatch hands
 * them to the log, and nothing is queued while the app is opted out.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> hit = new HashMap<>();

    private MapBuilder set(String key, String value) {
        if (value != null) {
            hit.put(key, value);
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                .set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
