/*
 * Stand-in for the Google Analytics v3 SDK, which no registry serves and whose server can not be
 * had here. Only the members the app calls; hits wait in a local queue until a dispatch hands
 * them to the log, and nothing is queued while the app is opted out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private Timer timer;

    public static GAServiceManager getInstance() {
        return instance;
    }

    synchronized void queue(Map<String, String> hit) {
        hits.add(hit);
    }

    synchronized void clear() {
        hits.clear();
    }

    /**
     * Dispatches the queued hits every period seconds; 0 or less dispatches only on request.
     */
    public synchronized void setLocalDispatchPeriod(int seconds) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (seconds > 0) {
            timer = new Timer("GAServiceManager", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    c();
                }
            }, seconds * 1000L, seconds * 1000L);
        }
    }

    /**
     * Dispatches the queued hits now: with no server to reach, each goes to the log.
     */
    public synchronized void c() {
        for (Map<String, String> hit : hits) {
            Log.i("GAServiceManager", "hit " + hit);
        }
        hits.clear();
    }
}
