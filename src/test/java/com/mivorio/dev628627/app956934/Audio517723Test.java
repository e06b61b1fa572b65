/*
 * Robolectric tests drive the Audio517723 screen through a ScreenHost against a LocalServer on
 * port 8080, which serves the track list and audio. Setup waits only for six rows, and playlist
 * progress is read through Audio517723_PlaylistManager.readStatus. Broadcasts are logged only for
 * the restart check. Shared scenarios run through ScreenJobs, while sharing, track info, sound
 * settings and downloads are checked here with this screen's own details.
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
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio517723Test {
    /**
     * Row indexes in list order: Bell 0, Chime 1, Live stream 3. LISTED is the first track listed
     * by the server, track2.mp3.
     */
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int LIVE = 3;
    private static final int LISTED = 4;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ScreenHost screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8080);
        screen = new ScreenHost("Audio517723");
        player = screen.services.service(AudioService.class);
        // Six rows means the asset rows and both server tracks are in place before any test runs.
        assertTrue(screen.until(() -> screen.rows() == 6));
    }

    @After
    public void tearDown() {
        screen.close();
        server.close();
    }

    @Test
    public void opensWithItsTracksAndTheMusicControls() {
        assertEquals(Arrays.asList("Audio 517723", "Refresh", "Bell", "A short bell tone", "Chime", "A short chime",
                "Remote track", "A track on the local server", "Live stream", "A SHOUTcast stream on the local server",
                "track2.mp3", "Tracks listed by the local server", "track3.mp3", "Tracks listed by the local server",
                "No track", "0:00", "0:00"), screen.visibleTexts());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void expandsTheListOnFirstStartRefreshesItAndLoadsItAfterARestart() {
        // The first start must have asked the server for the list, ended with a SAVED status and
        // written its JSON file.
        assertTrue(server.listRequested);
        assertTrue(screen.until(() -> Audio517723_PlaylistManager.readStatus(screen.activity) == PlaylistStatus.SAVED));
        assertTrue(new File(app.getFilesDir(), "Audio517723_playlist.json").exists());

        // A cleared flag and a one-second answer delay make the spinner observable and prove a new
        // request was made. The row count stays at 6 after the refresh.
        server.listRequested = false;
        server.listDelayMillis = 1000;
        screen.option(R.id.refresh);
        assertNotNull("the spinner runs", screen.refreshItem().getActionView());
        assertTrue(screen.until(() -> screen.refreshItem().getActionView() == null));
        assertTrue(server.listRequested);
        assertEquals(6, screen.rows());

        String broadcast = "Audio517723.PlaylistManager.broadcast.";
        // The log is made right before the restart, and the null check on EXPANDED relies on it
        // holding only what follows.
        BroadcastLog log = new BroadcastLog(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
        screen.restart();
        // Both the rows and a LOADED broadcast must appear, since six rows alone could also come
        // from an expansion.
        assertTrue(screen.until(() -> screen.rows() == 6 && log.last(broadcast + "PLAYLIST_LOADED") != null));
        assertNull("the saved list is loaded, not expanded", log.last(broadcast + "PLAYLIST_EXPANDED"));
        assertEquals("track3.mp3", screen.rowText(5, R.id.track_row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsControlIt() {
        screen.row(CHIME).performClick();
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Chime", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", screen.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.row(CHIME).findViewById(R.id.track_row_mark).getVisibility());
        // Only the playing row shows its mark; the bell row's mark is gone.
        assertEquals(View.GONE, screen.row(BELL).findViewById(R.id.track_row_mark).getVisibility());

        ScreenJobs.buttonsControlThePlayingChime(screen);
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenIsLeft() {
        ScreenJobs.thePausedTimeStopsBlinkingWhenTheScreenIsLeft(screen);
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() {
        ScreenJobs.shuffleAndRepeatModesAreKeptAcrossARestart(screen);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // A listed track is shared with its title and its URL on the local server.
        screen.contextMenu(LISTED, 4);
        assertEquals("Listening to track2.mp3 http://localhost:8080/audio/track2.mp3", screen.sharedText());
        // With nothing playing, the share option falls back to a general line. Once the bell
        // starts, the shared text names the bell.
        screen.option(R.id.share);
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.row(BELL).performClick();
        assertTrue(screen.until(player::isPlaying));
        screen.option(R.id.share);
        assertEquals("Listening to Bell", screen.sharedText());
    }

    /**
     * This version leaves the dialog showing, which the recreate check below needs.
     */
    private String trackInfo(int row) {
        Dialog dialog = screen.trackInfoDialog(row);
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() {
        String nl = System.getProperty("line.separator");
        String live = "Live stream" + nl + nl + "Test Song - Test Artist";
        assertEquals(live + "|Station online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", trackInfo(LIVE));
        // Recreating the activity brings the dialog back, and the restored dialog must still hold
        // the live title with its song line.
        screen.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(live, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        restored.cancel();
        assertEquals("Bell|", trackInfo(BELL));
    }

    @Test
    public void showsTheInfoOfARotationBeforeTheListHasLoaded() throws Exception {
        ScreenJobs.showsTheInfoOfARotationBeforeTheListHasLoaded(screen);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() {
        // Here the storage permission is granted, so the ringtone is set straight from the
        // permission result, with no second pass through the context menu.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Intent settings = screen.askForTheWriteSettingsScreen(BELL, 1);
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen's result arrives after the app op is allowed, which leads to a
        // storage permission request with code 1.
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));

        screen.contextMenu(CHIME, 3);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null));
        // A live stream is refused with a toast, and the notification sound stays unset.
        screen.contextMenu(LIVE, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheCache() {
        // The listed track's URL is also the key the cache service uses for its path and state.
        String uri = "http://localhost:8080/audio/track2.mp3";
        screen.contextMenu(LISTED, 12);
        // The row state turns to "Available offline" once the download lands, and the same item is
        // then no longer offered in the row's menu.
        assertTrue(screen.until(() -> "Available offline".equals(screen.rowText(LISTED, R.id.track_row_state))));
        AudioCacheService cache = screen.services.service(AudioCacheService.class);
        assertTrue(new File(cache.getCachedPath(uri)).exists());
        assertNull(screen.contextItem(LISTED, 12));

        // Another item clears the row state and removes the track from the cache.
        screen.contextMenu(LISTED, 19);
        assertTrue(screen.until(() -> screen.rowText(LISTED, R.id.track_row_state) == null));
        assertFalse(cache.isInCache(uri));

        // Played after the deletion, the track still comes from a file rather than a stream, as
        // isStreaming reports.
        screen.contextMenu(LISTED, 11);
        assertTrue(screen.until(player::isPlaying));
        assertEquals("track2.mp3", player.getCurrentItem().title);
        assertFalse("plays the downloaded file", player.isStreaming());
        // After five seconds of playback, item 18 must bring the position back under one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        screen.contextMenu(LISTED, 18);
        assertTrue(player.getPosition() < 1000);

        // The queued-download cancel runs last, against the same listed row.
        ScreenJobs.cancelsAQueuedDownload(screen, server, LISTED);
    }
}
