/*
 * Stand-in for the Google Analytics v3 SDK, which no registry serves and whose server can not be
 * had here. Only the members the app calls; hits wait in a local queue until a dispatch hands
 * them to the log, and nothing is queued while the app is opted out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an uncaught exception as a hit, dispatches at once, then hands it on to the handler that
 * was there before.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final GAServiceManager serviceManager;
    private final Thread.UncaughtExceptionHandler next;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", throwable.getClass().getName() + " (" + thread.getName() + ")");
        hit.put("&exf", "1");
        tracker.send(hit);
        serviceManager.c();
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}
