/*
 * Runs one MediaPlayer for the current playlist item and publishes every change as a local
 * broadcast with CATEGORY_DEFAULT. Commands arrive as start intents or as direct calls from bound
 * screens. play() picks the playlist and row; prepare() chooses an asset descriptor, a downloaded
 * cache file or the network address and prepares asynchronously; onPrepared restores stored
 * progress and lets setPlaybackState start the player. Positions of cacheable items are kept in
 * the shared audio_cache.dat map on pause, stop and completion. Completion advances the playlist
 * or stops, and an error broadcasts a message and stops.
 */
package com.mivorio.dev628627.app956934;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer. Started with the PLAY, PAUSE, STOP, SKIP
 * and REWIND actions and bound by the screens; reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener, PlaybackControls {
    /**
     * Each state is mirrored into playlist.playbackState, which the row adapter reads for its
     * marks and menus.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    enum FocusState {NONE, GRANTED}

    /**
     * Prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.mivorio.dev628627.app956934.";
    /** The cache file whose downloads are played from disk. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The playlist a manager loaded last; a PLAY waiting for its id takes it. */
    private static volatile Playlist loadedPlaylist;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControls playbackControls;
    AudioFocusHelper focusHelper;
    FocusState focusState = FocusState.NONE;
    /** Index play() uses when the intent has no TRACK_INDEX. */
    public int startIndex;

    MediaPlayer player;
    private Playlist playlist;
    /** The item the player holds. */
    private AudioItem currentItem;
    /**
     * True when a non-asset item plays from its address rather than from a cached file; assets set
     * it false.
     */
    private boolean streaming;
    private boolean autoPlay;
    private String nowPlayingText = "";
    private String notificationText = "";
    private Intent waitingPlay;
    private BroadcastReceiver playlistLoadedReceiver;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** An expanded copy of the playlist follows, so the loaded one is forgotten. */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Only a playlist matching by isSameAs is dropped; a different loaded playlist is kept.
        if (loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
        playbackControls = this;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
        }
        // stop() runs before release(), because it still uses the player (isPlaying,
        // getCurrentPosition, reset) and saves progress.
        stop();
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but return the start mode.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // IGNORE_PAUSE_IF_STOPPED defaults to false, so a plain PAUSE still leaves foreground
            // mode while stopped.
            pause(intent.getBooleanExtra(P + "extra.IGNORE_PAUSE_IF_STOPPED", false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return getStartMode();
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getSkipAction() {
        return P + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return P + "audio.action.REWIND";
    }

    /**
     * Plays row TRACK_INDEX. A PLAY for another playlist (PLAYLIST_ID) takes the playlist its
     * manager loaded last, or sends PLAYLIST_LOAD_INTENT and waits for it. The row already held
     * resumes when paused and keeps playing when playing.
     */
    void play(Intent intent) {
        // Without TRACK_INDEX the row is startIndex; an index the playlist rejects becomes 0.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", startIndex);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // No id, or the id of the held playlist, keeps the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id)) {
                waitForPlaylist(intent);
                return;
            }
            playlist = loaded;
        }
        // Nothing plays without a playlist or with an empty one.
        if (playlist == null || playlist.size() == 0) return;
        if (!playlist.isValidIndex(index)) index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // With the same uri and a prepared player, a paused track resumes and a playing one goes
        // on from its position instead of reloading.
        if (item.isSameAs(currentItem) && isPrepared()) {
            if (playbackState == PlaybackState.Paused) setPlaybackState(PlaybackState.Playing);
            return;
        }
        prepare(item);
    }

    private void waitForPlaylist(final Intent intent) {
        final String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        waitingPlay = intent;
        setNowPlayingText(intent.getStringExtra(P + "extra.TITLE"));
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Only one wait is kept: the earlier receiver is removed and waitingPlay now points at
        // this intent.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist playlist = loadedPlaylist;
                // The identity check drops broadcasts meant for an intent that a newer wait
                // replaced, and the static loadedPlaylist must carry the awaited id.
                if (playlist != null && playlistId.equals(playlist.id) && waitingPlay == intent) {
                    broadcastManager.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    waitingPlay = null;
                    // play() now finds the matching loadedPlaylist and adopts it instead of
                    // waiting again.
                    play(intent);
                }
            }
        };
        // The broadcast name is the manager's prefix followed by broadcast.PLAYLIST_LOADED.
        IntentFilter filter = new IntentFilter(intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        // Without a PLAYLIST_LOAD_INTENT the service only waits for the broadcast.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /** The downloaded file of a cacheable item, or null. */
    private File cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Only REMOTE items kept offline whose file still exists are played locally; a null result
        // sends prepare() to the network address.
        if (item.isCacheable() && cache != null && cache.isInCache(item.uri)) {
            File file = new File(cache.getPath(item.uri));
            if (file.exists()) return file;
        }
        return null;
    }

    private void prepare(AudioItem item) {
        // reset() returns the player to idle, so a new data source can be set whatever it held
        // before.
        player.reset();
        currentItem = item;
        String source = item.uri;
        try {
            if (item.isAsset()) {
                // Assets in a folder open as folder/uri, e.g. folder "tracks" and uri "a.mp3" give
                // "tracks/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    source = playlist.folder + "/" + source;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has returned.
                descriptor.close();
                streaming = false;
            } else {
                File cached = cachedFile(item);
                streaming = cached == null;
                if (cached != null) source = cached.getPath();
                player.setDataSource(source);
            }
        } catch (IOException e) {
            // A source that cannot be opened goes through onError, which broadcasts ERROR and
            // stops.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Preparing state, TRACK_CHANGED and the title go out before prepareAsync; playback starts
        // later in onPrepared.
        onSourceChanged(source);
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(getTitle());
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stored position above 0 is sought before playback starts, so a cacheable track resumes
        // where it was paused or stopped.
        int progress = storedProgress();
        if (progress > 0) seekTo(progress);
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle());
        // updateNotification calls startForeground, so foreground mode begins only once a track is
        // prepared.
        updateNotification();
    }

    /**
     * Playing starts the prepared player, so a subclass's onPrepared only has to set the state.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.playbackState = state;
        // Playing takes focus, and player.start() runs only when the player is not already
        // playing.
        if (state == PlaybackState.Playing) {
            acquireFocus();
            if (!player.isPlaying()) player.start();
            onAudioStart();
        } else if (state == PlaybackState.Paused) {
            onAudioPause();
        } else if (state == PlaybackState.Stopped) {
            onAudioStop();
        }
        // Every state change, even a repeated one, is broadcast with the state name and the STREAM
        // player type ordinal.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    void pause(boolean ignoreIfStopped) {
        // With ignoreIfStopped, a stopped service returns before foreground mode is touched.
        if (ignoreIfStopped && playbackState == PlaybackState.Stopped) return;
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // The position is stored after pausing, so a later prepare of the same item seeks back
            // to it.
            storeProgress(player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
        }
        // Foreground mode is dropped even when nothing was playing, e.g. while Preparing;
        // getStopMode can be overridden to choose another mode.
        stopForegroundMode(getStopMode());
    }

    void stop() {
        // Progress is saved only from a playing or paused player, so a Preparing or stopped one
        // keeps its stored value.
        if (player.isPlaying() || playbackState == PlaybackState.Paused) {
            storeProgress(player.getCurrentPosition());
        }
        player.reset();
        // With currentItem cleared, the next play of the same row prepares again instead of
        // resuming.
        currentItem = null;
        releaseFocus();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopForegroundMode(STOP_FOREGROUND_REMOVE);
    }

    void skip() {
        // A false result from advance leaves playback unchanged.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.getCurrentItem());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onAudioComplete();
        // 0 is stored after completion, so the finished track starts from the beginning next time.
        storeProgress(0);
        // When advance with COMPLETED returns false, the service stops and the notification is
        // removed.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is the title plus the what code, e.g. "Song (1)" for MEDIA_ERROR_UNKNOWN.
        String title = currentItem != null ? currentItem.title : "";
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", title + " (" + what + ")"));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /** Plays the URL of the intent as a one-track playlist. */
    void onUrl(Intent intent) {
        Playlist urlPlaylist = new Playlist();
        // The data string serves as both uri and title, and the REMOTE type makes the item
        // cacheable, so a downloaded copy plays when present.
        urlPlaylist.items.add(new AudioItem(intent.getDataString(), intent.getDataString(), "", AudioItem.TrackType.REMOTE));
        urlPlaylist.setCurrentIndex(0);
        playlist = urlPlaylist;
        prepare(urlPlaylist.getCurrentItem());
    }

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    }

    void playIfPaused(Intent intent) {
        // The intent is not read; only a paused service resumes.
        if (isPaused()) setPlaybackState(PlaybackState.Playing);
    }

    protected void onAudioStart() {
    }

    protected void onAudioPause() {
    }

    protected void onAudioStop() {
    }

    protected void onAudioComplete() {
    }

    protected void onTrackProgress(String source, long currentPosition) {
    }

    protected void onSourceChanged(String source) {
    }

    int getStartMode() {
        // START_NOT_STICKY: after killing the service, the system does not restart it unless
        // intents are pending.
        return START_NOT_STICKY;
    }

    int getStopMode() {
        return STOP_FOREGROUND_REMOVE;
    }

    private void stopForegroundMode(int mode) {
        // stopForeground(int) needs API 24; older versions map REMOVE to true and any other mode
        // to false, which keeps the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(mode);
        } else {
            stopForeground(mode == STOP_FOREGROUND_REMOVE);
        }
    }

    AudioFocusRequest createFocusRequest() {
        return null;
    }

    void acquireFocus() {
    }

    void releaseFocus() {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The title of the item the player holds, or "". */
    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Shows the playback notification; tapping it opens the screen that owns the playlist. */
    void updateNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(notificationText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        // Without a playlist id the notification has no tap action; with one, the id is used as
        // the activity class name of the component.
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setComponent(new ComponentName(this, playlist.id))
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(R.id.audio_notification, builder.build());
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            // Ducking lowers both channels to 20% until onFocusGained restores 1.0; a loss without
            // ducking pauses.
            player.setVolume(0.2f, 0.2f);
        } else {
            pause(true);
        }
    }

    @Override
    public void onFocusGained() {
        player.setVolume(1.0f, 1.0f);
    }

    @Override
    public boolean isActionSupported(PlaybackControls.Action action) {
        // Seeking is the only supported action, and only while a track is prepared.
        return action == PlaybackControls.Action.SEEK_TO && isPrepared();
    }

    @Override
    public void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", milliseconds));
        // Subclasses get the new position through onTrackProgress, keyed by the uri, or by "" when
        // no item is held.
        onTrackProgress(currentItem != null ? currentItem.uri : "", milliseconds);
    }

    /** The playback position of a cacheable item, kept in the shared cache. */
    private void storeProgress(int milliseconds) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Only cacheable items with a registered cache map keep progress; assets and streams are
        // never recorded.
        if (cache != null && currentItem != null && currentItem.isCacheable()) {
            cache.setProgress(currentItem.uri, milliseconds);
        }
    }

    private int storedProgress() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // isTracked is checked so an untracked item reads 0 without consulting the empty item.
        if (cache != null && currentItem != null && currentItem.isCacheable() && cache.isTracked(currentItem.uri)) {
            return cache.getItem(currentItem.uri).progress;
        }
        return 0;
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so the broadcast extra is never null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, as the adapter does, or these
        // broadcasts do not match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds p; it is played at once only while auto play is on. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        // Auto play prepares the current item at once; otherwise the playlist is only held until
        // play().
        if (autoPlay && p != null && p.getCurrentItem() != null) {
            prepare(p.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        // Preparing and Stopped count as not prepared, so getDuration and getPosition then return
        // -1.
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The current track plays from the network, not from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
