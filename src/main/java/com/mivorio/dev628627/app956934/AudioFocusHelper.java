package com.mivorio.dev628627.app956934;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Helper for making media playback easier, handles audio focus
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener listener;

    /**
     * The listener may be null; focus changes are then ignored.
     */
    public AudioFocusHelper(Context context, FocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Abandon the current audio focus
     *
     * @return true if successful
     */
    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Request audio focus for the music stream
     *
     * @param durationHint The focus duration hint
     * @return True if audio focus was granted, otherwise false
     */
    public final boolean requestFocus(int durationHint) {
        // The stream is always STREAM_MUSIC.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    /**
     * Request audio focus
     *
     * @param focusRequest The AudioFocusRequest, only api 26 or above
     * @return True if audio focus was granted or delayed, otherwise false
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final boolean requestFocusRequest(AudioFocusRequest focusRequest) {
        if(focusRequest != null) {
            final int result = audioManager.requestAudioFocus(focusRequest);
            // DELAYED counts as success. Focus then arrives later as AUDIOFOCUS_GAIN through
            // onAudioFocusChange.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return false;
    }

    /**
     * Abandon audio focus
     *
     * @param focusRequest The AudioFocusRequest, only api 26 or above
     * @return True if successful
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final boolean abandonFocusRequest(AudioFocusRequest focusRequest) {
        // A null request returns false without calling the AudioManager.
        return focusRequest != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (listener == null)
            return;

        // Permanent and transient losses both report canDuck as false. Only a can-duck loss
        // reports true. Focus changes not listed here are not passed on.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
        }
    }
}
