package com.mivorio.dev385961.app363321;

/**
 * Receives the result of a TrackInfoTask. A live stream's malformed status page gives null.
 */
public interface TrackInfoCallback {
    void trackInfoCallback(TrackInfo trackInfo);
}
