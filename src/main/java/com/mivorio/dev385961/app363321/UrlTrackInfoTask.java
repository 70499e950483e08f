package com.mivorio.dev385961.app363321;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's metadata from its uri (the retriever fetches what it needs over HTTP). A
 * file the retriever cannot reach or read gives TrackInfo.empty().
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
