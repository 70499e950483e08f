package com.mivorio.dev385961.app363321;

/**
 * The app's settings for the wallpaper option, fixed when the app is built. Both gallery screens
 * offer the option while isWallpaperUnsupported is false.
 */
final class SettingsCheck {
    private static final boolean WALLPAPER_OPTION_OFF = false;

    private SettingsCheck() {
    }

    static boolean isWallpaperUnsupported() {
        return WALLPAPER_OPTION_OFF;
    }
}
