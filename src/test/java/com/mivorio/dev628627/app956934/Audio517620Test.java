/*
 * Robolectric tests drive the Audio517620 screen through a ScreenHost, with a LocalServer on port
 * 8080 behind it. They cover the track list, playback controls, the track-info dialog, setting
 * system sounds and offline downloads. setUp builds a fresh server and screen for every test, and
 * tearDown closes both, so nothing that a test does on the screen carries into the next test.
 * About half of the tests hand the screen to shared ScreenJobs steps. The rest assert directly on
 * views, toasts, dialogs and RingtoneManager defaults.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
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
public class Audio517620Test {
    /**
     * Row positions in the list, used by screen.row, screen.contextMenu and trackInfo. Their order
     * matches the titles asserted in opensWithItsTracksAndTheMusicControls.
     */
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ScreenHost screen;
    /**
     * Taken from the screen's service registry in setUp, so the tests can read playback state
     * directly instead of through views.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8080);
        screen = new ScreenHost("Audio517620");
        player = screen.services.service(AudioService.class);
    }

    @After
    public void tearDown() {
        screen.close();
        server.close();
    }

    @Test
    public void opensWithItsTracksAndTheMusicControls() {
        // Visible texts in screen order: the title, then each row's title and description, then
        // the player bar's empty track title with its current and total times.
        assertEquals(Arrays.asList("Audio 517620", "Bell", "A short bell tone", "Chime", "A short chime", "Remote track",
                "A track on the local server", "Live stream", "A SHOUTcast stream on the local server", "No track",
                "0:00", "0:00"), screen.visibleTexts());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsControlIt() {
        screen.row(CHIME).performClick();
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Chime", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.TRACK_MILLIS, seekBar.getMax());
        // Advances the main looper clock by 2100 ms so the periodic updates run. By then the seek
        // bar has reached at least 2000 and the current time reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", screen.text(R.id.time_current));
        // Only the playing row shows its mark. The other rows keep it gone.
        assertEquals(View.VISIBLE, screen.row(CHIME).findViewById(R.id.track_row_mark).getVisibility());
        assertEquals(View.GONE, screen.row(BELL).findViewById(R.id.track_row_mark).getVisibility());

        ScreenJobs.buttonsControlThePlayingChime(screen);
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() {
        ScreenJobs.shuffleAndRepeatModesAreKeptAcrossARestart(screen);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        ScreenJobs.sharesATrackAndWhatIsPlaying(screen);
    }

    /**
     * Joins the dialog's title and station texts with "|". The dialog is left showing, so each
     * caller cancels it through ShadowDialog.
     */
    private String trackInfo(int row) {
        Dialog dialog = screen.trackInfoDialog(row);
        return ((android.widget.TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((android.widget.TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    @Test
    public void showsTrackInfoAndKeepsItAcrossARotation() {
        String nl = System.getProperty("line.separator");
        // The live stream's title holds its name, a blank line and the current song. The station
        // text lists the status figures from the local server, one per line.
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist|Station online" + nl + "Listeners: 3 (2 unique)"
                + nl + "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", trackInfo(LIVE));
        // The dialog is still open when the activity is recreated, and the recreated screen shows
        // it again with the same title text.
        screen.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist",
                ((android.widget.TextView) restored.findViewById(R.id.title_text)).getText().toString());
        // Canceled so that the next trackInfo call opens a new dialog instead of finding this one.
        restored.cancel();

        // A local asset has no station section text, so nothing follows the "|".
        assertEquals("Bell|", trackInfo(BELL));
        ShadowDialog.getLatestDialog().cancel();
        // Without a status page on the server, a freshly recreated screen shows the live row with
        // an empty station section.
        server.statusPage = null;
        screen.recreate();
        assertEquals("an unreachable station shows no station data", "Live stream|", trackInfo(LIVE));

        ShadowDialog.getLatestDialog().cancel();
        screen.restart(); // Robolectric's showDialog prepares a managed dialog only when it creates it
        ScreenJobs.showsTheTagsOfTheBell(screen);
    }

    @Test
    public void showsTheInfoOfARotationBeforeTheListHasLoaded() throws Exception {
        ScreenJobs.showsTheInfoOfARotationBeforeTheListHasLoaded(screen);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() {
        // With write settings refused, the result from the settings screen ends the flow before
        // any storage permission is requested.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.activity).receiveResult(screen.askForTheWriteSettingsScreen(BELL, 1), 0, null);
        assertNull("refused write settings end the request", shadowOf(screen.activity).getLastRequestedPermission());

        // The intent is taken before the app op is allowed, so its result arrives as if write
        // settings had been granted there. The storage request that follows carries request code
        // 1, the value passed in.
        Intent settings = screen.askForTheWriteSettingsScreen(BELL, 1);
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        // A denied storage result leaves the ringtone unset, even after the screen runs on for
        // 100.
        screen.activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.run(100);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Once storage is granted, the context items act at once: 1 on BELL sets the ringtone and
        // 3 on CHIME sets the alarm. 2 on LIVE is refused with a toast and leaves the notification
        // sound unset.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.contextMenu(BELL, 1);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
        screen.contextMenu(CHIME, 3);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null));
        screen.contextMenu(LIVE, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheCache() {
        ScreenJobs.downloadsCancelsDeletesAndPlaysFromTheCache(screen, server);
    }

    @Test
    public void aDownloadedTrackShowsAvailableOfflineAfterTheAppStartsAgain() {
        // Context item 12 on the remote row ends with its state reading "Available offline".
        screen.contextMenu(REMOTE, 12);
        assertTrue(screen.until(() -> "Available offline".equals(screen.rowText(REMOTE, R.id.track_row_state))));
        screen.close();
        // The app's process ends: its cache saves finish and nothing of it stays in memory.
        screen.run(500);
        screen.services.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost("Audio517620");
        // The state shows again on a brand-new screen, so the download was kept outside the closed
        // screen and its services.
        assertTrue(screen.until(() -> "Available offline".equals(screen.rowText(REMOTE, R.id.track_row_state))));
        // The cache registry outlives a test: the download is deleted so later tests start without it.
        screen.contextMenu(REMOTE, 19);
        screen.until(() -> screen.rowText(REMOTE, R.id.track_row_state) == null);
    }
}
