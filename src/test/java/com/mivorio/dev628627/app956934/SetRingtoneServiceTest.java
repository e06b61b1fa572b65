/*
 * Tests the service that sets a track as ringtone, notification or alarm sound. A ServiceHost
 * delivers each started intent to the real service, and a BroadcastLog collects the service's
 * result broadcasts. The tests then read the outcome from RingtoneManager, the media store row
 * behind the chosen sound, the copied file and the latest toast.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both the extras and the result actions start with this, so stripping it turns a broadcast
     * action into a short name such as "RINGTONE_SET".
     */
    private static final String PREFIX = ServiceHost.P + "SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final BroadcastLog log = new BroadcastLog("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");

    /**
     * Returns the short action of the first broadcast after the start, so earlier broadcasts in
     * the log are skipped.
     */
    private String setSound(AudioItem item, int type) {
        // Broadcasts already in the log are counted first, so the wait below ends only on one sent
        // for this start.
        int count = log.intents.size();
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // A result broadcast must arrive within five seconds, or the test fails here.
        assertTrue(host.runUntil(() -> log.intents.size() > count, 5000));
        // A short extra run lets work that follows the broadcast finish before the caller checks
        // settings and toasts.
        host.runFor(20);
        return log.intents.get(count).getAction().substring(PREFIX.length());
    }

    /** The sound set for type is in the media store, in folder, flagged for type; returns its file. */
    private File assertSet(int type, String folder, String flag) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The stored relative path may end in a slash, which is dropped, so "Ringtones/"
            // compares equal to "Ringtones".
            assertEquals(folder, row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).replaceAll("/$", ""));
            // The flag column for the type, such as IS_RINGTONE, must hold 1.
            assertEquals(1, row.getInt(row.getColumnIndex(flag)));
            File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertTrue(file.exists());
            return file;
        }
    }

    @Test
    public void setsAssetsAsRingtoneAndNotificationSound() {
        assertEquals("RINGTONE_SET", setSound(new AudioItem("audio/bell.wav", "Bell", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertEquals("The ringtone was set", ShadowToast.getTextOfLatestToast());

        assertEquals("RINGTONE_SET", setSound(new AudioItem("audio/chime.wav", "Chime", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        // Setting the ringtone and the notification sound leaves the alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setsARemoteTrackAsAlarmSound() throws Exception {
        try (LocalServer server = new LocalServer(0)) {
            assertEquals("RINGTONE_SET", setSound(new AudioItem(server.url("/audio/track1.mp3"), "Remote track", "",
                    AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM));
        }
        // The server is closed by now, so the sound has to come from the copy the service already
        // wrote.
        File file = assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        // The copied file holds exactly the body the local server sends for that path.
        assertEquals("audio of /audio/track1.mp3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void aFailingCopySetsNothing() {
        assertEquals("ERROR", setSound(new AudioItem("audio/missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));
        // A missing asset produces an ERROR broadcast and leaves no alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
