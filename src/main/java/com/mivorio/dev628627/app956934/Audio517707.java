package com.mivorio.dev628627.app956934;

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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

public class Audio517707 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Brings the cache state of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Owning activity, assigned by the cache connection before execute(); every field the task
         * reads, including playlist, services and the recycler, is reached through it.
         */
        Audio517707 activity;

        /**
         * Walks every track of the playlist and brings each tracked cache record in line with the
         * files on disk and, when the audio service is bound, with what the service is doing. It
         * returns true when any record was touched, so that onPostExecute redraws the list. It
         * runs on the worker thread and returns false at once if either the playlist or the cache
         * service is still missing.
         */
        private Boolean updateCacheState() {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When caching is off, every file check below is false, so kept-offline flags get
                // cleared and DOWNLOADED records fall back to NONE.
                boolean cacheWhenSet = CacheSettings.isCachingEnabled();
                // With auto download on, records left QUEUED are handed back to the download queue
                // on each sync.
                boolean warmCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Status updates for the now-playing track apply only when the service holds
                    // an equivalent playlist; otherwise current is a placeholder and the block at
                    // the end of the loop is skipped, because it also requires playlistPlaying.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = (playlistPlaying) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) issued in onStop
                    // stops the walk between tracks.
                    for (int trackIndex = 0; (trackIndex < trackCount) && (! isCancelled()); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only tracked uris have a cache record; an untracked track skips
                            // straight to the now-playing update further down.
                            if (activity.cacheService.isTracked(fromUri)) {
                                // If the cached file doesn't exist, clear the cache flag.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A kept-offline record needs a non-empty file name whose cached
                                // path exists; if any of these fails, the flag is cleared so the
                                // row stops claiming offline availability.
                                if (cacheItem.keepOffline) {
                                    boolean exists = (cacheWhenSet && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (! exists) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheItemStatus status = cacheItem.status;
                                    // A DOWNLOADED record whose file still exists gets its flag
                                    // set; one whose file is gone is reset to NONE. Both outcomes
                                    // count as a change, so a playlist with any DOWNLOADED track
                                    // causes a redraw on every sync.
                                    if (status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean exists = (cacheWhenSet && (activity.cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // When auto download is off or the record isn't QUEUED, a PLAYING
                                // or STREAMING status on a track other than the service's current
                                // one, or any such status while the service plays another
                                // playlist, is turned into STOPPED.
                                if (warmCache && (cacheItem.status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isCacheable()  && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    CacheItem.CacheItemStatus status = cacheItem.status;
                                    if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING))
                                            && ((! playlistPlaying) || (! isCurrent))) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current track, the status follows the player:
                            // STREAMING or PLAYING while playing, chosen by isStreaming, and
                            // PAUSED while paused. A stopped player leaves the status as it was.
                            // This runs whether or not the uri is tracked.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Each continue skips the
                    // change flag when nothing needed updating, either a kept file that still
                    // exists or a status other than DOWNLOADED.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && (! isCancelled()); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                // If the cached file doesn't exist, clear the cache flag.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.keepOffline) {
                                    boolean exists = (cacheWhenSet && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (! exists) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheItemStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean exists = (cacheWhenSet && (activity.cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Always a non-null Boolean, which onPostExecute unboxes without a null check.
            return new Boolean(changed);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updateCacheState();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean changed = ((Boolean) o).booleanValue();
            // Redraws the whole list only for a completed, uncancelled walk that changed
            // something, and only while the recycler exists.
            if ((! isCancelled()) && changed
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Shared by all instances and used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    private static boolean initialFlag = true;

    /**
     * Stays -1 until onCreate fills in AppInfo.getAppNameResource; used for the share fallback
     * label.
     */
    int appNameRes = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Fetched again on each bindPlayerControls call and set to null in onStop, so a restarted
     * activity never keeps a stale bar.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitle, setCurrentTime and setTotalTime on first use. onStop and
     * playTrack reset titleView so the next title write finds the view again.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Exactly one of these is visible at a time, as set by updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton;
    /**
     * The refresh action in the options menu. It is null before the menu is created and when the
     * refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * True means a spinner is wanted but no menu item was there to show it. onCreateOptionsMenu
     * starts it once the item exists, and the flag is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the playlist's resource arrays need expansion through the playlist manager. It
     * decides between loading and building in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the audio service are available. Both
     * the service connection and refreshPlaylistView clear it after acting on it.
     */
    private boolean playlistLoadPending;
    /**
     * Keeps the refresh entry in the options menu; it is saved as NeedRefreshAction.
     */
    private boolean needsRefreshAction;
    /**
     * onStart binds only when both flags are false, and onStop unbinds when either is true, so a
     * bind still pending at stop is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical offset of the track-info scroll view. It is captured on save and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog (id 2) is meant to be shown; OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of the service connection or refreshPlaylistView runs with both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Gate both the context-menu entries and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Gates the share action in the options menu; false removes the item.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Toggles the current-time label while playback is paused; stopTitleBlink halts it and leaves
     * the label visible.
     */
    private BlinkTimer blinkTimer;
    /**
     * The visibility the next blink tick applies, flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, so metadata callbacks post
     * their dialog work back onto it.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;

    // Permissions may be requested multiple times. This is to track the expected response.
    private int pendingRequestCode = -1;
    /**
     * Track index for the pending ringtone request. Both pending fields return to -1 when the
     * request completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText and decides whether a
     * service title may replace the current one.
     */
    private String statusText;
    /**
     * The local playlist. It may be swapped for the service's own instance when the two match, or
     * for the one the playlist manager hands back.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reused by showToast so that a quick second message replaces the text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls; applyColorScheme sets it from the toolbar theme or from the
     * swatch callback.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their idle state.
     */
    private int iconColor = -536870913;
    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is saved as
     * GettingTrackInfo, so a restored activity fetches again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. Dialog cancel and onDestroy cancel it, and
     * PlaylistManagerReceiver reopens dialog 3 only while it is null.
     */
    MetadataTaskBase metadataTask;
    /**
     * Text shown by the track-info dialog. showTrackInfo or the local metadata callback fill it
     * in, and it is saved across recreation under the TrackInfo keys.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear,
            trackShoutcast, trackDescription;
    /**
     * Uri of the last live stream whose metadata query failed. Volatile because the task's
     * error callback writes it. Saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2); it is read in onPrepareDialog
     * and on save.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Sync task started by each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cache service handed to list adapters as their cache callbacks. It is null until the cache
     * connects and is cleared on disconnect; a new adapter made by refreshPlaylistView picks up
     * whatever it holds at that time.
     */
    private CacheCallbacks pendingCache;

    /**
     * Builds the runnables and both service connections once per instance, so they exist before
     * onStart first binds.
     */
    public Audio517707() {


        // Shows the service's position on the bar and label, then reposts itself after one second
        // only while the service reports playing. Once playback pauses or stops it stops
        // rescheduling, and bindPlayerControls has to start it again.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        // A position of -1 means the service has none, so the label shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        // Alternates the current-time label between visible and invisible on each timer tick.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

        // On connect this takes the service from the LocalServiceBinder, redraws the controls,
        // restarts the blink if this playlist is paused, reconciles the service's playlist with
        // the local one and runs any pending autoplay. bindPlayerControls has to come after
        // audioService is assigned, because it reads the service.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                LocalServiceBinder localBinder = (LocalServiceBinder) binder;
                audioService = (AudioService) localBinder.serviceRef.get();
                serviceBound = true;

                // Update the title, seek bar, and playing icon.
                bindPlayerControls();

                // If the track is paused, start the blink timer.
                if ((audioService != null) && isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                if (playlist != null) {
                    if (audioService != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        // A service with no playlist takes the local one, with start index 0 and
                        // autoplay off.
                        if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                            // The audio service has no playlist yet.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            // Use the audio service's playlist, not the locally generated one.
                            if (playlist.isSameAs(audioPlaylist)) {
                                playlist = audioPlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(audioPlaylist);
                                }
                            }
                        }
                        // A launch-intent track takes precedence over a pending load, and both are
                        // cleared so the play happens only once.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playlistLoadPending = false;
                        } else if (playlistLoadPending) {
                            playTrack(0);
                            playlistLoadPending = false;
                        }
                    }
                }
                // The indicators are redrawn from the stored modes now that the service's values
                // are available as a fallback.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        // On connect this selects the cache, merges this activity's cache file into it, gives the
        // service to the current adapter as callbacks and starts a sync pass. When no adapter
        // exists yet, refreshPlaylistView passes pendingCache to the adapter it creates later.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service has started. Store the reference for access later.
                LocalServiceBinder localBinder = (LocalServiceBinder) binder;
                cacheService = (AudioCacheService) localBinder.serviceRef.get();
                cacheConnected = true;

                // The shared cache file is selected before this activity's file is merged, so the
                // merge goes into the selected cache.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Audio517707_cache.dat");
                pendingCache = cacheService;
                if (recyclerView.getAdapter() != null) {
                    ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(pendingCache);
                }
                // A fresh task for each connection; an AsyncTask can run only once, and onStop
                // cancels this one before the next start.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio517707.this;
                cacheTask.execute();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The service disconnected. Make sure there's no stale reference and clear state.
                cacheConnected = false;
                pendingCache = null;
            }
        };
    }

    /**
     * color -1 means derive the accent from the toolbar theme, as its primary text color. With
     * no toolbar theme, the previous accentColor stays. iconColor is the toolbar theme's secondary
     * text color (the accent when it has none) and tints the idle shuffle and repeat indicators;
     * every other control takes the accent.
     */
    private void applyColorScheme(int color) {

        if (color == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        iconColor = this.accentColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), this.accentColor);
        }
        // SRC_IN keeps each icon's shape and alpha while replacing its colour with the tint.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with iconColor; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent when a mode is active.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Resets or fills the player controls depending on whether the service holds this playlist.
     * When it doesn't, the bar is disabled, the times read 0:00, the title reads no_track and list
     * highlights are cleared. When it does, the bar is enabled, its max, title and times are set,
     * the progress updater starts while playing, and a seek listener is attached.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the audio service isn't playing this playlist, disable the seek bar.
            if ((audioService == null) || (! isPlaylistPlaying())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Make sure the currently playing color is cleared in the recycler.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The duration is known only once the service is prepared; before that the bar
                // shows 0 and its max is left unchanged.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when none is set or it still
                    // reads no_track, so an error text shown from the ERROR broadcast is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    // If playing, start the progress updater.
                    if (audioService.isPlaying()) {
                        // The first tick comes after one second, and progressUpdater then keeps
                        // rescheduling itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek. If the service plays another playlist, the label follows
                // the thumb but no seek is sent.
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);

                // Passing isPlaying here still goes through updatePlayPauseButtons, which also
                // requires this playlist to be the service's.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the share line: the title, then any non-empty artist, album and year in parentheses
     * separated by commas, then the uri for remote items. For example, title Intro, artist Band
     * and album Live on a local file give "Intro (Band, Live)". Without a title the uri alone is
     * used. A null item, or one with neither title nor uri, yields an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                trackString = text;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Commas go only between present parts. For example, artist Band and year 1999
                // with no album give "Intro (Band, 1999)": the artist is added, no comma follows
                // because there is no album, then ", 1999", then the closing parenthesis.
                if (hasArtist || hasAlbum || hasYear) {
                    trackString += " (";
                    if (hasArtist) {
                        trackString += artist;
                        if (hasAlbum) {
                            trackString += ", ";
                        }
                    }
                    if (hasAlbum) {
                        trackString += album;
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            trackString += ", ";
                        }
                        trackString += year;
                    }
                    trackString += ")";
                }
                // A remote item adds its uri after the description, separated by one space, so the
                // shared text carries a playable link.
                if (item.isRemote()) {
                    text = item.uri;
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += text;
                }
            } else {
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    trackString = item.uri;
                }
            }
        }
        return (trackString.length() > 0) ? getString(R.string.listening_to, trackString) : "";
    }

    /**
     * Records which sound type (1 ringtone, 2 notification, 3 alarm) and which track are pending,
     * then checks storage write access. With access granted the sound is set at once and the
     * pending fields are cleared. Otherwise the system request, issued directly or after a
     * rationale dialog, carries the type as its request code, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestRingtonePermission(int permissionType, int index) {
        pendingRequestCode = permissionType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // default sits on the negative case, so any button other than OK, or an
                        // unexpected value, drops the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code field rather than the parameter; the two
                                // are the same unless another request replaced the field while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio517707.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Go ahead and set the ringtone.
            switch (permissionType) {
                default:
                    break;
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks its preconditions in order: external storage mounted, a playlist, a valid index, a
     * non-live item, and telephony when the type is TYPE_RINGTONE. Each failure shows a long
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type as
     * extras, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // The message names the requested sound type through getRingtoneTypeLabel,
                    // which accepts only the three RingtoneManager types used by the callers.
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone requires it.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Encodes the action in the group id and the track in the item id. Menu.FIRST is 1, so
     * ringtone is group 1, notification 2, alarm 3, share 4 and track info 6;
     * onContextItemSelected switches on these same numbers.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // An out-of-range index or a missing playlist leaves the menu empty.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info is offered only when the playlist returns an item; without one the
                // header falls back to a generic title.
                menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // No ringtone menu on devices without telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This reads back the encoding from onCreateContextMenu: the item id is the track index and the
     * group id is the action. Item id -1 is not a track entry and goes to the superclass, as does
     * any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 comes from Menu.FIRST + 5. The item is stored and the progress dialog (id 3) is
        // shown; its onPrepareDialog starts the actual fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set by the actions that start playback.
        boolean trackPlayback = false;
        switch (groupId) {
            case 1:
                // Each sound action needs the system write-settings grant first on API 23 and
                // later. If it is missing, the settings-screen round trip resumes through
                // onActivityResult before the storage permission is checked.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // An item with neither title nor uri gives an empty line, so the app
                            // label is shared instead.
                            String msg = describeTrack(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Builds a pending PLAY intent for AudioService carrying the track index,
                        // playlist id, manager prefix, optional title and a nested pending LOAD
                        // intent for the playlist file, then starts a download that uses it to
                        // autoplay when done. Each PendingIntent gets its own IdGenerator request
                        // code, because intents that differ only in extras would otherwise resolve
                        // to the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev628627.app956934.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio517707_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio517707_PlaylistManager.createLoadIntent(this,
                                "Audio517707_playlist.json");
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be made, the user is told and the event is
                        // still consumed.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is requested directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the same
                        // uri, the autoplay flag and the pending play.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, pendingPlay);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(intent);
                        }
                        trackPlayback = true;
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Same path as group 11 but without playback: a bound service queues the
                        // uri, and the fallback intent sets autoplay false.
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the action does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both start the chosen track.
            case 15:
                playTrack(index);
                trackPlayback = true;
                break;
            case 16:
                // Pause applies only when the service holds this playlist and the chosen row is
                // its current index, so pausing a row that isn't playing is ignored.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop follows the same rule as pause: this playlist and the current row only.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart the track from the beginning.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise
                        // AudioCacheService gets a DELETE intent with the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Any group not handled here goes to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (trackPlayback) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument. Back or touching
     * outside goes to cancelListener instead, so both listeners must clear the same state.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev628627.app956934.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared helper, called with the "material" string as
        // given.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog and player-bar state under the keys onCreate reads back. The scroll offset
     * is taken from the live dialog, so it is recorded only while the dialog is showing and its
     * view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Keeping the failing stream uri means a recreated activity doesn't query that stream
        // again on its first try.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Capture the scroll Y offset.
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Saves the pending-spinner wish so onCreateOptionsMenu can show the spinner again after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady",
                refreshAnimating);
        outState.putBoolean("NeedRefreshAction",
                needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517707_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        View view;
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes don't resize the recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResource(this);
        }
        boolean showingTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means the progress dialog was up when the activity was destroyed;
            // the playlist load below then passes 0 instead of the one-day limit.
            if (trackInfoItem != null) {
                showingTrackInfoDialog = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // A load already running is not started again; its result arrives through
        // PlaylistManagerReceiver.
        if (! Audio517707_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517707_track_types, R.array.Audio517707_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                long maxAge;
                // While track info is showing or pending the load is sent with a maximum age of 0;
                // otherwise it is sent with the one-day limit.
                if (showingTrackInfo || showingTrackInfoDialog) {
                    maxAge = 0;
                } else {
                    // Expire it after a day.
                    maxAge = 24;
                    maxAge *= 60;
                    maxAge *= 60;
                    maxAge *= 1000;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the stored shuffle and repeat modes and the class name as its id, then
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio517707/playlist_956934_628627_517707";
                expander = expander.fromResources(this, R.array.Audio517707_track_files, R.array.Audio517707_track_titles, R.array.Audio517707_track_descriptions, R.array.Audio517707_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // During a running load a fresh start recomputes expandability, while a restored one
            // keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio517707_track_types, R.array.Audio517707_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // If the running job is an expansion, the spinner shows until PLAYLIST_EXPANDED or an
            // expansion error arrives.
            if (Audio517707_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the accent from the toolbar theme; onToolbarSwatchReady calls this again once
        // a swatch is known.
        applyColorScheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev628627.app956934.R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).setCancelable(true);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so the dialog is
                                // neither saved as showing nor refilled.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops its item.
                        // removeDialog forces a fresh dialog next time, so onPrepareDialog starts
                        // a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and track index are written on every pause, so
        // refreshPlaylistView can restore the list position.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: {
            // Filled only while the dialog is meant to be visible; otherwise the view keeps its
            // previous content.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty or missing title shows the track_has_no_title text.
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) follows the
                    // same rule: its heading, divider and text all show when the value is
                    // non-empty and all become GONE when it is null or empty.
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null)
                            && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackDescription != null)
                            && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
        // Starts the fetch that matches the item type. A live stream gets a remote status query
        // unless its uri failed last time. An asset is opened from the app assets and needs the
        // playlist's folder. Anything else goes through the stream metadata task. Without an item
        // the progress dialog is removed.
        case 3: {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A null uri, or the uri that failed last, skips the query and shows only
                    // title and description.
                    if (differsFromLastBadUrl(item.uri)) {
                        trackInfoItem = item;

                        RemoteMetadataTask.ResultCallback receiver = new RemoteMetadataTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Don't query this stream again until another one is tried.
                                lastBadUrl = item.uri;
                            }
                        };

                        RemoteMetadataTask task = new RemoteMetadataTask(receiver);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else if ((! item.isAsset()) || (playlist != null)) {
                    // An asset is read through the playlist's folder, so a dialog restored before
                    // the playlist has loaded waits; the playlist receiver shows it again then.
                    trackInfoItem = item;

                    // May be called off the UI thread, so it clears the fetch state at once and
                    // posts the dialog swap to the handler. Missing artist, album or year become
                    // empty strings, which hides those sections.
                    TrackInfoListener receiver = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoItem = null;
                            metadataTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String trackTitle = item.title;
                                        String artist = metadata.artist;
                                        String trackArtist = (artist != null) ? artist : "";
                                        String album = metadata.album;
                                        String trackAlbum = (album != null) ? album : "";
                                        String year = metadata.year;
                                        String trackYear = (year != null) ? year : "";
                                        String trackDescription = item.description;
                                        // Only live streams have status text, so the stream
                                        // section stays hidden for these tracks.
                                        String trackShoutcast = "";

                                        Audio517707.this.trackTitle = trackTitle;
                                        Audio517707.this.trackArtist = trackArtist;
                                        Audio517707.this.trackAlbum = trackAlbum;
                                        Audio517707.this.trackYear = trackYear;
                                        Audio517707.this.trackShoutcast = trackShoutcast;
                                        Audio517707.this.trackDescription = trackDescription;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        LocalMetadataTask task = new LocalMetadataTask(receiver);
                        metadataTask = task;
                        try {
                            String asset = item.uri;
                            // The asset path is the folder and the uri joined by a slash, or the
                            // uri alone when the folder is null or empty. For example, folder
                            // music and uri a.mp3 give music/a.mp3.
                            String musicDir = playlist.folder;
                            String assetPath;
                            if ((musicDir != null) && (! "".equals(musicDir))) {
                                assetPath = musicDir + "/" + asset;
                            } else
                                assetPath = asset;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(receiver);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed on the handler's next pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * True only for a non-null uri that differs from the last failing one. For example, with
     * lastBadUrl null any non-null uri gives true, and a null uri always gives false.
     */
    private boolean differsFromLastBadUrl(String url) {
        boolean differs;
        if (url != null) {
            differs = (! url.equals(lastBadUrl));
        } else {
            differs = false;
        }
        return differs;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517707_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Expire it after a day.
                long maxAge = 24;
                maxAge *= 60;
                maxAge *= 60;
                maxAge *= 1000;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Store the last used player type.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev628627.app956934.audio.action.START", null,
                    this, AudioService.class);
            // The START intent always sends player type 0, whatever playerType holds.
            intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and matched by the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev628627.app956934.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (serviceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent within this app's
            // process arrive.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (! Audio517707_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheConnected = false;
        // serviceBinding counts too, so a bind that never completed is still released.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The service connection starts the blinking again after a restart.
        stopTitleBlink();
        // The next start looks these views up again; the time labels are kept.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Publishes a playlist built only from the key, modes and id through the manager's static
     * last-playlist slot, then asks the manager to expand the four resource arrays and save the
     * result to the playlist file. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio517707_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio517707/playlist_956934_628627_517707";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio517707_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio517707_track_files);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio517707_track_titles);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio517707_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio517707_track_types);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517707_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager through its static slot, then starts the save.
     * playlist may still be null at this point.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.action.SAVE", null,
                this, Audio517707_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517707_playlist.json");
        Audio517707_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void startPlaylistLoad(long maxAgeMilli) {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.action.LOAD", null,
                this, Audio517707_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517707_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    /**
     * With a menu item, its action view becomes the progress layout and nothing is left pending.
     * Without one, refreshAnimating records the wish so onCreateOptionsMenu can show the spinner
     * later.
     */
    private void startRefreshSpinner() {
        boolean animating = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            animating = false;
        }
        refreshAnimating = animating;
    }

    private void stopRefreshSpinner() {
        // Removing the action view brings back the plain refresh icon.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Final step for live-stream info. It clears the fetch state, then on the handler removes the
     * progress dialog and builds the track-info text. With real stream info the song title goes
     * under the stream title after a blank line, and the status section lists online or offline,
     * current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle, trackArtist,
                            trackAlbum, trackYear, trackShoutcast, trackDescription;
                    // Compared by identity with the shared empty instance, which stands for no
                    // data and gives a dialog with only title and description.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + nl
                                    + nl + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero online field counts as online.
                        trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackShoutcast += nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackShoutcast += nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackShoutcast += nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackShoutcast += nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    } else {
                        trackTitle = item.title;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackShoutcast = "";
                    }
                    trackDescription = item.description;

                    Audio517707.this.trackTitle = trackTitle;
                    Audio517707.this.trackArtist = trackArtist;
                    Audio517707.this.trackAlbum = trackAlbum;
                    Audio517707.this.trackYear = trackYear;
                    Audio517707.this.trackShoutcast = trackShoutcast;
                    Audio517707.this.trackDescription = trackDescription;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system write-settings screen. If the grant is now
        // present and a request is still pending, the storage-permission step runs next; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            // Check the permissions now. If they were approved, proceed with setting the ringtone.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying is true only with a non-null service, so the service calls in
                // this branch are guarded.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Selects the index on the local playlist, then plays only when the adapter returns an item
     * for it and the audio service is present; before the connection nothing happens, and
     * autoPlayTrack covers that case. If the service isn't bound, the play intent is also used to
     * bind; otherwise the controls are redrawn at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The next title write looks the view up again.
                titleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlayerControls();
                }
            }
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // API 23 and later need the runtime write-settings grant; earlier versions count it as
        // granted.
        boolean granted;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }
        return granted;
    }

    /**
     * Records the pending sound request, then asks through a confirm dialog. OK opens the system
     * write-settings screen for this package with request code 50; any other button or a cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        pendingRequestCode = permissionType;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app956934"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track: {
            Toast toast = Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            handled = true;
            break;
        }
        case R.id.refresh: {
            // Playback state is saved before the expansion replaces the playlist.
            savePlaybackState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        case R.id.share: {
            // Share the current track of the audio service if it has one,
            // otherwise the currently selected playlist item.
            String msg = "";
            boolean servicePrepared = false;
            boolean hasPlaylist = false;
            if (audioService != null) {
                servicePrepared = (audioService.isPrepared());
                if (servicePrepared) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder no_track text doesn't count as a title.
                    if ((title != null) && (title.length() > 0)
                            && (! title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.isRemote())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item.uri;
                    }
                }
            }
            // Without a prepared service, the local selection is described instead, if the
            // playlist has one.
            if (! servicePrepared) {
                if (playlist != null) {
                    if ((playlist.getCurrentIndex() != -1)) {
                        hasPlaylist = true;
                    }
                }
                if (hasPlaylist) {
                    AudioItem item = playlist.getCurrentItem();
                    msg = describeTrack(item);
                }
            }
            // If nothing could be described, the share names the app.
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        default:
            break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }
        return handled;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
        // name and current index into this activity's own preferences. commit writes
        // synchronously, so the values are stored before the pause completes.
        if (layoutManager != null) {
            // Save the scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playbackState = playlist.playbackState.name();
                        editor.putString("playerState", playbackState);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time, with whatever cache callbacks are known, and later
        // only swaps in the new playlist. It scrolls to the saved row, then runs any pending
        // autoplay. A track starts only when the service is stopped, or paused on a different
        // playlist; for example, a service paused on this playlist keeps its paused track.
        // autoPlayTrack is cleared whether or not it played.
        boolean playTrack = false;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this,
                        Audio517707.this,
                        playlist,
                        com.mivorio.dev628627.app956934.R.layout.audio_list_row_audio517707);
                adapter.setCacheCallbacks(pendingCache);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter;
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null) {
                // Without a service the pending autoplay is kept for onServiceConnected.
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        playTrack = (audioService.isStopped()) || (audioService.isPaused() && ! samePlaylist);
                        if (playTrack) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (playlistLoadPending) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        playTrack = (audioService.isStopped()) || (audioService.isPaused() && ! samePlaylist);
                        if (playTrack) {
                            playTrack(0);
                        }
                    } else {
                        // Neither autoplay or playlist loading is pending.
                        return;
                    }
                    playlistLoadPending = false;
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE, default SEQUENTIAL, from the named preferences. The playlist, the
        // service and SEQUENTIAL serve as fallbacks only when no preferences object is available.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String text = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(text);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmText) {
        // Applies the mode to the local playlist and to the service's playlist, saves it and shows
        // the optional toast. The service's copy is reshuffled only when its order differs from
        // the local one, so a service holding the same instance, already shuffled just above,
        // isn't shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean matchesLocalPlaylist;
                    if (playlist != null) {
                        matchesLocalPlaylist = (audioPlaylist.hasSameOrder(playlist));
                    } else {
                        matchesLocalPlaylist = false;
                    }
                    // Only shuffle a separate playlist in the audio service.
                    if (! matchesLocalPlaylist) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((confirmText != null) && (confirmText.length() > 0)) {
            showToast(confirmText);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the idle colour, and SHUFFLE keeps the icon but
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE, default OFF, with the same fallbacks as the shuffle mode.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String text = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String confirmText) {
        // Sets the mode on the service and the local playlist, redraws the indicator, stores the
        // mode, and shows the toast only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((confirmText != null) && (confirmText.length() > 0)) {
            showToast(confirmText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the idle colour, ONE_TRACK the repeat-one icon in the
        // accent, and ALL_TRACKS the plain icon in the accent, applied by the final filter below.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list differs from the local one and isn't the same playlist,
                // nothing is handed over. When it is the same playlist with changed content, the
                // service's current track is found again in the new list so the selection survives
                // the swap.
                if (! audioPlaylist.isEqualTo(playlist)) {
                    if (! audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int seekIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at its current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri. For example, service index 3 holding a different item than the one
                    // playing leads to a search.
                    if ((seekIndex == -1)
                            || (! AudioItem.areSame(audioPlaylist.getItem(seekIndex), audioService.getCurrentItem()))) {
                        AudioItem seekItem = audioService.getCurrentItem();
                        if (seekItem != null) {
                            seekIndex = newPlaylist.indexOf(seekItem);
                            if (seekIndex == -1) {
                                seekIndex = newPlaylist.indexOfUri(seekItem.uri);
                            }
                        } else {
                            seekIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(seekIndex)) {
                        newPlaylist.setCurrentIndex(seekIndex);
                    }
                }
                // The new playlist takes the service's playback state even when no search was
                // needed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes, separate from the
        // per-activity preferences used for scroll and track state.
        return getSharedPreferences("com.mivorio.dev628627.app956934.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onToolbarSwatchReady(int colorSwatch, int iconColor) {
        if (colorSwatch != -1) {
            toolbarColor = colorSwatch;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev628627.app956934.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem;
        SubMenu submenu;

        parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev628627.app956934.R.menu.audio_list_options_menu, menu);

        if (! shareOptionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Refresh
        if (needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text is still saved and
        // shown again after recreation.
        statusText = text;
        View view = titleView;
        if (view == null) {
            view = findViewById(R.id.track_title);
            titleView = (TextView) view;
        }
        if (view != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        View view = currentTimeView;
        if (view == null) {
            view = findViewById(R.id.time_current);
            currentTimeView = (TextView) view;
        }
        if (view != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        View view = totalTimeView;
        if (view == null) {
            view = findViewById(R.id.time_total);
            totalTimeView = (TextView) view;
        }
        if (view != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds an equivalent playlist, whether or not audio is actually
        // playing.
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the caller reports playing and the service holds this playlist;
        // play shows in every other case.
        boolean isPlaylistPlaying = playing;
        if (isPlaylistPlaying) {
            isPlaylistPlaying = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTitleBlink() {
        // Runs only once the time label has been looked up, and leaves it visible so a stop during
        // the hidden phase doesn't leave it blank.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; otherwise the single toast's text is replaced and
        // shown.
        if ((msg != null) && (msg.length() > 0)) {
            Toast toast = this.toast;
            if (toast == null) {
                // Created empty so the text can be changed later.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast = toast;
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE means
        // the device has no phone radio.
        boolean hasTelephony;
        int phoneType;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaylistPlaying()) {
                ; // Ignore if for another playlist. (The audio service is used for all player activities.)
            } else if ("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, because
                // valueOf accepts only exact names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Playing: {
                    // A full rebind re-reads duration and position and restarts the progress
                    // updater that stopped when playback paused.
                    bindPlayerControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }
                // While preparing, the title comes from the service, pause shows, and progress
                // returns to zero.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                case Stopped: {
                    // The seek bar may have been dropped in onStop, so it is found again before
                    // being reset.
                    if (seekBar == null) {
                        View view = findViewById(R.id.seekbar);
                        seekBar = (SeekBar) view;
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // A real title is blanked on stop, but a no_track title is kept.
                    if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                }
                default:
                    break;
                }
                // The currently playing color may have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app956934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev628627.app956934.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty one is blanked while the service is
                // stopped, unless the title already reads no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if (audioService != null) {
                        // When stopped, don't show the previous title.
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && (! statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev628627.app956934.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
                // Errors replace the title text, which bindPlayerControls then keeps because it
                // isn't no_track.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Matches the two SetRingtoneService broadcasts, but neither changes anything here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the audio service has no playlist or is playing this one.
                boolean playlistChanged = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist arrives through the manager's static slot rather than the intent;
                // null means nothing is adopted.
                Playlist intentPlaylist = Audio517707_PlaylistManager.getLastPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the adopted playlist back through the manager.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlayerControls();
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    // A track-info dialog restored while the playlist loaded starts its fetch now.
                    if ((trackInfoItem != null) && (metadataTask == null)) {
                        // Reopens the progress dialog for a fetch that was waiting on the
                        // playlist, as an asset's folder comes from it.
                        showDialog(3);
                    }
                }
            } else if ("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the audio service has no playlist or is playing this one.
                boolean playlistChanged = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio517707_PlaylistManager.getLastPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if ((trackInfoItem != null) && (metadataTask == null)) {
                        showDialog(3);
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev628627.app956934.Audio517707.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant exactly.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517707_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
