/*
 * Banner ad helper with no ad behind it: it reports itself as unconfigured with a height of zero,
 * and both addToLayout and loadAd return false without using their arguments.
 */
package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerAdB extends BannerHelperBase {
    @Override
    protected int getAdHeight() {
        return 0;
    }

    @Override
    protected boolean isConfigured() {
        return false;
    }

    @Override
    public boolean addToLayout(Activity activity, ViewGroup viewGroup, AdPosition.Hint posHint) {
        return false;
    }

    @Override
    protected boolean loadAd(Activity activity, View ad) {
        return false;
    }
}
