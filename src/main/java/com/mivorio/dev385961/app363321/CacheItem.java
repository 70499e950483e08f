package com.mivorio.dev385961.app363321;

/**
 * One remote track's entry in an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Name of the cached copy inside the cache directory; empty while there is none
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    // A pinned entry keeps a finished download
    public boolean pinned;
    // Stored playback position (the row menu's Reset progress sets it to 0)
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
