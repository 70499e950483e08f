package com.mivorio.dev385961.app363321;

import android.content.Context;

/** The player's preferences. */
public class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app offers no choice: remote tracks are streamed. */
    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
