package com.mivorio.dev385961.app363321;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * The app has no setting that limits downloads (such as Wi-Fi only), so they are always
     * allowed.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
