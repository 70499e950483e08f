/*
 * Interstitial ad helper with no ad source: it is never configured, requestAd, isAdReady and
 * showAd all return false, destroy has nothing to release, and its display mode is
 * HANDLED_BY_SUBCLASS.
 */
package com.mivorio.dev385961.app363321;

import android.app.Activity;

public final class NullInterstitialAdA extends InterstitialHelperBase {
    @Override
    protected boolean isConfigured() {
        return false;
    }

    @Override
    protected boolean requestAd(Activity context) {
        return false;
    }

    @Override
    protected boolean isAdReady() {
        return false;
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected AdDisplayMode getDisplayMode() {
        return AdDisplayMode.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected boolean showAd(Activity context) {
        return false;
    }
}
