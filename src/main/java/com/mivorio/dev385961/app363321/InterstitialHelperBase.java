/*
 * Abstract contract for one full-screen ad network: a configured helper requests an ad, reports
 * readiness, shows it in a display mode, and is destroyed.
 */
package com.mivorio.dev385961.app363321;

import android.app.Activity;

/**
 * A full-screen ad network's helper.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isConfigured();

    protected abstract boolean requestAd(Activity context);

    protected abstract boolean isAdReady();

    protected abstract void destroy();

    protected abstract AdDisplayMode getDisplayMode();

    protected abstract boolean showAd(Activity context);
}
