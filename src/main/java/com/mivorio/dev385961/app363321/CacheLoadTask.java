package com.mivorio.dev385961.app363321;

/**
 * The type under which Audio43220 holds the cache service's load work; AudioCacheService
 * implements it.
 */
public interface CacheLoadTask {
}
