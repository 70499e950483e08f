package android.app.wallpaper;

/**
 * Test-side stand-in: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which the
 * SDK 35 that the tests run on lacks.
 */
public final class WallpaperDescription {
}
