package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner network's helper: AdLoader asks each in turn to add its banner to a screen's container.
 */
public abstract class BannerHelperBase {
    protected abstract int getAdHeight();

    protected abstract boolean isConfigured();

    /**
     * Adds the banner to the container; true when one was added.
     */
    public abstract boolean addToLayout(Activity activity, ViewGroup viewGroup, AdPosition.Hint posHint);

    protected abstract boolean loadAd(Activity activity, View ad);
}
