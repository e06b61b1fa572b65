/*
 * Plays soundboard clips as a started and bound service built on AudioService, driven by intents
 * whose action strings select a playback call. onStartCommand maps each action to a base-class
 * method, and play restarts a clip from zero when one is already playing. Focus is taken as
 * transient with ducking through focusHelper, and focusState records whether it is held so
 * requests and releases are not repeated. A receiver registered in onCreate and removed in
 * onDestroy pauses playback when audio is about to become noisy, such as when headphones are
 * unplugged.
 */
package com.mivorio.dev628627.app956934;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by createFocusRequest and then reused, so the request later abandoned is the
     * same object that was requested, which abandonAudioFocusRequest needs.
     */
    protected AudioFocusRequest focusRequest = null;


    @Override
    final void play(Intent intent) {
        // Restart from the beginning when play is requested while already playing
        if(playbackState == PlaybackState.Playing && playbackControls != null && playbackControls.isActionSupported(PlaybackControls.Action.SEEK_TO)) {
            // Runs only when controls exist and support SEEK_TO; otherwise the call passes to the
            // base play unchanged.
            playbackControls.seekTo(0);
        }
        super.play(intent);
    }

    /**
     * The soundboard does no extra work in these base-class hooks for start, pause, stop,
     * completion, progress or source change.
     */
    @Override
    protected final void onAudioStart() {

    }

    @Override
    protected final void onAudioPause() {

    }

    @Override
    protected final void onAudioStop() {

    }



    @Override
    protected final void onAudioComplete() {

    }

    @Override
    protected final void onTrackProgress(String source, long currentPosition) {

    }

    @Override
    final int getStartMode() {
        return START_STICKY;
    }

    @Override
    final int getStopMode() {
        // STOP_FOREGROUND_DETACH, when passed to stopForeground, leaves the notification showing
        // but no longer tied to the service.
        return STOP_FOREGROUND_DETACH;
    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    /**
     * Get the play action
     * @return String for the play action
     */
    @Override
    public final String getPlayAction(){
        return "com.mivorio.dev628627.app956934.soundboard.action.PLAY";
    }

    /**
     * Get the pause action
     * @return String for the pause action
     */
    @Override
    public final String getPauseAction(){
        return "com.mivorio.dev628627.app956934.soundboard.action.PAUSE";
    }

    /**
     * Get the stop action
     * @return String for the stop action
     */
    @Override
    public final String getStopAction(){
        return "com.mivorio.dev628627.app956934.soundboard.action.STOP";
    }

    /**
     * Get the skip action
     * @return String for the skip action
     */
    @Override
    public final String getSkipAction(){
        return "com.mivorio.dev628627.app956934.soundboard.action.SKIP";
    }

    /**
     * Get the rewind action
     * @return String for the rewind action
     */
    @Override
    public final String getRewindAction(){
        return "com.mivorio.dev628627.app956934.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest createFocusRequest() {
        if(focusRequest == null) {
            // Transient focus with ducking allowed; setWillPauseWhenDucked(true) keeps the system
            // from lowering the volume itself, so a duck arrives as
            // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and reaches the listener as onFocusLost(true).
            // Delayed gain is accepted as well.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void acquireFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No request is made while focusState is GRANTED. On API 26 and above a delayed grant
            // also sets GRANTED, because requestFocusRequest returns true for
            // AUDIOFOCUS_REQUEST_DELAYED.
            if(focusState != FocusState.GRANTED && focusHelper != null && focusHelper.requestFocusRequest(createFocusRequest()))
                focusState = FocusState.GRANTED;
        } else if(focusState != FocusState.GRANTED && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = FocusState.GRANTED;
    }

    @Override
    final void releaseFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState goes back to NONE only when abandoning succeeds; on failure it stays
            // GRANTED, so a later releaseFocus tries again and acquireFocus makes no new request.
            if(focusState == FocusState.GRANTED && focusHelper != null && focusHelper.abandonFocusRequest(createFocusRequest()))
                focusState = FocusState.NONE;
        } else if(focusState == FocusState.GRANTED && focusHelper != null && focusHelper.abandonFocus())
            focusState = FocusState.NONE;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The pause goes straight through this service's own onStartCommand rather than
            // through startService, so it runs synchronously on the receiver's thread.
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev628627.app956934.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register receiver
        try {
            // Registered on the application context, the same context used to unregister in
            // onDestroy; a failure here is swallowed so it never stops onCreate.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister receiver
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // catching it keeps onDestroy from failing after a failed registration.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called by MediaPlayer once the source is ready: marks the state Playing, sets the text
        // to the title followed by the playing label in parentheses, then pushes it with
        // updateNotification.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unmatched action does nothing. Each action constant sits on the left
        // of equals, so a null action string never throws.
        if(intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev628627.app956934.soundboard.action.URL".equals(action)) {
                onUrl(intent);
            } else if("com.mivorio.dev628627.app956934.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("com.mivorio.dev628627.app956934.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system does not recreate the service after killing it unless intents are pending.
        return START_NOT_STICKY;
    }

}
