/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService reports download and offline state for each row.
 * The playlist is either built at once from four resource arrays or, when it is expandable, loaded
 * or expanded by Audio517630_PlaylistManager. That manager answers with local broadcasts, and the
 * playlist object itself passes between the two through the manager's static shared slot. onStart
 * binds both services and registers three receivers, and onStop undoes all of it and saves the
 * playlist. Shuffle and repeat modes live in a named preferences file, and the context menu can
 * set a track as a sound, share it, manage its cached copy or show its details in a dialog.
 */
package com.mivorio.dev628627.app956934;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev628627.app956934.AudioService.PlaybackState;
import com.mivorio.dev628627.app956934.CacheItem.CacheItemStatus;
import com.mivorio.dev628627.app956934.Playlist.AdvanceReason;
import com.mivorio.dev628627.app956934.Playlist.RepeatMode;
import com.mivorio.dev628627.app956934.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener of AudioListAdapter, which is why refreshAdapter passes this three times
 * when it creates the adapter.
 */
public class Audio517630 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of the screen; isParentReachable is its only use in this class.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Overwritten from PodcastPreferences on every onStart; STREAM only holds until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it once, and the share
     * actions use it for their fallback text when a track yields nothing to share.
     */
    int appNameRes = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Toast toast = null;

    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * A pending sound request survives the confirm dialog, the system settings screen and the
     * permission callback through these two fields. The type is 1 for ringtone, 2 for notification
     * and 3 for alarm, the same numbers the context menu groups and permission request codes use,
     * and the index is a playlist position. -1 in either field means nothing is pending, and every
     * path that finishes or abandons a request resets both.
     */
    private int permissionType = -1;
    private int permissionIndex = -1;
    /**
     * These flags decide both whether onCreateContextMenu offers the matching entries and whether
     * onContextItemSelected acts on them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * value to indicate we need to start the progress indicator when the action item is ready
     */
    private boolean startProgressWhenReady;
    /**
     * Indicates that the operations menu should have a "Refresh" operation
     */
    private boolean needRefreshAction;

    /**
     * Set in onCreate and carried through saved state; it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are present; refreshAdapter
     * and onServiceConnected each clear it after using it, so it fires once at most.
     */
    private boolean startFromFirst;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Only holds until applyThemeColors replaces both colors from the toolbar theme or swatch; the
     * indicators read these fields when they retint.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is raised as soon as bindService is called and serviceBound only when the
     * connection arrives; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;


    /**
     * Flipped on every blink tick so that successive ticks alternate the visibility of the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Its runnable does nothing until the current-time view has been looked up. resetBlink starts
     * the timer and forces the label visible; the paused state and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted here from metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. The self-repost happens only while
     * isPlaying() is true, so a pause or stop ends the loop by itself and updateSeekBar must post
     * it again on resume.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the label then reads
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app956934.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD and EXPAND requests this screen sends to
     * Audio517630_PlaylistManager. The broadcast itself carries no playlist; the result is read
     * from getSharedPlaylist, and a null there leaves the current playlist untouched.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reached after loadPlaylist finds a saved copy young enough; the loaded playlist
            // replaces the field and, if the service was idle or held the same playlist, the
            // service too.
            if ("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced below, because isSameAs() has to compare
                // against the instance the service may already hold. Also true when the service
                // has no playlist yet, so an idle service is handed the fresh one.
                boolean playlistInUse = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the user's stored
                // choices win over whatever modes the saved playlist file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio517630_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist keeps the service's current track selected in the new object
                    // and hands it to the service, so the list and the player agree on which row
                    // is current.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves straight away so the file on disk carries the preference modes just
                    // applied.
                    savePlaylist();
                    // Handing over again resets startIndex to 0, matching every other place that
                    // gives the service a playlist.
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload while paused, the blink is stopped so the paused time label
                    // stays as it is.
                    if (audioService != null && isPlaylistPlaying()) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                    // A track-info dialog restored while the playlist loaded starts its fetch now.
                    if (pendingInfoItem != null && metadataTask == null) {
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            } else if ("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the screen falls back to expanding the playlist from
                // its resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, except that no save is sent from here,
                // because expandPlaylist already asks the manager with SAVE_AFTER_EXPANDING set.
                boolean playlistInUse = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio517630_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if (pendingInfoItem != null && metadataTask == null) {
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                // Ends the refresh spinner that expandPlaylist started, whether or not a playlist
                // came back.
                hideRefresh();
            } else if ("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; a name that is not one makes
                // valueOf throw IllegalArgumentException. Only an expanding error has a visible
                // effect, the spinner being removed.
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tracks the service's playback broadcasts for the transport bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds some other playlist, so playback
            // started from another screen never moves this screen's controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            // The state extra is passed to PlaybackState.valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            if ("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (PlaybackState.valueOf(value)) {
                    // A new track is preparing: the title comes from the service, the pause button
                    // shows, and progress and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the cached seek bar, so a broadcast arriving after a
                        // restart looks it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The no_track string doubles as a marker that no title is shown; any
                        // other title is cleared when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Each row draws its own play state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra falls back to position 0.
                    int position = intent.getIntExtra("com.mivorio.dev628627.app956934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Text arriving after a stop is
                // blanked while a title is still shown, so a late broadcast cannot bring back the
                // title of a stopped track.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if (!"com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev628627.app956934.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is accepted by the filter but has no effect here; an error message
                // replaces the track title, and a missing message leaves the title alone.
                String value = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Bound both from onStart and from playTrack when the service is not yet connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service out through serviceRef, whose get() result is checked
            // for null below before use.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            // Reconciles the two playlists: an empty or missing service playlist is replaced by
            // ours, with autoplay off. A service playlist that isSameAs ours is adopted instead,
            // so the activity and service share one object and its current index. A different
            // non-empty one is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Paused playback of our playlist stops the blink so the frozen time stays
                // visible.
                if (servicePlaylist != null) {
                    if (servicePlaylist.size() == 0) {
                        audioService.setPlaylist(Audio517630.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // The adapter is pointed at the service's instance, so its rows follow the
                        // index the service advances.
                        if (Audio517630.this.playlist.isSameAs(servicePlaylist)) {
                            Audio517630.this.playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio517630.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent takes priority over startFromFirst; both
                // are cleared so whichever one applies fires only on this connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    private CacheCallbacks cacheCallbacks;
    /**
     * Bound on every onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Like the audio binder, this one hands the service out through serviceRef.
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and this screen's own cache file is then
            // merged into it; loadAndMerge is called after selectCache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio517630_cache.dat");
            // The service itself acts as the adapter's cache callbacks; an adapter built later
            // receives them in refreshAdapter.
            cacheCallbacks = cacheService;
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheCallbacks);
            }
            // A fresh sync task starts on each connection; onStop cancels and drops it, so at most
            // one runs per bound period.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio517630.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };


    private CacheSyncTask cacheSyncTask;
    /**
     * Walks the playlist off the UI thread and brings each tracked cache record in line with the
     * files on disk and with what the service is playing. doInBackground reports whether anything
     * changed, and onPostExecute then redraws the list once instead of once per record.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio517630 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads activity fields directly from the background thread; a cancel is noticed only
            // between items, through isCancelled in the loop test.
            Playlist playlist = activity.playlist;
            boolean itemChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // With caching turned off, every offline flag and downloaded status below is
                // cleared, whether or not the file still exists.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // When the service is bound, play status is reconciled as well; otherwise the
                // branch at the end checks files only.
                if (activity.audioService != null) {
                    // `playing` means the service holds our playlist. The placeholder from
                    // AudioItem.empty() keeps isSameAs() from receiving null when it does not.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Example: with our playlist playing track B, only B can keep a PLAYING,
                    // STREAMING or PAUSED status; a stale PLAYING on track A becomes STOPPED.
                    AudioItem currentItem = null;
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // Items that come back null are skipped.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Untracked urls get no file checks, but still reach the play-status
                        // update below when they are the current track.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // An item kept offline loses that flag when caching is off, it has no
                            // file name, or its file is missing on disk.
                            if (cacheItem.keepOffline) {
                                // cache item must be available
                                if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setItemFlag(url, false);
                                    if (!itemChanged) {
                                        itemChanged = true;
                                    }
                                }
                            } else if (cacheItem.status == CacheItemStatus.DOWNLOADED) {
                                // don't mark as downloaded if we don't have it
                                if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                    // A DOWNLOADED item whose file is gone drops back to NONE; one
                                    // whose file exists has its offline flag set. Either way the
                                    // list is redrawn.
                                    activity.cacheService.setItemStatus(url, CacheItemStatus.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                if (!itemChanged) {
                                    itemChanged = true;
                                }
                            }
                            // Queued downloads start only when auto-download is on, and only for
                            // cacheable items that are not live streams.
                            CacheItemStatus oldStatus = cacheItem.status;
                            // kick off queued downloads when auto-downloading is enabled
                            if (autoDownload && oldStatus == CacheItemStatus.QUEUED) {
                                // Live streams have no end, so they are never queued.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (oldStatus == CacheItemStatus.PLAYING ||
                                    oldStatus == CacheItemStatus.STREAMING) {
                                // not the track being played: mark it stopped
                                if (!playing || !isCurrent) {
                                    // A stale play status on any item other than the service's
                                    // current one becomes STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItemStatus.STOPPED);
                                    if (!itemChanged) {
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                        // The remaining step mirrors live playback, which applies only when the
                        // service holds this playlist.
                        if (!playing) {
                            continue;
                        }
                        // The current item takes STREAMING or PLAYING while sound runs and PAUSED
                        // while paused; any other service state leaves its status unchanged.
                        if (isCurrent) {
                            CacheItemStatus status = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItemStatus.STREAMING;
                                } else {
                                    status = CacheItemStatus.PLAYING;
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    status = CacheItemStatus.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            activity.cacheService.setItemStatus(url, status);
                            if (!itemChanged) {
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no play status is
                    // touched, because there is nothing to compare against.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!activity.cacheService.isTracked(url)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.keepOffline) {
                            // cache item must be available
                            if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setItemFlag(url, false);
                                if (!itemChanged) {
                                    itemChanged = true;
                                }
                            }
                        } else if (cacheItem.status == CacheItemStatus.DOWNLOADED) {
                            // don't mark as downloaded if we don't have it
                            if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setItemStatus(url, CacheItemStatus.NONE);
                            } else {
                                activity.cacheService.setItemFlag(url, true);
                            }
                            if (!itemChanged) {
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type makes the result an Object, so the flag is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(itemChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or a pass that changed nothing leaves the
            // list as it is.
            Boolean itemChanged = (Boolean) result;
            if (!isCancelled() && itemChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Finishes a sound request once WRITE_SETTINGS is already allowed. The request type doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back to
     * ringtone, notification or alarm. When storage access is missing, this method returns early
     * and the permission callback completes the work.
     */
    private void checkStoragePermissionAndSet(int requestType, int itemIndex) {
        permissionType = requestType;
        permissionIndex = itemIndex;

        // check for WRITE_EXTERNAL_STORAGE permission...
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the system asks for a rationale, the user confirms first; OK requests the
            // permission under the stored type, and Cancel or a dismissal drop the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio517630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionIndex = -1;
                                return;
                            default:
                                permissionType = -1;
                                permissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly; the fields stay set so
                // the result callback can read the index.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }
        // Types other than 1, 2 and 3 do nothing, and the pending fields are cleared in every
        // case.
        switch (requestType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionType = -1;
        permissionIndex = -1;
    }


    /**
     * Evaluates to "audio_event".
     */
    static private String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * The SAVE intent names only the file to write. The playlist itself is placed in the manager's
     * static shared slot just before the service starts, so the slot must be filled first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.action.SAVE", null, this, Audio517630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517630_playlist.json");
        Audio517630_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit is in milliseconds; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the second one leading to a fresh expansion.
     */
    private void loadPlaylist(long duration) {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.action.LOAD", null, this, Audio517630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517630_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * The options menu may not exist yet, as in onCreate; the request is then remembered in
     * startProgressWhenReady, and onCreateOptionsMenu applies it when the refresh item appears.
     */
    private void updateRefreshItem() {
        boolean needStartRefresh = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needStartRefresh = false;
        }
        startProgressWhenReady = needStartRefresh;
    }

    /**
     * Restores the plain refresh icon and cancels any spinner still waiting for the menu.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is kept even when no title view exists yet, because onSaveInstanceState stores it
     * and several checks compare it with the no_track string.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        // The view is looked up lazily and cached; playTrack and onStop null the cache so the next
        // call looks it up again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only while the service holds this playlist, so playback from
        // elsewhere keeps the play button here. Exactly one of the two buttons is visible
        // afterwards.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlaylistPlaying() {
        // Despite its name, this checks only that the service holds the same playlist (isSameAs),
        // not whether sound is running; a paused or stopped service with our playlist also yields
        // true.
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode goes to the service, to our playlist object, to the indicator and to
        // preferences, so that reloads, which read preferences, keep it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under REPEAT_MODE in the named preferences file that getRepeatMode reads
                // back; commit writes synchronously. Menu calls pass a null message and so show no
                // toast.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Our playlist is reshuffled on every switch to SHUFFLE. The service's copy is shuffled
     * separately only when hasSameOrder() reports a difference from ours, or when there is no local
     * playlist.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Every switch to SHUFFLE reorders our copy again, even when the mode was already SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be the very object held here after onServiceConnected adopts
        // it; it is then already reordered and hasSameOrder keeps it from being shuffled twice.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE; the toolbar toggle reads this stored value back, not
                // the playlist field, to decide its next mode.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns a RingtoneManager type into the label used in the error toasts.
     */
    private String getTypeName(int ringtoneType) {
        String value = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager constants above are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return value;
    }

    /**
     * Checks run in this order, and each failure shows a toast and returns: external storage
     * mounted, a playlist present, the index valid, the item not a live stream, and telephony for
     * the ringtone type. The copying itself is left to SetRingtoneService, which receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        AudioItem selectedItem = null;
        String state = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);

        if (!mediaMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index leaves selectedItem null and is reported by the next check.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds are allowed on any
        // device.
        boolean hasTelephony = hasTelephony();
        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. Callers assign the field before the call, so this.playlist and the parameter
     * are the same object there.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Content the service already holds unchanged needs no index work; only the
                // playback state is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playlist that is not the same as ours belongs to another list, and
                    // it is left untouched; nothing is handed over in that case.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played. Example: index 4 while the playing item now sits at 2 in the
                    // reloaded list; indexOf returns 2, or failing that the uri lookup does.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the playlist's own current
                    // index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new object takes over the service's playback state, so rows show the right
                // status at once.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays named below, saving
     * the result to the same file loadPlaylist reads.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, not the activity.
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517630_PlaylistManager.class);

        // Unlike the direct build in onCreate, no resources are read here; the built object
        // carries only the key, id and modes, and the manager fills it from the resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio517630/playlist_956934_628627_517630";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The placeholder must be in the shared slot before startService, since the manager finds
        // no playlist in the intent.
        Audio517630_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517630_track_files);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517630_track_titles);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517630_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517630_track_types);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517630_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the toolbar spinner, which the EXPANDED and expanding-ERROR broadcasts remove.
        updateRefreshItem();
    }

    /**
     * A named file holding REPEAT_MODE and PLAYLIST_MODE; it is distinct from
     * getPreferences(MODE_PRIVATE), the per-activity file that holds the list position and
     * playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628627.app956934.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row so refreshAdapter can scroll back to it; NO_POSITION, as
     * in an empty list, is stored as 0, and nothing at all is stored before the layout manager
     * exists.
     */
    private void savePrefs() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", position);
                if (playlist != null) {
                    // Written only while a playlist exists, from its playback state and current
                    // index.
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Resolves the shuffle mode, with the stored preference taking precedence over the playlist's
     * or service's own setting.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        // This fallback chain runs only if getPrefs yields null: playlist first, then service,
        // then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE, a default of OFF, and the same fallback
     * order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The text shown in the track info dialog. It is written by showTrackInfo, read by
     * onPrepareDialog, and kept across recreation through the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * The item whose details are being fetched; non-null while the progress dialog is up, saved
     * across recreation, and cleared by showTrackInfo, a cancel or onDestroy.
     */
    AudioItem pendingInfoItem;

    /**
     * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTaskBase metadataTask;

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press or outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Entry point for the metadata callbacks. Pending state is cleared right away, while the
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcast) {
        // Cleared before posting, so a recreation that happens in between does not start the fetch
        // again.
        pendingInfoItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // A null value, or the exact empty() instance, means no stream details; the
                    // identity comparison only matches that shared instance.
                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", an
                        // empty line, then "Tune"; an empty song title leaves the item title
                        // alone.
                        trackInfoTitle = (shoutcast.getSongTitle().length() > 0) ? (audioItem.title + newline + newline + shoutcast.getSongTitle()) : audioItem.title;
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(
                                shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }


    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_RESULT = 50;

    /**
     * Builds the adapter on first use and otherwise only swaps its playlist, then restores the
     * saved scroll row and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // A new adapter gets the cache callbacks; these are null until the cache service connects,
        // and that connection passes them on.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio517630));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheCallbacks);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row saved by savePrefs in onPause; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a service; without either the request stays pending
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and not our playlist), because && binds
                // tighter than ||. Example: paused on this same playlist means no autoplay, so a
                // paused track is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not the track started.
                autoPlayTrack = -1;
            } else {
                // Without a pending start, startFromFirst is left unchanged.
                if (!startFromFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            startFromFirst = false;
        }
    }

    /**
     * Telephony counts as present when no manager is returned; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Used to refuse ringtones and to hide the ringtone menu entry on devices without a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Track index extra read by the audio service's play action.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev628627.app956934.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev628627.app956934.extra.PLAYER_TYPE";

    /**
     * Starts playback of one row.
     */
    private void playTrack(int index) {

        // The index is set before the hand-over, so the service receives a playlist already
        // pointing at the chosen track. It stays set even if the adapter lookup below fails.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so without an adapter nothing plays.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Playing a row always makes our playlist the service's, replacing whatever it held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Forces the title view to be looked up again on the next update.
            titleView = null;
            // If the connection has not arrived yet, the same intent also binds, and
            // onServiceConnected will refresh the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Rebuilds the transport bar from the service state and is called on start, on connection,
     * after reloads and on the Playing state.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop nulls the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service holds our playlist; otherwise every control
            // is reset in the branch below.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before the player is prepared only the progress is zeroed; no duration is known
                // to set as the maximum.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text fills the title only when none is shown yet or the
                    // no_track marker is showing.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // -1 from getPosition or getDuration is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);

                    // Restarts the one-second polling that progressRunnable otherwise ends on its
                    // own.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while our playlist is the service's; the time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // updatePlayPauseButtons gates this value again on isPlaylistPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Resets everything for a service that is idle or busy with another list,
                // including the no_track title that other checks treat as empty.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up, because it must be forced
     * visible after the timer's toggling.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused and only its text changes, so quick mode toggles replace the message
     * instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current drawable and takes the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int tint;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveColor;
                break;
            case SHUFFLE:
                tint = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveColor;
                imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon ending with the active tint applied at the
     * bottom.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int tint;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveColor;
                imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True for a non-null url that differs from lastBadUrl. Null counts as not new.
     */
    private boolean isNewUrl(String url) {
        // Its only caller in the progress dialog treats a url equal to lastBadUrl as known, and
        // skips the remote fetch for it.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Kept across recreation through the saved state and compared by isNewUrl; volatile, so a
     * write made on another thread is seen by the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Derives the transport colors and tints the controls.
     */
    private void applyThemeColors(int seedColor) {
        // -1 means no seed is given: the primary text color of the toolbar theme becomes the
        // active color, and without such a theme the active color keeps its previous value.
        if (seedColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                seedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = seedColor;
            }
        } else {
            activeColor = seedColor;
        }
        // Inactive starts equal to active and becomes the theme's secondary text color when a
        // toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        // Play, pause, previous, next, the title and both times take the active color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; the indicator updates switch them to active when
        // their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Read from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed once, by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private boolean retainingInstance;

    /**
     * Null until the menu is created, or when the refresh entry was removed because the playlist
     * cannot expand.
     */
    private MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing is pinned to the toolbar with its icon; otherwise the entry is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable playlists, and a spinner requested before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls and list, restores saved state and starts obtaining the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio517630_activity_title);

        // The music controls layout goes into the stub; with NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // All six transport and indicator buttons route to onClick; a control missing from the
        // layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list gets a vertical linear layout; rows are bound later by refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResource(this);
        }

        boolean gettingInfo = false;
        // Restores the dialog text, the pending fetch, the title and the menu flags after a
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was pending is restored too, so onCreateOptionsMenu can show it
            // again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A -1 default means the intent asked for no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;

        // If the manager is already loading or expanding, no new request is sent and the broadcast
        // receiver picks up the result.
        if (!Audio517630_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager; the others are built here at once from
            // the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517630_track_types, R.array.Audio517630_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: one day. It is passed as 0 instead while track
                // info is shown or being fetched.
                long duration = Audio517630_PlaylistManager.DEFAULT_MAX_AGE_MILLIS;
                if (showingTrackInfo || gettingInfo) {
                    duration = 0;
                }
                loadPlaylist(duration);
            } else {
                // Same key and id as in expandPlaylist, but filled from resources here, so no
                // manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio517630/playlist_956934_628627_517630";
                expander = expander.fromResources(this, R.array.Audio517630_track_files, R.array.Audio517630_track_titles, R.array.Audio517630_track_descriptions, R.array.Audio517630_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A fresh instance that finds the manager busy recomputes the flags that a restored
            // instance already read from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio517630_track_types, R.array.Audio517630_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner as soon as the menu exists.
            if (Audio517630_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517630_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row that refreshAdapter restores later.
        savePrefs();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the playlist when the screen returns from the background.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded; EXPANDED leads to a fresh expansion and SAVED to
        // a load, while other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517630_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as in onCreate.
                loadPlaylist(Audio517630_PlaylistManager.DEFAULT_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Saves the dialog, fetch and menu state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending item is stored only when a fetch is in progress, so onCreate can restart it.
        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // value stored in the field is written without the key.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the controls background as it is, but the text color is still applied,
     * and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Handles the transport and indicator buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play always makes our playlist the service's and starts at its current index, or at
            // 0 without a playlist, taking over whatever the service held.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // While the service holds our playlist, previous and next go to it as rewind and skip
            // actions; otherwise only our current index moves and the list redraws, with no
            // playback.
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles based on the stored mode: SEQUENTIAL turns shuffle on, anything else
                // turns it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Returns from the system write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // If the app may now write settings and a request is pending, it continues to the
            // storage check; otherwise the request is dropped.
            case REQUEST_WRITE_SETTINGS_RESULT:
                boolean havePermission = canWriteSettings();
                if (havePermission) {
                    if (permissionType != -1 && permissionIndex != -1) {
                        checkStoragePermissionAndSet(permissionType, permissionIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Before API 23 (M) there is no separate write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user before opening the system write-settings page
     * for this package.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionType = type;
        permissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Positive opens the settings screen and keeps the pending fields for
                        // onActivityResult; any other answer, or a cancel, clears them.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app956934"));
                        Audio517630.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionIndex = -1;
            }
        });

    }

    /**
     * Completes a sound request after the storage prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type, and the playlist index comes from permissionIndex,
        // since the callback itself carries none. A denial or an empty result does nothing, and
        // the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionIndex = -1;
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only when neither bound nor already binding, so repeated
        // starts do not stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app956934.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, with no guard.
        bindService(new Intent("com.mivorio.dev628627.app956934.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered once per start and set back to null in onStop.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the transport bar from whatever is known before the service connects.
        updateSeekBar();
    }

    /**
     * Saves, cancels, unbinds and unregisters when the screen leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is still saving or expanding, so this save does not overlap
        // that work.
        if (playlistExpandable && !Audio517630_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling interrupts the background pass between items; the next cache connection
        // starts a new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // cacheBound is cleared here because onServiceDisconnected is not called for a normal
        // unbind.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // A bind still pending, or one whose service disconnected, is undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next lookup finds the current layout.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * Stops the remaining work that outlives onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The service reference is dropped so no later callback acts on it.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the dialogs on their first showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or by cancel clears the flag, so a recreation
                        // does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog only shows; the fetch itself starts in onPrepareDialog.
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch, clears the pending item and removes the dialog, so
                // the next showDialog builds it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        pendingInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog, or starts a metadata fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each of artist, album, year, stream info and description, the heading, the divider
        // and the text show only when the value is non-empty; otherwise all three are hidden.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View textHeadingLine;
                View textLine;

                textHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeadingLine = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeadingLine = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeadingLine = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // it runs only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeadingLine != null) {
                        textHeadingLine.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog starts the fetch, and each fetch reports back through
            // showTrackInfo.
            if (pendingInfoItem != null) {
                AudioItem item = pendingInfoItem;
                // Live streams query remote metadata unless the url equals lastBadUrl, in which
                // case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    // A live url equal to lastBadUrl skips the remote fetch and shows the dialog
                    // with empty stream info.
                    if (!isNewUrl(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingInfoItem = item;
                        AudioItemLoadListener callback = new AudioItemLoadListener(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else if (!item.isAsset() || playlist != null) {
                    // An asset is read through the playlist's folder, so a dialog restored before
                    // the playlist has loaded waits; the playlist receiver shows it again then.
                    pendingInfoItem = item;
                    // Bundled assets are read from an asset file descriptor; any other item is
                    // read as a stream from its uri.
                    String path = null;
                    AudioItemInfoCallback callback = new AudioItemInfoCallback(this, item);
                    if (item.isAsset()) {
                        LocalMetadataTask localTask = new LocalMetadataTask(callback);
                        metadataTask = localTask;
                        try {
                            path = item.uri;
                            // Example: folder "audio" and uri "a.mp3" give the asset path
                            // "audio/a.mp3"; a null or empty folder leaves "a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            localTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and
                            // AudioItemDefaultsTask is posted in its place.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemDefaultsTask(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, an error task is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context entry carries the playlist position as its item id, and its group id
        // selects the action.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Group ids match the ones used in onCreateContextMenu.
        switch (item.getGroupId()) {
            case 1: // ringtone
                // Sound entries check the write-settings grant first, then storage access, then
                // call setAsRingtone; the group number is passed on as the request type.
                if (canSetRingtone) {
                    boolean havePermission = canWriteSettings();
                    if (havePermission) {
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2: // notification
                if (canSetNotification) {
                    boolean havePermission = canWriteSettings();
                    if (havePermission) {
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3: // alarm
                if (canSetAlarm) {
                    boolean havePermission = canWriteSettings();
                    if (havePermission) {
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            // Shares the text from buildTrackText, or a listening_to line with the app label when
            // that text is empty.
            case 4: // share
                if (canShareTrack) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String trackText = buildTrackText(selectedItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Only queues the item and shows progress; onPrepareDialog starts the fetch. The entry
            // counts as handled even without a playlist.
            case 6:  // info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            // Download, then play. A PendingIntent to the service's PLAY action goes to the cache
            // service along with the download.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; intents
                        // that differ only in extras would otherwise match and share one
                        // PendingIntent.
                        int requestCode = IdGenerator.next();

                        Playlist capturedPlaylist = playlist;
                        String title = playItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev628627.app956934.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (capturedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_ID", capturedPlaylist.id);
                        }
                        // The play intent also carries the manager's action prefix and, below, a
                        // second PendingIntent that reloads the saved playlist file.
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_MANAGER_PREFIX", Audio517630_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio517630_PlaylistManager.createLoadIntent(this, "Audio517630_playlist.json");
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same play
                            // intent as its autoplay extra.
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", playItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        return true;
                    }
                }
                break;

            // Queues a plain download without autoplay, directly or through a DOWNLOAD intent, for
            // cacheable non-live items only.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download works only while the cache service is bound.
            case 13: // cancel
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Select and play both start the row.
            case 14: // select
            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only to the row that is current in the service's playlist, and
            // only when that playlist is ours.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;
            // On the current row, playback also seeks to 0; on any row, the saved progress in the
            // cache service is set to 0. The list then redraws.
            case 18: // reset
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: // Delete Cached File
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A recognised group whose condition failed still reports the entry as handled; only
        // unknown groups and NO_POSITION reach the superclass.
        return true;
    }


    /**
     * handled false hands the item on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Saves the list position first, then expands again, so the reload can scroll back to
            // the same row.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries set handled to false after applying the mode, so the
                // superclass also sees them.
                handled = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    // Without a playlist, repeat changes are not applied and pass to the
                    // superclass.
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a prepared service, its now-playing text is wrapped in listening_to, and a
                // remote item's uri is added after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String value = audioService.getNowPlayingText();
                    if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, value);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // Otherwise the playlist's current item is described by buildTrackText, which
                    // applies listening_to itself.
                    if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        nowPlaying = buildTrackText(playlist.getCurrentItem());
                    }
                }
                // With nothing found either way, the app label is shared instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                }
                Intent androidShare = new Intent(android.content.Intent.ACTION_SEND);
                androidShare.setType("text/plain");
                androidShare.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(androidShare);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a valid position, and the info entry only when the item
        // exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone) {
                // The ringtone entry is hidden on devices without telephony, matching the check in
                // setAsRingtone.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", album "Al", artist "Ar", year "Y" gives "Song (Al, Ar, Y)". Without
     * the album it gives "Song (Ar, Y)". Streams get " " plus the url appended. An empty title
     * falls back to the url alone. The result is wrapped in the listening_to string, unless it is
     * empty.
     */
    private String buildTrackText(AudioItem audioItem) {
        // Stays empty for a null item, so callers fall back to their own text.
        String nowPlaying = "";
        if (audioItem != null) {
            String value = audioItem.title;
            if (value != null && value.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts missing from album, artist and year are skipped, so no empty slots or
                // stray commas appear.
                if (hasAlbum || hasArtist || hasYear) {
                    value = value + " (";
                    if (!hasAlbum) {
                        if (!hasArtist) {
                            if (hasYear) {
                                value += year;
                            }
                        } else {
                            value += artist;
                            if (hasYear) {
                                value += ", " + year;
                            }
                        }
                    } else {
                        value += album;
                        if (hasArtist) {
                            value += ", " + artist;
                        }
                        if (hasYear) {
                            value += ", " + year;
                        }
                    }
                    value += ")";
                }
                // The uri of a remote item is appended after the parentheses.
                if (audioItem.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += audioItem.uri;
                }
                nowPlaying = value;
            } else {
                // With no title, the uri stands alone; with neither, the result is empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks the sub-menu items that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                item = shuffleMenu.findItem(shuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeat = getRepeatMode();
                // OFF, and any mode not listed in the switch, checks the repeat-off entry.
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


}
