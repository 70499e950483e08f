/*
 * Stand-in for the Google Analytics v3 SDK, which no registry serves and whose server can not be
 * had here. Only the members the app calls; hits wait in a local queue until a dispatch hands
 * them to the log, and nothing is queued while the app is opted out.
 */
package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

public class GAUsage {
    private static final GAUsage instance = new GAUsage();
    private final Set<Field> used = EnumSet.noneOf(Field.class);
    private boolean paused;

    public enum Field {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    public static GAUsage getInstance() {
        return instance;
    }

    /**
     * Records that a feature was used, unless recording is paused.
     */
    public synchronized void setUsage(Field field) {
        if (!paused) {
            used.add(field);
        }
    }

    /**
     * Pauses (true) or resumes (false) recording while the SDK calls itself.
     */
    public synchronized void a(boolean pause) {
        paused = pause;
    }
}
