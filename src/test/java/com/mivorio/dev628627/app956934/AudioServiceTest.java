/*
 * Drives AudioService under Robolectric through its start intents and checks what it reports, both
 * through the local broadcasts a BroadcastLog records and through its own getters. setUp binds to
 * the service to reach the running instance and hands it a three-track playlist of two assets and
 * one remote URL. It also makes every shadow media player report a 1000 ms track, so a test can
 * reach a track's end by advancing the main looper clock. Each test sends actions through send,
 * which starts the service with a track index and then lets the host run briefly so the broadcasts
 * have arrived before the assertions read them.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, broadcast and extra name in these tests is built on this package prefix.
     */
    private static final String P = ServiceHost.P;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The host is told which action binds AudioService, and setUp binds with that same action.
     */
    private final ServiceHost host = new ServiceHost().bindable(AudioService.class, P + "audio.action.START");
    /**
     * The log registers as it is built, before setUp runs, so it records from the first action on;
     * the names are given without the prefix.
     */
    private final BroadcastLog log = new BroadcastLog("broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED",
            "broadcast.POSITION_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR");
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay,
        // which is why getDuration returns 1000 and idling 1100 ms passes a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a LocalServiceBinder whose serviceRef yields the
                // running instance; any other binder fails this cast.
                service = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback does not fire inside bindService, so setUp waits, with a limit
        // of 1000, until it has set service; if it never does, the next line fails on null.
        host.runUntil(() -> service != null, 1000);
        // Rows 0 and 1 are assets titled Bell and Chime and row 2 is the remote track; the id
        // given first is the component class the notification opens, as the first test asserts.
        playlist = new Playlist.PlaylistExpander("com.mivorio.dev628627.app956934.Audio517620", "Tones").expand(
                new String[] {"audio/bell.wav", "audio/chime.wav", "http://localhost/audio/track1.mp3"},
                new String[] {"Bell", "Chime", "Remote track"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "remote"}).build();
        // The playlist is handed over before any send, so every track index in the tests refers to
        // these three rows.
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Every action carries a track index, even those that do not use it.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex));
        host.runFor(20);
    }

    /**
     * Advancing the main looper's clock fires the completion or error events the shadow player has
     * scheduled at that offset.
     */
    private void idleFor(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void playsATrackOfTheHandedPlaylist() {
        // Index 1 is Chime, so the state, title and notification below all name it.
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), log.extras("broadcast.STATE_CHANGED", "STATE"));
        assertEquals("0", log.last("broadcast.STATE_CHANGED").getExtras().get(P + "extra.PLAYER_TYPE").toString());
        assertNotNull(log.last("broadcast.TRACK_CHANGED"));
        assertEquals("Chime", log.last("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());

        // The foreground notification carries the current title, and its content intent opens the
        // playlist id's class with fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", shadowOf(notification).getContentTitle().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.id, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesSeeksSkipsRewindsAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), log.extras("broadcast.STATE_CHANGED", "STATE"));

        // seekTo is called directly, and idleFor(0) runs the pending main looper work that
        // delivers POSITION_CHANGED; the position is only checked as a range because playback goes
        // on after the seek.
        service.seekTo(500);
        idleFor(0);
        assertEquals("500", log.extras("broadcast.POSITION_CHANGED", "SEEK_POSITION").get(0));
        assertTrue(service.getPosition() >= 500 && service.getPosition() < 1000);

        // Skip moves from Bell to Chime and rewind moves back to Bell, and playback continues
        // across both.
        send(service.getSkipAction(), 0);
        assertEquals("Chime", service.getCurrentItem().title);
        send(service.getRewindAction(), 0);
        assertEquals("Bell", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Stop clears the now-playing text, reports position -1 and leaves the foreground.
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // Row 2 is the last one, and idling 1100 ms passes its 1000 ms end, so with the repeat
        // mode the playlist starts with, playback stops.
        send(service.getPlayAction(), 2);
        idleFor(1100);
        assertTrue("OFF stops after the last track", service.isStopped());

        // The mode is changed on the same Playlist object the service holds, so the next
        // completion follows it without another setPlaylist.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        idleFor(1100);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        idleFor(1100);
        assertEquals("ALL_TRACKS wraps to the first track", "Bell", service.getCurrentItem().title);
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() {
        // The error is scheduled 100 ms into playback with what code 1 and is registered only for
        // the remote URL, so the other sources still come from the provider set in setUp; idling
        // 200 ms passes that offset.
        MediaInfo failing = new MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/audio/track1.mp3"), failing);
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        idleFor(200);

        // The expected message joins the track title and the error's what code: "Remote track
        // (1)".
        assertEquals("Remote track (1)", log.last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void focusChangesPauseOrDuckAndRestore() {
        send(service.getPlayAction(), 0);
        // The test calls the focus listener directly: a duckable loss lowers the volume to 0.2 and
        // keeps playing, a gain restores 1.0, and a full loss pauses.
        service.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(service.player).getLeftVolume(), 0.001f);
        assertTrue(service.isPlaying());
        service.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.001f);
        service.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
    }
}
