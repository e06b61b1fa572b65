/*
 * Robolectric tests run the Audio517707 screen, whose list grows from four fixed rows to six with
 * two tracks listed by the local server. setUp waits for all six rows, so every test starts on the
 * expanded list. A BroadcastLog records four playlist-manager broadcasts. One test uses it to
 * check three cases: a first start expands the list and saves it to Audio517707_playlist.json, a
 * refresh expands it again, and a restart loads the saved list without fetching it. Most other
 * tests hand the screen to shared ScreenJobs steps, and trackInfo recreates the screen for every
 * query.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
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
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio517707Test {
    /**
     * Row positions of the four fixed rows. The two server-listed rows follow at 4 and 5.
     */
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    /**
     * Common prefix of the playlist manager's broadcast actions. The four names built from it are
     * the ones the log records.
     */
    private static final String MANAGER = "Audio517707.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field, so it exists before setUp starts the screen, and the first-start broadcasts
     * asserted later are already in it.
     */
    private final BroadcastLog managerLog = new BroadcastLog(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
            MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
    private LocalServer server;
    private ScreenHost screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8080);
        screen = new ScreenHost("Audio517707");
        // Tests start only after the two server-listed rows have joined the four fixed ones.
        assertTrue("the list is expanded", screen.until(() -> screen.rows() == 6));
        player = screen.services.service(AudioService.class);
    }

    @After
    public void tearDown() {
        screen.close();
        server.close();
    }

    @Test
    public void opensWithItsTracksAndTheMusicControls() {
        // Refresh appears among the visible texts, and the server's two tracks follow the fixed
        // rows with the shared description.
        assertEquals(Arrays.asList("Audio 517707", "Refresh", "Bell", "A short bell tone", "Chime", "A short chime",
                "Remote track", "A track on the local server", "Live stream", "A SHOUTcast stream on the local server",
                "track2.mp3", "Tracks listed by the local server", "track3.mp3", "Tracks listed by the local server",
                "No track", "0:00", "0:00"), screen.visibleTexts());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void expandsItsListOnFirstStartRefreshesItAndLoadsItAfterARestart() {
        // On a first start nothing is saved yet. The list is then expanded, and once it is saved
        // the file exists in the app's files directory.
        assertNotNull("no saved list yet", managerLog.last(MANAGER + "PLAYLIST_NOT_LOADED"));
        assertNotNull(managerLog.last(MANAGER + "PLAYLIST_EXPANDED"));
        assertTrue(screen.until(() -> managerLog.last(MANAGER + "PLAYLIST_SAVED") != null));
        assertTrue(new File(app.getFilesDir(), "Audio517707_playlist.json").exists());

        // Clearing the log leaves only the refresh's broadcasts. The 1000 ms list delay keeps the
        // spinner up long enough to be seen.
        managerLog.intents.clear();
        server.listDelayMillis = 1000;
        screen.option(R.id.refresh);
        assertNotNull("the spinner runs while the list is fetched", screen.refreshItem().getActionView());
        assertTrue(screen.until(() -> screen.refreshItem().getActionView() == null));
        assertNotNull(managerLog.last(MANAGER + "PLAYLIST_EXPANDED"));
        assertEquals(6, screen.rows());

        // After a restart the saved list is loaded instead of being expanded again, and the last
        // row, 5, still holds track3.mp3.
        managerLog.intents.clear();
        screen.restart();
        assertTrue(screen.until(() -> managerLog.last(MANAGER + "PLAYLIST_LOADED") != null && screen.rows() == 6));
        assertNull("the saved list is not fetched again", managerLog.last(MANAGER + "PLAYLIST_EXPANDED"));
        assertEquals("track3.mp3", screen.rowText(5, R.id.track_row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsControlIt() {
        screen.row(CHIME).performClick();
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Chime", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        // 2100 ms of looper time moves the seek bar to at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(((SeekBar) screen.activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals(View.VISIBLE, screen.row(CHIME).findViewById(R.id.track_row_mark).getVisibility());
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
        ScreenJobs.sharesATrackAndWhatIsPlaying(screen);
    }

    private String trackInfo(int row) {
        // Robolectric prepares a managed dialog only when it creates it, so each query runs on a new screen.
        screen.recreate();
        // Waits for all six rows again, because the recreated screen has to rebuild its list
        // before a row can be opened.
        assertTrue(screen.until(() -> screen.rows() == 6));
        Dialog dialog = screen.trackInfoDialog(row);
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.description_text)).getText();
        // Canceled so that the next query finds no dialog left open.
        dialog.cancel();
        return text;
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() {
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist|Station online" + nl + "Listeners: 3 (2 unique)"
                + nl + "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s"
                + "|A SHOUTcast stream on the local server", trackInfo(LIVE));
        // A local asset has no station text, so the middle part is empty.
        assertEquals("Bell||A short bell tone", trackInfo(BELL));
    }

    @Test
    public void showsTheInfoOfARotationBeforeTheListHasLoaded() throws Exception {
        ScreenJobs.showsTheInfoOfARotationBeforeTheListHasLoaded(screen);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() {
        // With write settings refused, the result ends the flow before any storage permission is
        // requested.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.activity).receiveResult(screen.askForTheWriteSettingsScreen(BELL, 1), 0, null);
        assertNull("refused write settings end the request", shadowOf(screen.activity).getLastRequestedPermission());

        // The intent is taken before the app op is allowed, so its result arrives as granted and
        // leads to a storage request with code 1. The granted result then sets the ringtone.
        Intent settings = screen.askForTheWriteSettingsScreen(BELL, 1);
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        screen.activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.until(() -> "The ringtone was set".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With storage granted, item 2 on REMOTE sets the notification sound and item 3 on CHIME
        // sets the alarm. Item 2 on LIVE is refused with a toast.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.contextMenu(REMOTE, 2);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null));
        screen.contextMenu(CHIME, 3);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null));
        screen.contextMenu(LIVE, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheCache() {
        ScreenJobs.downloadsCancelsDeletesAndPlaysFromTheCache(screen, server);
    }
}
