/*
 * Each intent is handled on the IntentService worker thread. The handler reads the track, asset
 * folder and sound type from extras named with PREFIX, then picks the matching public folder and
 * label. It writes the track's bytes through copy, registers the file with the media store and
 * makes the new entry the default sound for that type. On Android 10 and later, the media store
 * row is created first and its stream is filled. On earlier versions, the file is written into the
 * public folder first and then inserted by path. Every request ends with a local broadcast and a
 * toast posted to the main thread.
 */
package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (a packaged asset, or a remote file it downloads) into the public Ringtones,
 * Notifications or Alarms folder, registers it with the media store and sets it as the sound
 * of that type. Broadcasts RINGTONE_SET or ERROR locally and shows the outcome as a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras are read under this prefix, and the outcome is broadcast as PREFIX plus
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev628627.app956934.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone, and any type other than notification or alarm
        // keeps the Ringtones folder and ringtone label set below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
        }
        // These start as the failure outcome and change only after every step in the try succeeds,
        // so any IOException or RuntimeException leaves ERROR.
        String answer = "ERROR";
        int message = R.string.unable_to_set_sound;
        try {
            // The last path segment of the item's uri becomes the stored file name, and its
            // extension drives the MIME guess; for example ".../bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // The three flags mirror the requested type, so exactly one of them is true for the
            // standard types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The returned uri is both where the bytes are written and what becomes the
                // default sound.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    copy(item, folder, out);
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws an IOException, which is caught below.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(item, folder, out);
                }
                // The path is added after the file is complete, so the inserted row points at a
                // finished file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = "RINGTONE_SET";
            message = R.string.sound_set;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // putExtras copies the request's extras into the broadcast, so receivers can tell which
        // item and type the outcome belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        final String text = getString(message, getString(typeName));
        // Toast needs a Looper thread, and this method runs on the worker thread, so showing the
        // toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Writes the track to out: a packaged asset, or a remote file downloaded first. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // The asset path is folder + "/" + uri when folder is non-empty; for example "sounds" and
        // "bell.mp3" give "sounds/bell.mp3". It is only used for assets.
        String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        File download = null;
        if (!item.isAsset()) {
            // A remote track is first downloaded into a temporary file in the cache directory,
            // then streamed to out like an asset.
            download = File.createTempFile("sound", null, getCacheDir());
            HttpDownloader.download(item.uri, download, "audio/*", null, null);
        }
        try (InputStream in = download != null ? new FileInputStream(download) : getAssets().open(path)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The temporary file is removed even when copying throws.
            if (download != null) download.delete();
        }
    }
}
