package com.mivorio.dev385961.app363321;

/**
 * The app's settings for the wallpaper option, fixed when the app is built. Gallery40566 reads
 * isAllowed and Gallery40566_Content reads isWallpaperUnsupported; both screens offer the option
 * while the answer is false, so the two must agree.
 */
final class SettingsCheck {
    private static final boolean WALLPAPER_OPTION_OFF = false;

    private SettingsCheck() {
    }

    static boolean isAllowed() {
        return WALLPAPER_OPTION_OFF;
    }

    static boolean isWallpaperUnsupported() {
        return WALLPAPER_OPTION_OFF;
    }
}
