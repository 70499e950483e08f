/*
 * Stand-in for the Google Analytics v3 SDK, which no registry serves and whose server can not be
 * had here. Only the members the app calls; hits wait in a local queue until a dispatch hands
 * them to the log, and nothing is queued while the app is opted out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The tracker that follows the activities: AnalyticsHelper keeps its counters.
 */
public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    /** Activities started and not yet stopped. */
    public int b;
    /** Session timeout in milliseconds; a start after a longer pause opens a new session. */
    public long c = 30000L;
    /** Time of the last activity stop. */
    public long d;
    /** Screen names already worked out, by class name. */
    public final Map<String, String> e = new HashMap<>();
    /** Works out a screen's name. */
    public final ScreenNames f;
    /** The clock. */
    public final Clock g = new Clock();
    /** Timer that notices the app going to the background. */
    public Timer h;
    /** Its task. */
    public TimerTask i;
    /** Whether an activity of the app is in the foreground. */
    public boolean j;
    /** Whether the next hit opens a new session. */
    public boolean k;
    /** Whether activity starts are sent as screen views. */
    public boolean a_5 = true;

    private EasyTracker(Context context) {
        f = new ScreenNames(context.getApplicationContext());
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context);
        }
        return instance;
    }

    /**
     * Cancels the background timer.
     */
    public void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
    }

    @Override
    public void send(Map<String, String> hit) {
        if (k) {
            hit = new HashMap<>(hit);
            hit.put("&sc", "start");
            k = false;
        }
        super.send(hit);
    }

    /**
     * Runs when no activity started again in time: the app is in the background.
     */
    public class a extends TimerTask {
        public a(byte unused) {
        }

        @Override
        public void run() {
            j = false;
        }
    }

    public static class ScreenNames {
        private final Context context;

        ScreenNames(Context context) {
            this.context = context;
        }

        /**
         * The app's string resource named after the class, or null when there is none.
         */
        public String a(String className) {
            int id = context.getResources().getIdentifier(className, "string", context.getPackageName());
            return id == 0 ? null : context.getString(id);
        }
    }

    public static class Clock {
        public long a() {
            return System.currentTimeMillis();
        }
    }
}
