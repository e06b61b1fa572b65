/*
 * Tests the soundboard playback service by sending it action intents through a ServiceHost. A
 * BroadcastLog records its state and position broadcasts. Before each test, the MediaPlayer shadow
 * gives every source a length of one second, and the service gets a two-track asset playlist, Bell
 * then Chime. Each test then checks the player state, its foreground notification, its audio focus
 * handling and its broadcasts.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String SOUNDBOARD = ServiceHost.P + "soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final BroadcastLog log = new BroadcastLog("broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED");
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every source reports 1000 ms, so preparing a track succeeds without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        service = host.service(SoundboardService.class);
        service.setPlaylist(new Playlist.PlaylistExpander("soundboard", "Sounds").expand(
                new String[] {"audio/bell.wav", "audio/chime.wav"}, new String[] {"Bell", "Chime"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build());
    }

    /**
     * Each action carries track index 0, the bell, and the host then runs 20 ms so the intent is
     * delivered and handled.
     */
    private void send(String action) {
        app.startService(new Intent(SOUNDBOARD + action, null, app, SoundboardService.class)
                .putExtra(ServiceHost.P + "extra.TRACK_INDEX", 0));
        host.runFor(20);
    }

    @Test
    public void playRestartsAPlayingSoundAndTheOtherActionsWork() {
        ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        send("PLAY");
        assertTrue(service.isPlaying());
        assertEquals("Bell (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
        // The focus request handed to the audio manager is the very object the service keeps, so
        // the same object can be abandoned later.
        assertSame(service.focusRequest, audioManager.getLastAudioFocusRequest().audioFocusRequest);

        send("PLAY");
        // A second PLAY of the playing bell restarts it, so exactly one position broadcast is
        // sent, with seek position "0".
        assertEquals(Arrays.asList("0"), log.extras("broadcast.POSITION_CHANGED", "SEEK_POSITION"));
        assertTrue(service.isPlaying());

        send("PAUSE");
        assertTrue(service.isPaused());
        send("PLAY");
        assertTrue(service.isPlaying());
        send("SKIP");
        // SKIP moves from Bell to Chime, and REWIND goes back again, following the playlist order.
        assertEquals("Chime", service.getCurrentItem().title);
        send("REWIND");
        assertEquals("Bell", service.getCurrentItem().title);

        send("STOP");
        assertTrue(service.isStopped());
        // STOP abandons the same request it made and resets the focus state to NONE.
        assertSame(service.focusRequest, audioManager.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NONE, service.focusState);
    }

    @Test
    public void unpluggingHeadphonesPauses() {
        send("PLAY");
        // The noisy broadcast, sent when headphones are unplugged, pauses a playing service.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.runFor(20);
        assertTrue(service.isPaused());

        send("STOP");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.runFor(20);
        // After STOP, the last state broadcast must still be "Stopped", so the noisy broadcast
        // must not move a stopped player into another state.
        assertEquals("a stopped player stays stopped", "Stopped", log.extras("broadcast.STATE_CHANGED", "STATE")
                .get(log.extras("broadcast.STATE_CHANGED", "STATE").size() - 1));
    }
}
