package com.mivorio.dev628627.app956934;

import com.mivorio.dev628627.app956934.CacheItem.CacheItemStatus;

/**
 * Groups the cache-related callback interfaces; it declares no methods itself.
 */
public interface CacheCallbacks {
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
