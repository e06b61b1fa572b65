/*
 * Robolectric tests check that AudioFocusHelper maps focus changes onto a FocusListener and passes
 * focus requests to the AudioManager. The AudioManager's shadow records each call and can be set
 * to answer failed or delayed. The listener writes every call into a list, so the order and the
 * duck flag can be compared as one string.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final FocusListener listener = new FocusListener() {
        @Override
        public void onFocusLost(boolean canDuck) {
            calls.add("lost " + canDuck);
        }

        @Override
        public void onFocusGained() {
            calls.add("gained");
        }
    };

    @Test
    public void focusChangesReachTheListener() {
        // Every loss kind except ducking reports false, and AUDIOFOCUS_GAIN_TRANSIENT adds
        // nothing, so five changes give four calls.
        AudioFocusHelper helper = new AudioFocusHelper(context, listener);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertEquals("[lost false, lost false, lost true, gained]", calls.toString());

        // Without a listener focus changes are ignored.
        new AudioFocusHelper(context, null).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }

    @Test
    public void requestAndAbandonGoThroughTheAudioManager() {
        AudioFocusHelper helper = new AudioFocusHelper(context, listener);
        // The shadow records the last request and the last abandon, and lets the answer to the
        // next request be set.
        ShadowAudioManager audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // The legacy request is made for the music stream with the given duration hint, and the
        // helper itself serves as the listener.
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        assertSame(helper, audioManager.getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.STREAM_MUSIC, audioManager.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audioManager.getLastAudioFocusRequest().durationHint);
        assertTrue(helper.abandonFocus());
        assertSame(helper, audioManager.getLastAbandonedAudioFocusListener());

        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
    }

    @Test
    public void focusRequestsCountDelayedAsGrantedAndRefuseNull() {
        AudioFocusHelper helper = new AudioFocusHelper(context, listener);
        ShadowAudioManager audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(helper).build();

        assertTrue(helper.requestFocusRequest(request));
        assertTrue(helper.abandonFocusRequest(request));
        assertSame(request, audioManager.getLastAbandonedAudioFocusRequest());
        // A delayed answer counts as granted and only a failed one returns false; a null request
        // gets false from both methods.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        assertTrue(helper.requestFocusRequest(request));
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocusRequest(request));

        assertFalse(helper.requestFocusRequest(null));
        assertFalse(helper.abandonFocusRequest(null));
    }
}
