/*
 * Stand-in for the Google Analytics v3 SDK, which no registry serves and whose server can not be
 * had here. Only the members the app calls; hits wait in a local queue until a dispatch hands
 * them to the log, and nothing is queued while the app is opted out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();
    private volatile boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    static boolean isOptedOut() {
        return instance != null && instance.appOptOut;
    }

    public synchronized Tracker getTracker(String name, String trackingId) {
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new Tracker();
            tracker.set("&tid", trackingId);
            trackers.put(name, tracker);
        }
        return tracker;
    }

    /**
     * Whether the app is opted out.
     */
    public boolean c() {
        return appOptOut;
    }

    /**
     * Opting out also drops the hits still waiting.
     */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        if (optOut) {
            GAServiceManager.getInstance().clear();
        }
    }
}
