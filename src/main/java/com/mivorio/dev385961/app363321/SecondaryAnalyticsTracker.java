package com.mivorio.dev385961.app363321;

/**
 * The second analytics path's singleton; AnalyticsHelper only loads it.
 */
final class SecondaryAnalyticsTracker {
    private SecondaryAnalyticsTracker() {
    }

    /**
     * The JVM creates the instance once, on first use.
     */
    static final class Holder {
        static final SecondaryAnalyticsTracker instance = new SecondaryAnalyticsTracker();
    }
}
