package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs that screens with the same behaviour and the shared four first tracks (bell, chime,
 * remote track, live stream) run the same way; each screen's test runs them on its own screen.
 */
final class ScreenJobs {
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int REMOTE = 2;

    private ScreenJobs() {
    }

    /** The track info of the bell, whose file is tagged, shows the file's artist, album and year. */
    static void showsTheTagsOfTheBell(ScreenHost screen) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Bells");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        Dialog dialog = screen.trackInfoDialog(BELL);
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            texts.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        assertEquals("Bell|Dawn Choir|Morning Bells|2011|", texts.toString());
    }

    /** With the chime playing: Pause, Play, Next, Previous, then Stop from the options menu. */
    static void buttonsControlThePlayingChime(ScreenHost screen) {
        AudioService player = screen.services.service(AudioService.class);
        screen.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(player.isPlaying());
        screen.click(R.id.next);
        assertTrue(screen.until(() -> "Remote track".equals(screen.text(R.id.track_title))));
        screen.click(R.id.prev);
        assertTrue(screen.until(() -> "Chime".equals(screen.text(R.id.track_title))));

        screen.option(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("No track", screen.text(R.id.track_title));
    }

    /** The chime paused, so its time blinks; once the screen is left, that time stops blinking. */
    static void thePausedTimeStopsBlinkingWhenTheScreenIsLeft(ScreenHost screen) {
        screen.row(CHIME).performClick();
        assertTrue(screen.until(screen.services.service(AudioService.class)::isPlaying));
        screen.click(R.id.pause);
        View time = screen.activity.findViewById(R.id.time_current);
        screen.restart();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the left screen's time no longer blinks", visibility, time.getVisibility());
    }

    /** Shuffle and repeat through the indicators and the options menu, kept across restarts. */
    static void shuffleAndRepeatModesAreKeptAcrossARestart(ScreenHost screen) {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.icon(R.id.indicator_repeat));
        screen.option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.icon(R.id.indicator_repeat));

        screen.restart();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.icon(R.id.indicator_repeat));
        screen.option(R.id.shuffle_mode_off);
        screen.restart();
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Shares the remote track from its context menu, then from the options menu idle and while the bell plays. */
    static void sharesATrackAndWhatIsPlaying(ScreenHost screen) {
        AudioService player = screen.services.service(AudioService.class);
        screen.contextMenu(REMOTE, 4);
        assertEquals("Listening to Remote track http://localhost:8080/audio/track1.mp3", screen.sharedText());
        screen.option(R.id.share);
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.row(BELL).performClick();
        assertTrue(screen.until(player::isPlaying));
        screen.option(R.id.share);
        assertEquals("Listening to Bell", screen.sharedText());
    }

    /**
     * Info asked for the chime, then a rotation while it is fetched and the manager still loads the
     * list: the restored progress dialog shows the info once the list has loaded.
     */
    static void showsTheInfoOfARotationBeforeTheListHasLoaded(ScreenHost screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = screen.activity.getClass().getSimpleName();
        // Selected without running the looper, so the fetch has not answered yet.
        screen.activity.onContextItemSelected(screen.contextItem(CHIME, 6));
        app.getSharedPreferences(ServiceHost.P + name + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        screen.recreateShowing(3);
        app.startService(new Intent(ServiceHost.P + name + ".PlaylistManager.action.LOAD", null, app,
                Class.forName(ServiceHost.P + name + "_PlaylistManager"))
                .putExtra(ServiceHost.P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        assertTrue(screen.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        TextView description = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        assertEquals("A short chime", description.getText().toString());
    }

    /** Context groups 11-13, 18 and 19 on the remote track, with the row state each shows. */
    static void downloadsCancelsDeletesAndPlaysFromTheCache(ScreenHost screen, LocalServer server) {
        AudioService player = screen.services.service(AudioService.class);
        screen.contextMenu(REMOTE, 12);
        assertTrue(screen.until(() -> "Available offline".equals(screen.rowText(REMOTE, R.id.track_row_state))));
        AudioCacheService cache = screen.services.service(AudioCacheService.class);
        assertTrue(new File(cache.getCachedPath("http://localhost:8080/audio/track1.mp3")).exists());
        assertNull(screen.contextItem(REMOTE, 12));

        screen.contextMenu(REMOTE, 19);
        assertTrue(screen.until(() -> screen.rowText(REMOTE, R.id.track_row_state) == null));
        assertFalse(cache.isInCache("http://localhost:8080/audio/track1.mp3"));

        screen.contextMenu(REMOTE, 11);
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Remote track", player.getCurrentItem().title);
        assertFalse("plays the downloaded file", player.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        screen.contextMenu(REMOTE, 18);
        assertTrue(player.getPosition() < 1000);

        cancelsAQueuedDownload(screen, server, REMOTE);
    }

    /** With the row's cached file deleted, a slow download shows Queued then Downloading; Cancel ends it and Download is offered again. */
    static void cancelsAQueuedDownload(ScreenHost screen, LocalServer server, int row) {
        screen.contextMenu(row, 19);
        server.slowAudio = true;
        screen.activity.onContextItemSelected(screen.contextItem(row, 12));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Queued", screen.rowText(row, R.id.track_row_state));
        assertTrue(screen.until(() -> "Downloading".equals(screen.rowText(row, R.id.track_row_state))));
        screen.contextMenu(row, 13);
        assertTrue(screen.until(() -> screen.rowText(row, R.id.track_row_state) == null));
        assertNotNull(screen.contextItem(row, 12));
    }
}
