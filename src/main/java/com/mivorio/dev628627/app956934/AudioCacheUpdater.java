/*
 * Handles SET_DOWNLOADED requests. It takes the cache file name, key and path from the intent, and
 * uses the map registered for that file or reads the map from internal storage. It then marks the
 * key downloaded and kept offline under the path's file name, writes the map back, and broadcasts
 * SAVED or ERROR with the request extras. An intent with any other action returns without a
 * broadcast.
 */
package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 * Answers SAVED or ERROR, each carrying the request extras (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev628627.app956934.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground mode is entered before the action check, so an ignored request also enters
        // it.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.PATH");
        String answer = "com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first recorded download creates
                    // the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.setInCache(key, true);
            // Only the last path segment is stored; getPath later joins it to the cache directory.
            map.setLocalName(key, new File(path).getName());
            AudioCacheSaver.write(this, fileName, map);
            answer += "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            answer += "ERROR";
        }
        AudioCacheLoader.broadcast(this, answer, intent);
    }
}
