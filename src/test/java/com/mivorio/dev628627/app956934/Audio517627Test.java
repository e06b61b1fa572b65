/*
 * Robolectric tests run the Audio517627 screen through a ScreenHost, with a LocalServer on port
 * 8080 that serves the remote track at REMOTE_URI and the live stream's status. Besides the list,
 * playback and share checks, the tests follow the shuffle and repeat modes in three places: the
 * indicators' tint and icon, the options menu checks and the player's modes. The track-info dialog
 * here has six sections (title, artist, album, year, station and description), and trackInfo
 * reports which of them are visible. For the asset's tags, metadata is stubbed into Robolectric's
 * MediaMetadataRetriever shadow. The download test moves the remote track through the cache
 * service and ends with a shared queued-download step.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio517627Test {
    /**
     * Row positions in the list, in the order asserted by opensWithItsTracksAndTheMusicControls.
     */
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    /**
     * The address under which the remote row is both shared and cached. Its port matches the
     * server that setUp starts.
     */
    private static final String REMOTE_URI = "http://localhost:8080/audio/track1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ScreenHost screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8080);
        screen = new ScreenHost("Audio517627");
        player = screen.services.service(AudioService.class);
    }

    @After
    public void tearDown() {
        screen.close();
        server.close();
    }

    @Test
    public void opensWithItsTracksAndTheMusicControls() {
        assertEquals(Arrays.asList("Audio 517627", "Bell", "A short bell tone", "Chime", "A short chime", "Remote track",
                "A track on the local server", "Live stream", "A SHOUTcast stream on the local server", "No track",
                "0:00", "0:00"), screen.visibleTexts());
        // Every transport button and both mode indicators must be visible before anything is
        // played.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, screen.activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsControlIt() {
        screen.row(CHIME).performClick();
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Chime", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.row(CHIME).findViewById(R.id.track_row_mark).getVisibility());
        assertEquals(View.GONE, screen.row(BELL).findViewById(R.id.track_row_mark).getVisibility());

        ScreenJobs.buttonsControlThePlayingChime(screen);
    }

    /**
     * The cast holds for the ids passed here: play and indicator_shuffle.
     */
    private ImageButton button(int id) {
        return (ImageButton) screen.activity.findViewById(id);
    }

    /** The shuffle indicator has the active tint of the play button. */
    private boolean shuffleShownOn() {
        // Equal filters mean shuffle is shown on. With shuffle off, the indicator's filter differs
        // from the play button's.
        return button(R.id.play).getColorFilter().equals(button(R.id.indicator_shuffle).getColorFilter());
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenIsLeft() {
        ScreenJobs.thePausedTimeStopsBlinkingWhenTheScreenIsLeft(screen);
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() {
        // Shuffle starts off on a fresh screen.
        assertFalse(shuffleShownOn());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(shuffleShownOn());
        // One tap on repeat switches to one-track repeat, which shows in both the indicator's icon
        // and the player's mode.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // Choosing repeat-all from the options menu swaps the icon back to the plain repeat
        // drawable.
        screen.option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.icon(R.id.indicator_repeat));

        // After a restart, the menu checks, the indicator tint and the player's shuffle mode all
        // come from the kept modes.
        screen.restart();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shuffleShownOn());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Turning shuffle off is also kept, this time across a second restart.
        screen.option(R.id.shuffle_mode_off);
        screen.restart();
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(shuffleShownOn());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Context item 4 shares the row's title and URI. The Share option shares the app name
        // while nothing plays, and the playing track's title once BELL plays.
        screen.contextMenu(REMOTE, 4);
        assertEquals("Listening to Remote track " + REMOTE_URI, screen.sharedText());
        screen.option(R.id.share);
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.row(BELL).performClick();
        assertTrue(screen.until(player::isPlaying));
        screen.option(R.id.share);
        assertEquals("Listening to Bell", screen.sharedText());
    }

    /** The shown texts of the track-info dialog of the row, each section's text or "-" when hidden. */
    private String trackInfo(int row) {
        Dialog dialog = screen.trackInfoDialog(row);
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Hidden sections show as "-", so each expected string pins down which sections a
            // track shows. The live stream, for example, hides artist, album and year.
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        // Canceled here, so every call starts with no dialog open.
        dialog.cancel();
        return texts.toString();
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() {
        String nl = System.getProperty("line.separator");
        // The live stream fills the title, station and description sections and hides the three
        // tag sections.
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist|-|-|-|Station online" + nl + "Listeners: 3 (2 unique)"
                + nl + "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s"
                + "|A SHOUTcast stream on the local server|", trackInfo(LIVE));

        screen.restart(); // Robolectric's showDialog prepares a managed dialog only when it creates it
        // Every file descriptor given to the retriever maps to the data-source key "asset", so the
        // metadata below is what the Bell asset reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Title, artist and year come from the stubbed tags. With no album tag, the album section
        // is hidden, and the station section is hidden for a track that is not a stream.
        assertEquals("Bell tone|Tone maker|-|2020|-|A short bell tone|", trackInfo(BELL));
    }

    @Test
    public void showsTheInfoOfARotationBeforeTheListHasLoaded() throws Exception {
        ScreenJobs.showsTheInfoOfARotationBeforeTheListHasLoaded(screen);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() {
        // With write settings refused, the returned result ends the flow before any storage
        // permission is requested.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.activity).receiveResult(screen.askForTheWriteSettingsScreen(BELL, 1), 0, null);
        assertNull("refused write settings end the request", shadowOf(screen.activity).getLastRequestedPermission());

        // The intent is taken before the app op is allowed, so its result arrives as granted and
        // leads to a storage request with code 1.
        Intent settings = screen.askForTheWriteSettingsScreen(BELL, 1);
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        // Storage is granted before the result is delivered, so the pending ringtone request
        // completes and shows its toast.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.until(() -> "The ringtone was set".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions in place, item 2 on CHIME sets the notification sound. Item 3 on
        // LIVE is refused with a toast and leaves the alarm unset.
        screen.contextMenu(CHIME, 2);
        assertTrue(screen.until(() -> "The notification sound was set".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        screen.contextMenu(LIVE, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheCache() {
        // After item 12 finishes, the file at the cached path exists and the row's context menu no
        // longer offers item 12.
        screen.contextMenu(REMOTE, 12);
        assertTrue(screen.until(() -> "Available offline".equals(screen.rowText(REMOTE, R.id.track_row_state))));
        AudioCacheService cache = screen.services.service(AudioCacheService.class);
        assertTrue(new File(cache.getCachedPath(REMOTE_URI)).exists());
        assertNull(screen.contextItem(REMOTE, 12));

        // After item 19 the row state clears and the cache no longer holds the URI.
        screen.contextMenu(REMOTE, 19);
        assertTrue(screen.until(() -> screen.rowText(REMOTE, R.id.track_row_state) == null));
        assertFalse(cache.isInCache(REMOTE_URI));

        // After item 11 the remote track plays, but not as a stream.
        screen.contextMenu(REMOTE, 11);
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Remote track", player.getCurrentItem().title);
        assertFalse("plays the downloaded file", player.isStreaming());
        // With 5000 ms of looper time played, item 16 pauses, and the cache item's progress is at
        // least 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        screen.contextMenu(REMOTE, 16);
        assertTrue(player.isPaused());
        assertTrue(cache.getCacheItem(REMOTE_URI).progress >= 5000);
        // Item 18 brings the position back under one second and resets the stored progress to 0.
        screen.contextMenu(REMOTE, 18);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getCacheItem(REMOTE_URI).progress);

        ScreenJobs.cancelsAQueuedDownload(screen, server, REMOTE);
    }
}
