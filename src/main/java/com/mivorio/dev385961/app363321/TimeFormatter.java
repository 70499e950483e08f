package com.mivorio.dev385961.app363321;

import java.util.Locale;

/** Formats a play time for the controls. */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss" (61000 -> "1:01"). */
    public static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
