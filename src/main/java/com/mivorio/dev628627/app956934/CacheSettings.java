package com.mivorio.dev628627.app956934;

import android.os.Environment;

/**
 * Cache settings. No screen changes them, so the defaults are the working values.
 */
final class CacheSettings {
    static boolean cachingEnabled = true;
    static boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    /** True when external storage, which holds the cache directory, is mounted. */
    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when downloaded files are kept in the cache. */
    static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /** True when queued items are queued again on each sync. */
    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
