package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a file name to that file in internal storage.
 * Answers SAVED or ERROR, each carrying the request extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater, which are started as foreground services. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String answer = "com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                answer = "com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.broadcast(this, answer, intent);
    }
}
