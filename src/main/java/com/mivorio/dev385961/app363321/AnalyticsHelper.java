/*
 * Routes app lifecycle, ad and preference events to up to three analytics paths, each behind its
 * own static flag: EasyTracker (enabled), the AnalyticsTracker singleton (trackerEnabled) and the
 * SecondaryAnalyticsTracker singleton (secondaryTrackerEnabled). initialize stores the context
 * that sendEvent and sendScreenName need, and both send nothing until it has run. onActivityStart
 * raises and onActivityStop lowers the same EasyTracker field b, so they need to be called in
 * pairs. Opt-out state lives in two places, the GoogleAnalytics app opt-out flag and the
 * enable_analytics default preference, and several methods copy one into the other.
 */
package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class AnalyticsHelper {

    /**
     * Set by initialize, possibly to null, and read by sendScreenName and sendEvent, which skip
     * sending while it is null.
     */
    private static Context appContext;

    // Fields that control whether analytics data is sent/calculated
    private static boolean enabled = true;
    /**
     * Private and assigned nowhere else in this class, so their initial values decide which paths
     * run; isEnabled ORs all three.
     */
    private static boolean trackerEnabled = false;
    private static boolean secondaryTrackerEnabled = false;

    static void initialize(Context context) {
        appContext = context;
        if (trackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // This must be read before appContext is assigned below, or it would always be false
            // and the one-time setup below would never run.
            boolean firstInit = tracker.appContext == null;
            // On the first call, tracker.tracker is created only here, so if the tracker is not
            // active it stays null and the one-time block below is skipped. Setting &aip to 1
            // anonymizes the IP on hits from this tracker, and &av sets the app version parameter.
            if (context != null && AnalyticsTracker.isTrackerActive()) {
                tracker.appContext = context.getApplicationContext();
                tracker.analytics = GoogleAnalytics.getInstance(context);
                tracker.tracker = tracker.analytics.getTracker("", "");
                tracker.tracker.set("&aip", "1");
                tracker.tracker.set("&av", "5.1.1");
            }
            if (firstInit && tracker.tracker != null) {
                boolean appOptOut = GoogleAnalytics.getInstance(tracker.appContext).c();
                if (tracker.appContext != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(tracker.appContext);
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // Stored inverted: an app that is opted out writes false, which
                        // isAnalyticsEnabled then reads back.
                        editor.putBoolean("enable_analytics", !appOptOut);
                        // commit writes synchronously, unlike the apply used in disableAnalytics.
                        editor.commit();
                    }
                }
                GAServiceManager.getInstance().setLocalDispatchPeriod(300);
                // The current default handler is captured and passed to ExceptionReporter, so the
                // existing crash handling still runs after the report.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker.tracker,
                        GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(),
                        tracker.appContext));
            }
        }
        if (secondaryTrackerEnabled) {
            // Only loads the singleton; nothing else is done with it
            SecondaryAnalyticsTracker secondaryTracker = SecondaryAnalyticsTracker.Holder.instance;
        }
    }

    /**
     * screenName is used only by the AnalyticsTracker path; the EasyTracker path works out its own
     * name from the activity class.
     */
    static void onActivityStart(Activity activity, String screenName) {

        if (enabled) {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_START);
            easyTracker.a();
            // A new session starts when the timeout is zero or has run out since the last stop
            if (!easyTracker.j && easyTracker.b == 0
                    && (easyTracker.c == 0L || (easyTracker.c > 0L && easyTracker.g.a() > easyTracker.d + easyTracker.c))) {
                // Example: with j false, b = 0, c = 30000, d = 1000 and g.a() returning 40000,
                // 40000 > 1000 + 30000 holds, so k is set; with c = 0 the time test is not needed.
                // Because j is set true just below and nothing in this class resets it, later
                // starts cannot reach this line through this method.
                easyTracker.k = true;
            }
            easyTracker.j = true;
            easyTracker.b++;
            // The GAUsage a(true) and a(false) calls bracket the automatic app view send.
            if (easyTracker.a_5) {
                Map<String, String> params = new HashMap<>();
                params.put("&t", "appview");
                GAUsage.getInstance().a(true);
                String canonicalName = activity.getClass().getCanonicalName();
                String activityName;
                // Resolved names are cached in e by canonical class name, so the lookup through f
                // runs once per activity class; if it returns null, the canonical name itself is
                // cached and sent.
                if (easyTracker.e.containsKey(canonicalName)) {
                    activityName = easyTracker.e.get(canonicalName);
                } else {
                    activityName = easyTracker.f.a(canonicalName);
                    if (activityName == null) {
                        activityName = canonicalName;
                    }
                    easyTracker.e.put(canonicalName, activityName);
                }
                // Because set is used rather than putting &cd in params, the name stays on the
                // tracker for later hits too.
                easyTracker.set("&cd", activityName);
                easyTracker.send(params);
                GAUsage.getInstance().a(false);
            }
        }

        if (trackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // Sends only when initialize has created a Tracker, the tracker is active and it is
            // not opted out.
            if (!AnalyticsTracker.isOptedOut() && tracker.tracker != null
                    && AnalyticsTracker.isTrackerActive() && !AnalyticsTracker.isOptedOut()) {
                tracker.tracker.set("&cd", screenName);
                tracker.tracker.send(MapBuilder.createAppView().build());
            }
        }

        if (secondaryTrackerEnabled) {
            SecondaryAnalyticsTracker secondaryTracker = SecondaryAnalyticsTracker.Holder.instance;
        }
    }

    /**
     * The stop time from g.a() is stored in d, and the next onActivityStart compares it against c
     * to decide whether k is set.
     */
    static void onActivityStop(Activity activity) {
        if (enabled) {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
            easyTracker.b--;
            // Example: an unmatched stop with b = 0 gives 0 - 1 = -1, which is clamped back to 0.
            easyTracker.b = Math.max(0, easyTracker.b);
            easyTracker.d = easyTracker.g.a();
            // No activity left in the foreground: schedule the background timer
            if (easyTracker.b == 0) {
                easyTracker.a();
                // A new Timer and task are created on each drop to zero, and task i runs once
                // after 1000 ms.
                easyTracker.i = easyTracker.new a((byte) 0);
                easyTracker.h = new Timer("waitForActivityStart");
                easyTracker.h.schedule(easyTracker.i, 1000L);
            }
        }

        if (trackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isOptedOut()) {
                // Sends an event with empty category, action and label and a value of 0. The empty
                // label is kept, because sendHit replaces only a null label.
                tracker.sendHit("", "", "", 0L);
            }
        }

        if (secondaryTrackerEnabled) {
            SecondaryAnalyticsTracker secondaryTracker = SecondaryAnalyticsTracker.Holder.instance;
        }
    }

    /**
     * applyOptOutPreference and optOut do nothing unless this returns true.
     */
    static boolean isEnabled() {
        return enabled || trackerEnabled || secondaryTrackerEnabled;
    }

    /**
     * Each ad callback sends one AdMob event through trackEvent, with the action naming the
     * outcome.
     */
    static void onAdFailed() {
        trackEvent("AdMob", "Failed (Nothing Received)");
    }

    static void onAdClicked() {
        trackEvent("AdMob", "Clicked");
    }

    static void onAdReceived() {
        trackEvent("AdMob", "Received");
    }

    /**
     * Both paths get a null label; sendHit on the AnalyticsTracker path replaces it with the
     * package name.
     */
    private static void trackEvent(String category, String action) {
        sendEvent(category, action, null);
        sendTrackerEvent(category, action, null);
        dispatchPending();
    }

    /**
     * Unlike onActivityStart, this sets &cd directly and does not use the per-class name cache.
     */
    static void sendScreenName(String screenName) {
        if (enabled) {
            if (appContext != null) {
                Tracker tracker = EasyTracker.getInstance(appContext);
                tracker.set("&cd", screenName);
                tracker.send(MapBuilder.createAppView().build());
            }
        }
    }

    static void sendTrackerEvent(String category, String action, String label) {
        if (trackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isOptedOut()) {
                // The null value means the event is built without a numeric value.
                tracker.sendHit(category, action, label, null);
            }
        }
    }

    /**
     * Copies the preference into the GoogleAnalytics flag: enable_analytics true gives
     * setAppOptOut(false), and false gives true.
     */
    static void applyOptOutPreference(Context context) {
        if (isEnabled()) {
            GoogleAnalytics.getInstance(context).setAppOptOut(!isAnalyticsEnabled(context));
        }
    }

    /**
     * Changes only the preference, not the GoogleAnalytics opt-out flag, until
     * applyOptOutPreference runs. A null context or null preferences leaves the stored value
     * unchanged.
     */
    static void disableAnalytics(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("enable_analytics", false);
                editor.apply();
            }
        }
    }

    /**
     * A key that was never written reads as true, but a null context or null preferences gives
     * false.
     */
    static boolean isAnalyticsEnabled(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                return preferences.getBoolean("enable_analytics", true);
            }
        }
        return false;
    }

    /**
     * Sets the GoogleAnalytics flag directly without touching enable_analytics, so the two can
     * differ until applyOptOutPreference runs again.
     */
    static void optOut(Context context) {
        if (isEnabled()) {
            GoogleAnalytics.getInstance(context).setAppOptOut(true);
        }
    }

    static void sendEvent(String category, String action, String label) {
        if (enabled) {
            if (appContext != null) {
                EasyTracker.getInstance(appContext).send(MapBuilder.createEvent(category, action, label, null).build());
            }
        }
    }

    static void dispatchPending() {
        if (secondaryTrackerEnabled) {
            SecondaryAnalyticsTracker secondaryTracker = SecondaryAnalyticsTracker.Holder.instance;
        }
    }

    /**
     * The app-wide opt-out is set first for every call. When trackerEnabled is true the secondary
     * branch is never reached, even if secondaryTrackerEnabled is also true. Within a branch, the
     * Disabled event is sent before the tracker's analytics instance is opted out, and the Enabled
     * event after it is opted back in.
     */
    static void onPreferenceChanged(Context context, boolean optOut) {
        GoogleAnalytics.getInstance(context).setAppOptOut(optOut);

        if (trackerEnabled) {
            if (optOut) {
                trackEvent("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().c();
            }

            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker.analytics != null) {
                tracker.analytics.setAppOptOut(optOut);
            }

            if (!optOut) {
                trackEvent("Analytics", "Enabled in Prefs");
            }
        } else if (secondaryTrackerEnabled) {
            if (optOut) {
                trackEvent("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().c();
            }

            SecondaryAnalyticsTracker secondaryTracker = SecondaryAnalyticsTracker.Holder.instance;

            if (!optOut) {
                trackEvent("Analytics", "Enabled in Prefs");
            }
        }
    }

}
