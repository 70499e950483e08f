package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen that would set a wallpaper where no app takes the "set picture as" chooser. The app
 * has no such screen, so the photo screens take their direct WallpaperManager path.
 */
final class FallbackHandler {
    private static final Class<? extends Activity> FALLBACK_SCREEN = null;

    private FallbackHandler() {
    }

    static boolean isAvailable() {
        return FALLBACK_SCREEN != null;
    }

    static boolean isFallbackNeeded() {
        return isAvailable();
    }

    static boolean supportsSetAs() {
        return isAvailable();
    }

    static void showFallback(Activity activity) {
        activity.startActivity(new Intent(activity, FALLBACK_SCREEN));
    }
}
