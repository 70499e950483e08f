package com.mivorio.dev385961.app363321;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the tasks that fetch a track's information; the activity holds one and cancels
 * it. The result goes to the callback on the main thread unless the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null)
            callback.trackInfoCallback(trackInfo);
    }

    /**
     * Reads the song title and the bitrate from a retriever whose data source is set. A file
     * without a title gives an empty song title.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        int bitrate = 0;
        String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitsPerSecond != null) {
            try {
                bitrate = Integer.parseInt(bitsPerSecond.trim()) / 1000;
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }
        return new TrackInfo(title, 0, 0, 0, 0, 0, bitrate);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free
        }
    }
}
