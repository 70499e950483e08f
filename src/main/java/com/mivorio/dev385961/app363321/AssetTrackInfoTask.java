package com.mivorio.dev385961.app363321;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a packaged track's metadata from its asset descriptor, which it closes when done. A track
 * the retriever cannot read gives TrackInfo.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
