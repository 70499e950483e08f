package com.mivorio.dev385961.app363321;

/**
 * Told each time an AudioCacheMap entry changes state.
 */
public interface StatusListener {
    void onStatusChanged(String audiofile, CacheItem.CacheItemState newStatus);
}
