/*
 * Robolectric tests drive the Audio517720 screen through a ScreenHost, with a LocalServer on port
 * 8080 supplying the track list, remote audio and a station status page. Each test starts only
 * after the playlist manager has broadcast SAVED, so the first-start expansion has finished.
 * Several scenarios are shared with Audio517723Test through ScreenJobs. One BroadcastLog captures
 * the playlist manager's broadcasts, and managerAnswers turns that record into a short word
 * sequence that the tests compare against.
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
public class Audio517720Test {
    /**
     * Row indexes follow the visible list order: Bell 0, Chime 1, Remote track 2, Live stream 3,
     * then the two tracks listed by the server.
     */
    private static final int BELL = 0;
    private static final int CHIME = 1;
    private static final int LIVE = 3;
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Common prefix of the manager's four broadcast actions. The logged actions carry
     * ServiceHost.P in front of it, and managerAnswers cuts both off.
     */
    private static final String PM = "Audio517720.PlaylistManager.broadcast.PLAYLIST_";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before setUp creates the screen, so the log exists before any startup
     * broadcast is sent.
     */
    private final BroadcastLog manager = new BroadcastLog(PM + "LOADED", PM + "NOT_LOADED", PM + "EXPANDED", PM + "SAVED");
    private LocalServer server;
    private ScreenHost screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8080);
        screen = new ScreenHost("Audio517720");
        // The service instance is looked up once, so tests can poll isPlaying and read the player
        // directly.
        player = screen.services.service(AudioService.class);
        // Setup fails unless until reports a SAVED broadcast, so every test starts from a list
        // that has already been saved.
        assertTrue(screen.until(() -> manager.last(PM + "SAVED") != null));
    }

    @After
    public void tearDown() throws Exception {
        screen.close();
        server.close();
    }

    /** The manager's answers so far, e.g. "NOT_LOADED EXPANDED SAVED". */
    private String managerAnswers() {
        StringBuilder answers = new StringBuilder();
        for (Intent intent : manager.intents) {
            // Cuts the shared prefix by its length, so ServiceHost.P + PM + "EXPANDED" becomes
            // "EXPANDED". Each word gets a leading space, and trim drops the first one, so an
            // empty log gives "".
            answers.append(' ').append(intent.getAction().substring((ServiceHost.P + PM).length()));
        }
        return answers.toString().trim();
    }

    @Test
    public void firstStartExpandsTheListFromTheServerAndSavesIt() {
        // On a first start nothing is saved yet, so the order is NOT_LOADED, then EXPANDED, then
        // SAVED, with the saved JSON file checked next.
        assertEquals("NOT_LOADED EXPANDED SAVED", managerAnswers());
        assertTrue(new File(app.getFilesDir(), "Audio517720_playlist.json").exists());
        // The texts come in screen order: the title, the refresh item, each row's title and
        // subtitle, then the player's empty track title and two zero times.
        assertEquals(Arrays.asList("Audio 517720", "Refresh", "Bell", "A short bell tone", "Chime", "A short chime",
                "Remote track", "A track on the local server", "Live stream", "A SHOUTcast stream on the local server",
                "track2.mp3", "Tracks listed by the local server", "track3.mp3", "Tracks listed by the local server",
                "No track", "0:00", "0:00"), screen.visibleTexts());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShown() {
        // Clearing the flag and delaying the list answer by one second keeps the refresh running
        // long enough to see the spinner action view. The flag then proves that a new server
        // request was made.
        server.listRequested = false;
        server.listDelayMillis = 1000;
        screen.option(R.id.refresh);
        assertNotNull(screen.refreshItem().getActionView());
        assertTrue(screen.until(() -> screen.refreshItem().getActionView() == null));
        assertTrue(server.listRequested);
        // A refresh adds another EXPANDED and SAVED after the three startup answers, without a new
        // NOT_LOADED.
        assertTrue(screen.until(() -> managerAnswers().equals("NOT_LOADED EXPANDED SAVED EXPANDED SAVED")));
    }

    @Test
    public void aRestartLoadsTheSavedList() {
        // The server is closed first, so the six rows after the restart can only come from the
        // saved file.
        server.close();
        screen.restart();
        assertTrue(screen.until(() -> manager.last(PM + "LOADED") != null && screen.rows() == 6));
        assertEquals("the server is gone, so the tracks come from the file", "track3.mp3",
                screen.rowText(5, R.id.track_row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsControlIt() {
        screen.row(CHIME).performClick();
        assertTrue(screen.until(player::isPlaying));
        assertEquals("Chime", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // 2.1 s of main-looper time takes the clock past 0:02 but short of 0:03, and the seek bar
        // must have advanced by at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", screen.text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.VISIBLE, screen.row(CHIME).findViewById(R.id.track_row_mark).getVisibility());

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

    /**
     * Joins the dialog's title and station texts with "|", so an empty station part leaves a
     * trailing "|", as in "Bell|".
     */
    private String trackInfo(int row) {
        Dialog dialog = screen.trackInfoDialog(row);
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        dialog.cancel();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every show, which a removed dialog gets back.
        screen.activity.removeDialog(2);
        return text;
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamAndOfAnAsset() {
        String nl = System.getProperty("line.separator");
        // The live row's station data comes from the local server's status page: listeners, peak,
        // maximum and bitrate each sit on their own line after "Station online".
        assertEquals("Live stream" + nl + nl + "Test Song - Test Artist|Station online" + nl + "Listeners: 3 (2 unique)"
                + nl + "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", trackInfo(LIVE));
        assertEquals("Bell|", trackInfo(BELL));
        // A page with no status line makes the station lookup fail. Restoring the status line
        // afterwards checks that the failure still holds on the next open of the dialog.
        server.statusPage = "<html></html>";
        assertEquals("a station without a status line shows no station data", "Live stream|", trackInfo(LIVE));
        server.statusPage = LocalServer.STATUS_LINE;
        assertEquals("a station that failed is not asked again", "Live stream|", trackInfo(LIVE));

        ScreenJobs.showsTheTagsOfTheBell(screen);
    }

    @Test
    public void showsTheInfoOfARotationBeforeTheListHasLoaded() throws Exception {
        ScreenJobs.showsTheInfoOfARotationBeforeTheListHasLoaded(screen);
    }

    @Test
    public void setsSoundsAfterThePermissionSteps() {
        // With write settings refused, the result from the settings screen must end the request
        // before any storage permission is asked.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.activity).receiveResult(screen.askForTheWriteSettingsScreen(BELL, 1), 0, null);
        assertNull("refused write settings end the request", shadowOf(screen.activity).getLastRequestedPermission());

        // The settings intent is taken while access is still refused, and the app op is allowed
        // only afterwards, so the check happens when the result comes back.
        Intent settings = screen.askForTheWriteSettingsScreen(BELL, 1);
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        // A denied storage permission must leave the ringtone unset, even after the screen runs
        // for a while.
        screen.activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        screen.run(100);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Once the permission is granted, the context menu sets sounds directly. Each item is
        // checked through the RingtoneManager type that gains a URI.
        shadowOf(app).grantPermissions(STORAGE);
        screen.contextMenu(BELL, 1);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
        screen.contextMenu(CHIME, 3);
        assertTrue(screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null));
        // The live stream is refused with a toast, and the notification sound stays unset.
        screen.contextMenu(LIVE, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheCache() {
        ScreenJobs.downloadsCancelsDeletesAndPlaysFromTheCache(screen, server);
    }
}
