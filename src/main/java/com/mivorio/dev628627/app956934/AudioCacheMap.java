/*
 * Keeps per-key cache records in a HashMap guarded by the map's own lock: status, keep-offline
 * flag, local file name and playback progress. Setters create a record on first use through
 * entry(), then call changed(), which passes the key and its new status to itemLoadListener when
 * one is set. Readers never create records; an absent key gives NONE, false or CacheItem.empty().
 * toJson and fromJson move the records to and from a JSON object under "items", and merge copies
 * another map's records in.
 */
package com.mivorio.dev628627.app956934;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI. Every change is reported to the item
 * load listener, so the owner can save it.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheDeleteCallback deleteCallback;
    CacheCallbacks.ItemLoadListener itemLoadListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the stored record, first creating and storing a default CacheItem when the key is
     * absent, so setters can write its fields directly.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (itemLoadListener != null) {
            // items.get(key) is not null here, because every caller has just passed through
            // entry(key).
            itemLoadListener.onItemLoaded(key, items.get(key).status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        entry(key).status = status;
        changed(key);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An untracked key reports NONE and adds no record.
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setInCache(String key, boolean inCache) {
        entry(key).keepOffline = inCache;
        changed(key);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keepOffline;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
        changed(key);
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An untracked key is answered by CacheItem.empty(), and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev628627.app956934/files/audio_cache";
    }

    /** A file name made of the hash of the source and the extension of its URL. */
    public synchronized String createLocalName(String source) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(source);
        // The hash alone decides the base name, e.g. hashCode -1 gives "ffffffff"; a URL ending in
        // ".mp3" makes it "ffffffff.mp3", and a URL with no extension keeps only the hex.
        String name = Integer.toHexString(source.hashCode());
        return extension == null || extension.isEmpty() ? name : name + "." + extension;
    }

    public synchronized void setLocalName(String source, String name) {
        entry(source).fileName = name;
        changed(source);
    }

    /**
     * The local path of a tracked key; any other string is taken as the name of a file in the
     * cache directory.
     */
    public synchronized String getPath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        String name = keyOrName;
        if (item != null) {
            // A tracked key with no stored file name falls back to the name createLocalName
            // derives from the key.
            name = item.fileName != null ? item.fileName : createLocalName(keyOrName);
        }
        return getDirectory() + "/" + name;
    }

    /** Copies the entries of other into this map; other's entries win. */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The copy is taken under other's lock, so it is a consistent snapshot. putAll then
        // inserts the same CacheItem objects, so both maps share them, and no listener is told.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        items.putAll(copy);
    }

    public synchronized String toJson() {
        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                entries.put(e.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("keepOffline", item.keepOffline)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
            return new JSONObject().put("items", entries).toString();
        } catch (JSONException e) {
            // A JSONException is rethrown as an unchecked IllegalStateException, so toJson
            // declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static AudioCacheMap fromJson(String json) throws JSONException {
        // Maps read from JSON start with no delete callback and no listener.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject entries = new JSONObject(json).getJSONObject("items");
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = entries.getJSONObject(key);
            CacheItem item = new CacheItem();
            // A missing status reads as NONE. An unknown name makes valueOf throw
            // IllegalArgumentException, which AudioCacheLoader and AudioCacheUpdater catch as
            // ERROR.
            item.status = CacheItem.CacheItemStatus.valueOf(entry.optString("status", "NONE"));
            item.keepOffline = entry.optBoolean("keepOffline");
            // A missing or JSON-null fileName is stored as null, not as the text "null".
            item.fileName = entry.isNull("fileName") ? null : entry.getString("fileName");
            item.progress = entry.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
