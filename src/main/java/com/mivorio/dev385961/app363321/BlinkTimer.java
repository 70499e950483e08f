/*
 * Starts and stops a repeating main-thread tick. startBlinking posts the first tick one interval
 * later, and each tick reposts itself only while the flag is set. stopBlinking clears the flag and
 * drops the pending tick, so a later start begins a fresh chain.
 */
package com.mivorio.dev385961.app363321;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every BLINK_INTERVAL ms while blinking. */
public class BlinkTimer {

    private static final long BLINK_INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean blinking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the runnable itself calls stopBlinking, the repost below still happens; this
            // check makes that extra tick end the chain.
            if (!blinking)
                return;
            runnable.run();
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void startBlinking() {
        // A second start while running would post a second chain and double the rate.
        if (blinking)
            return;
        blinking = true;
        handler.postDelayed(tick, BLINK_INTERVAL);
    }

    public void stopBlinking() {
        blinking = false;
        handler.removeCallbacks(tick);
    }
}
