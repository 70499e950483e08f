/*
 * Keeps one lazily created AnalyticsTracker whose GoogleAnalytics instance and Tracker are filled
 * in through package-private fields by AnalyticsHelper.initialize. sendHit turns its arguments
 * into an event hit, but only once a Tracker exists and the static active flag is set.
 */
package com.mivorio.dev385961.app363321;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public final class AnalyticsTracker {
    private static boolean trackerActive;
    private static boolean optedOut = true;
    Context appContext;
    GoogleAnalytics analytics;
    Tracker tracker;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return Holder.instance;
    }

    public static boolean isTrackerActive() {
        return trackerActive;
    }

    public static boolean isOptedOut() {
        return optedOut;
    }

    public final void sendHit(String category, String action, String custLabel, Long value) {
        if (tracker != null && trackerActive) {
            // A null label becomes the package name, so each event sent from this path has a
            // label; an empty string is kept as is.
            if (custLabel == null) {
                custLabel = "com.mivorio.dev385961.app363321";
            }
            tracker.send(MapBuilder.createEvent(category, action, custLabel, value).build());
        }
    }

    /**
     * The JVM creates instance once, the first time getInstance loads this class, and class
     * loading makes that creation thread-safe.
     */
    private static final class Holder {
        public static final AnalyticsTracker instance = new AnalyticsTracker();
    }
}
