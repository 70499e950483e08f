package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Fills a screen's ad container from the app's banner helpers. The app ships the null helpers
 * only, so the container stays empty.
 */
final class AdLoader {
    private static BannerHelperBase[] banners = createBanners();

    private AdLoader() {
    }

    private static BannerHelperBase[] createBanners() {
        return new BannerHelperBase[] {new NullBannerAdA(), new NullBannerAdB(), new NullBannerAdC(), new NullBannerAdD()};
    }

    /**
     * Asks the configured helpers in turn to add a banner to the container; true once one did.
     */
    static boolean load(Activity activity, ViewGroup container, AdPosition.Direction direction) {
        if (activity == null || container == null) {
            return false;
        }
        for (BannerHelperBase banner : banners) {
            if (banner.isConfigured() && banner.addToLayout(activity, container, direction.hint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the helpers with new ones, so the next load starts afresh.
     */
    static void refresh() {
        banners = createBanners();
    }
}
