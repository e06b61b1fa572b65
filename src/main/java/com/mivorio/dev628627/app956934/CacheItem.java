package com.mivorio.dev628627.app956934;

/**
 * The cache record of one track, keyed by its URI in an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheItemStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public CacheItemStatus status = CacheItemStatus.NONE;
    /** True while the downloaded file is kept in the cache directory. */
    public boolean keepOffline;
    /** Name of the local file in the cache directory. */
    public String fileName;
    /** Stored playback position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
