/*
 * Robolectric tests run the Audio517630 screen through a ScreenHost, with a LocalServer on port
 * 8080. Most checks are written out here instead of in shared steps. They cover pause, play, next,
 * prev and stop, and the repeat indicator cycling through taps. They also cover sharing the live
 * stream's address and the track-info dialog's title, station and description texts. A status page
 * without a status line is tested as well. The sound test runs the permission steps from CHIME
 * with request code 2, and the download test starts the remote track through playback before it
 * deletes the download and cancels a queued one. setUp and tearDown build and close a fresh server
 * and screen around each test.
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
import android.view.Menu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio517630Test {
    /**
     * Row positions in the list, in the order asserted by opensWithItsTracksAndTheMusicControls.
     */
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    /**
     * The remote row's address, used to look the track up in the cache service.
     */
    private static final String REMOTE_URI = "http://localhost:8080/audio/track1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ScreenHost screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8080);
        screen = new ScreenHost("Audio517630");
        player = screen.services.service(AudioService.class);
    }

    @After
    public void tearDown() {
        screen.close();
        server.close();
    }

    @Test
    public void opensWithItsTracksAndTheMusicControls() {
        assertEquals(Arrays.asList("Audio 517630", "Bell", "A short bell tone", "Chime", "A short chime", "Remote track",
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
        screen.row(BELL).performClick();
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Bell", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        // The seek bar's range equals the track length that ScreenHost reports, so its progress is
        // in the same units as that length.
        assertEquals(ScreenHost.TRACK_MILLIS, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        // 3100 ms of looper time is past three whole seconds, so the current time reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", screen.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.row(BELL).findViewById(R.id.track_row_mark).getVisibility());
        assertEquals(View.GONE, screen.row(CHIME).findViewById(R.id.track_row_mark).getVisibility());

        // Pausing shows the play button again and hides the pause button. Tapping play then
        // resumes playback.
        screen.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
        screen.click(R.id.play);
        assertTrue(player.isPlaying());
        // next moves from Bell to the following row, Chime, and prev moves back. Both are awaited
        // because the title changes only once the new track is loaded.
        screen.click(R.id.next);
        assertTrue(screen.until(() -> "Chime".equals(screen.text(R.id.track_title))));
        screen.click(R.id.prev);
        assertTrue(screen.until(() -> "Bell".equals(screen.text(R.id.track_title))));

        // The stop option leaves the player stopped and the bar back at "No track".
        screen.option(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() {
        // Repeat taps cycle the mode. The first tap gives one-track repeat with its icon, and the
        // second gives all-track repeat with the plain icon, each announced by a toast.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.icon(R.id.indicator_repeat));
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.icon(R.id.indicator_repeat));

        // After a restart, the options menu checks match the modes chosen by the taps.
        screen.restart();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Modes changed through the menu are kept too, and the icon follows the single-track
        // choice both before and after the restart.
        screen.option(R.id.shuffle_mode_off);
        screen.option(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.icon(R.id.indicator_repeat));
        screen.restart();
        menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.icon(R.id.indicator_repeat));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Context item 4 on the live row shares its title and stream address. With nothing
        // playing, the Share option shares the app name, and once CHIME plays it shares that
        // title.
        screen.contextMenu(LIVE, 4);
        assertEquals("Listening to Live stream http://localhost:8080/live", screen.sharedText());
        screen.option(R.id.share);
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.row(CHIME).performClick();
        assertTrue(screen.until(player::isPlaying));
        screen.option(R.id.share);
        assertEquals("Listening to Chime", screen.sharedText());
    }

    /**
     * Reads a section's text whether or not the section is visible.
     */
    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the row's track info; returns its title, station and description texts. */
    private String trackInfo(int row) {
        Dialog dialog = screen.trackInfoDialog(row);
        // Joins the three texts with "|", so an empty station section shows as "||", as in the
        // CHIME case. The dialog stays open for the caller to cancel.
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text) + "|" + text(dialog, R.id.description_text);
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() {
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist|Station online" + nl + "Listeners: 3 (2 unique)"
                + nl + "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s"
                + "|A SHOUTcast stream on the local server", trackInfo(LIVE));
        // The recreated screen shows the still-open dialog again, with the same title text.
        screen.recreate();
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();

        // A local asset has no station text but keeps its description.
        assertEquals("Chime||A short chime", trackInfo(CHIME));
        ShadowDialog.getLatestDialog().cancel();
        server.statusPage = "<html><body>no status</body></html>";
        // Robolectric prepares a managed dialog only when it creates it, so a fresh screen shows the next one.
        screen.recreate();
        // Without a status line there is no station data, but the description still shows.
        assertEquals("a station without a status line shows no station data", "Live stream||A SHOUTcast stream on the local server",
                trackInfo(LIVE));
    }

    @Test
    public void showsTheInfoOfARotationBeforeTheListHasLoaded() throws Exception {
        ScreenJobs.showsTheInfoOfARotationBeforeTheListHasLoaded(screen);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() {
        // With write settings refused, the result for CHIME ends the flow before any storage
        // permission is requested.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.activity).receiveResult(screen.askForTheWriteSettingsScreen(CHIME, 2), 0, null);
        assertNull("refused write settings end the request", shadowOf(screen.activity).getLastRequestedPermission());

        // The intent is taken before the app op is allowed, so its result arrives as granted. The
        // storage request that follows carries code 2, the value passed in.
        Intent settings = screen.askForTheWriteSettingsScreen(CHIME, 2);
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        screen.activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The notification sound is set on the granted result alone, before the app is granted the
        // storage permission below.
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null));

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // With storage granted, item 1 on BELL sets the ringtone and item 3 on REMOTE sets the
        // alarm. Item 1 on LIVE is refused with a toast.
        screen.contextMenu(BELL, 1);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
        screen.contextMenu(REMOTE, 3);
        assertTrue(screen.until(() -> "The alarm sound was set".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        screen.contextMenu(LIVE, 1);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheCache() {
        AudioCacheService cache = screen.services.service(AudioCacheService.class);
        // After item 11 the remote track plays without streaming. Its file exists at the cached
        // path, the row reads "Available offline", and item 11 is no longer offered.
        screen.contextMenu(REMOTE, 11);
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Remote track", player.getCurrentItem().title);
        assertFalse("plays the downloaded file", player.isStreaming());
        assertTrue(new File(cache.getCachedPath(REMOTE_URI)).exists());
        assertTrue(screen.until(() -> "Available offline".equals(screen.rowText(REMOTE, R.id.track_row_state))));
        assertNull(screen.contextItem(REMOTE, 11));
        // After 4000 ms of playback, item 18 brings the position back under one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        screen.contextMenu(REMOTE, 18);
        assertTrue(player.getPosition() < 1000);

        // After item 19 the row state clears and the cache no longer holds the URI.
        screen.contextMenu(REMOTE, 19);
        assertTrue(screen.until(() -> screen.rowText(REMOTE, R.id.track_row_state) == null));
        assertFalse(cache.isInCache(REMOTE_URI));

        // With slowAudio set, the row can be seen at "Queued" and then at "Downloading" before
        // item 13 clears it.
        server.slowAudio = true;
        // The item is selected straight on the activity and only 100 ms is idled, so the row is
        // read while still "Queued".
        screen.activity.onContextItemSelected(screen.contextItem(REMOTE, 12));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Queued", screen.rowText(REMOTE, R.id.track_row_state));
        assertTrue(screen.until(() -> "Downloading".equals(screen.rowText(REMOTE, R.id.track_row_state))));
        screen.contextMenu(REMOTE, 13);
        assertTrue(screen.until(() -> screen.rowText(REMOTE, R.id.track_row_state) == null));
        // Once the download is canceled, item 12 is offered again.
        assertNotNull(screen.contextItem(REMOTE, 12));
    }
}
