package com.mivorio.dev385961.app363321;

import android.content.Context;

/**
 * App-wide settings read from the app's resources and theme.
 */
final class AppSettings {
    private AppSettings() {
    }

    /**
     * The app's name, the share text's last fallback. The theme colour does not change it.
     */
    static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * The theme's primary colour, or -1 when the theme gives none.
     */
    static int getThemeColor(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorPrimary);
    }

    /**
     * The app holds one category of photos.
     */
    static int getCategoryId(Context context) {
        return 0;
    }
}
