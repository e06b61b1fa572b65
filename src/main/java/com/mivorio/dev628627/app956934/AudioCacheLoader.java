package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from internal storage and registers its map with AudioCacheService.
 * Answers LOADED, FILE_NOT_FOUND or ERROR, each carrying the request extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev628627.app956934.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Sends action locally with the extras of the request. */
    static void broadcast(Context context, String action, Intent request) {
        Intent answer = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            answer.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }

    /** The map stored in the named file of internal storage. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(out.toString("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String answer = "com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.";
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            answer += "LOADED";
        } catch (FileNotFoundException e) {
            answer += "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            answer += "ERROR";
        }
        broadcast(this, answer, intent);
    }
}
