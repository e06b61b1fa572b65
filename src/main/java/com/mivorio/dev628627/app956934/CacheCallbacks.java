package com.mivorio.dev628627.app956934;

import com.mivorio.dev628627.app956934.CacheItem.CacheItemStatus;

/**
 * Groups the cache-related callback interfaces and declares the cache queries that
 * AudioCacheService answers.
 */
public interface CacheCallbacks {
    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);

    /**
     * Callback used to report the status of a loaded item.
     */
    interface ItemLoadListener {
        /**
         * Called when an item has been loaded.
         *
         * @param url    the url of the item loaded
         * @param status the status of the item
         */
        void onItemLoaded(String url, CacheItemStatus status);
    }
}
