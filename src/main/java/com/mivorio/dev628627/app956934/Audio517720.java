/*
 * Shows a list of audio tracks defined by resource arrays and drives their playback, caching,
 * sharing and use as system sounds from one screen. The playlist is either built straight from the
 * arrays in onCreate or, when the arrays call for expansion, loaded, expanded and saved by
 * Audio517720_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so every handler that touches
 * audioService or cacheService allows for null. Once the cache service connects, PlaybackCacheTask
 * reconciles cache entries with the disk and with the playback state, then redraws the list.
 */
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

/**
 * The activity is its own click listener for the control bar and receives row clicks and context
 * menu setup from AudioListAdapter. The playlist field is the shared model: the adapter, the audio
 * service and the cache task all read it, and when the service connects holding an equal list, the
 * field is switched to the service's own Playlist object.
 */
public class Audio517720 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Background reconciliation of the cache entries of every track in owner.playlist. There is no
     * constructor, so owner must be assigned before execute(), as the cache connection does.
     * doInBackground returns true when any entry's flag or status was changed, and onPostExecute
     * then redraws the list. There are two passes: with the audio service bound it also stops
     * stale play states and mirrors the live one; without it only the disk checks run.
     */
    final class PlaybackCacheTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Assigned by the creator right after construction; doInBackground and onPostExecute
         * dereference it without a null check.
         */
        Audio517720 owner;

        @Override
        protected final Boolean doInBackground(Object[] items) {
            Playlist playlist = owner.playlist;
            boolean itemUpdated = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so onPostExecute leaves the list untouched.
            if(playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change made while the loop is running
                // only takes effect with the next task.
                boolean saveToDisk = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    // When the service plays another playlist, no item here is treated as current:
                    // currentAudioItem becomes AudioItem.empty(), and every branch that uses
                    // isCurrentItem also requires isCurrentPlaylist.
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = owner.playlist.size();
                    // isCancelled() is checked before each item, so cancel(true) from onStop ends
                    // the pass between tracks rather than in the middle of one track's updates.
                    for(int ix = 0; ix < numTracks && !isCancelled(); ++ix) {
                        AudioItem audioItem = owner.playlist.getItem(ix);
                        if(audioItem != null) {
                            // Using the audio URI as file name and tracking key.
                            String audioFilename = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            // Untracked URIs skip the cache bookkeeping below, but the current
                            // item still reaches the play-state sync further down, which calls
                            // setItemStatus on it whether or not it was tracked.
                            if(owner.cacheService.isTracked(audioFilename)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(audioFilename);
                                // A keep-offline entry loses its flag when caching is off or its
                                // file is gone. Example: with caching disabled and the file still
                                // present, the flag is cleared anyway, because saveToDisk is false
                                // and the whole condition is negated.
                                if(cacheItem.keepOffline) {
                                    if(!(saveToDisk && owner.isCachedFileOnDisk(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(audioFilename, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if(saveToDisk && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(audioFilename, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(audioFilename, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemUpdated = true;
                                }
                                // status is taken from the cacheItem fetched before the changes
                                // above and decides the second round of handling: re-queueing a
                                // queued download or stopping a stale play state.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // With autoDownloadEnabled on, a QUEUED entry is passed to
                                // queueDownload again, but only if it is still downloadable and
                                // not a live stream.
                                if(autoDownloadEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setItemStatus(audioFilename, CacheItem.CacheItemStatus.STOPPED);
                                    itemUpdated = true;
                                }
                            }
                            // The service state takes precedence over what the cache recorded:
                            // playing maps to STREAMING or PLAYING depending on isStreaming(),
                            // paused maps to PAUSED, and any other state leaves the status as set
                            // above.
                            if(isCurrentPlaylist && isCurrentItem) {
                                // Keep visible status of the cache service in sync with the state of the audio service.
                                if(owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemStatus(audioFilename, owner.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                                    itemUpdated = true;
                                }
                                else if(owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(audioFilename, CacheItem.CacheItemStatus.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the disk checks run; no play status is
                    // touched, since there is no playback state to compare it with.
                    int numTracks = owner.playlist.size();
                    for(int ix = 0; ix < numTracks && !isCancelled(); ++ix) {
                        AudioItem audioItem = owner.playlist.getItem(ix);
                        if(audioItem != null) {
                            // Using the audio URI as a file name and as a tracking key.
                            String audioFilename = audioItem.uri;
                            if(owner.cacheService.isTracked(audioFilename)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(audioFilename);
                                if(cacheItem.keepOffline) {
                                    // The keep-offline file is present and caching is on, so
                                    // nothing changes and continue skips the itemUpdated mark.
                                    if(saveToDisk && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(audioFilename, false);
                                }
                                else {
                                    // Entries that are neither keep-offline nor DOWNLOADED, such
                                    // as QUEUED or PLAYING ones, are left alone in this pass.
                                    if(cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(saveToDisk && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(audioFilename, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(audioFilename, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                // Reached only after one of the changes above; every continue in
                                // this loop jumps past it.
                                itemUpdated = true;
                            }
                        }
                    }
                }
            }
            // onPostExecute unboxes this; it is true if at least one entry changed in either pass.
            return new Boolean(itemUpdated);
        }

        /**
         * After cancel(true), AsyncTask calls this instead of onPostExecute, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean itemUpdated) {
            // isCancelled() is checked again because the task may be cancelled after
            // doInBackground finished; the recycler view and its adapter may also not exist yet.
            if(!isCancelled() && itemUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    // The whole list is redrawn because the task does not record which rows
                    // changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last swatch other than -1 from onToolbarSwatchReady and becomes the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * The text last shown as the track title. setTrackTitle records it even when the title view is
     * missing, and it survives recreation under the "StatusText" key.
     */
    private String statusText;
    /**
     * Null until playbackConnection connects and again after onDestroy; onServiceDisconnected
     * keeps the reference and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private Audio517720.PlaybackCacheTask cacheTask;
    private View trackInfoView;
    /**
     * This scroll offset and the trackInfo strings below hold the content of the track-info dialog
     * (id 2); showTrackInfo fills them and onSaveInstanceState stores them so a recreated activity
     * can show the dialog again. The offset is captured only while the dialog is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching. Non-null means a fetch is
     * running or waiting for the playlist to load; it is saved as a parcelable so the fetch
     * restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The metadata fetch in progress, if any; cancelled on destroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    MetadataTaskBase metadataTask;
    /**
     * The last live stream URI whose status page could not be read; hasNewUrl compares against it
     * so that stream is not fetched again. volatile makes a write from the metadata task's error
     * callback visible to whichever thread reads it next.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays need expansion through Audio517720_PlaylistManager; it then
     * drives saving in onStop, reloading in onRestart and the spinner handling for the refresh
     * action.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before onCreateOptionsMenu runs and whenever the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed, so onCreateOptionsMenu can show
     * it later; kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Null until built in onCreate or delivered by the playlist manager; most handlers check it
     * first.
     */
    private Playlist playlist;
    private CacheCallbacks cacheCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up.
     */
    int appNameRes = -1;
    /**
     * The sound request waiting for a permission: type 1 to 3 as in setAsSound, and the track
     * index. -1 means none, and every path that finishes or abandons the request resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at the same value and are replaced by applyColors once a theme or toolbar
     * color is known.
     */
    private int iconColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound tracks a live connection and serviceBinding an outstanding bindService; onStop
     * unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries in the context
     * menu and in their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between showing the toolbar share action and removing it.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the elapsed-time blink; each blinkTimer tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both playlist and service are ready, from the "AutoPlayTrack" intent
     * extra. -1 means none; whichever of onServiceConnected or refreshList gets to it first resets
     * it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            // The binder is cast to LocalServiceBinder and the service taken from its reference;
            // the checks below allow for that yielding null.
            audioService = (AudioService)((LocalServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it shows whatever the
            // service was already playing.
            refreshPlaybackUi();
            if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciliation needs both a playlist and the service; without a playlist,
            // refreshList handles autoplay once the playlist arrives.
            if(playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if(audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service holds a non-empty playlist that isSameAs ours, the activity
                    // adopts the service's object and hands it to the adapter, so activity,
                    // adapter and service share one Playlist. A different non-empty list in the
                    // service is left alone. Only a null or empty service list gets ours pushed
                    // in. Autoplay is switched off in both changing cases.
                    if(playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over playFirstTrack, and both are cleared
                // afterwards so the chosen track starts only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if(playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are updated even when no playlist exists yet, using the stored modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared: audioService still points at the old service and
            // serviceBinding stays set, so onStart does not bind again, but onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            // Same cast as the playback connection; unlike there, the result is used without a
            // null check.
            cacheService = (AudioCacheService)((LocalServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // selectCache runs before loadAndMerge, so the merge is applied while
            // "audio_cache.dat" is the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio517720_cache.dat");
            // The service itself serves as the adapter's cache callbacks; an adapter created later
            // receives them in refreshList.
            cacheCallbacks = cacheService;
            if(recyclerView.getAdapter() != null) {
                ((AudioListAdapter)recyclerView.getAdapter()).setCacheCallbacks(cacheCallbacks);
            }
            // A fresh reconciliation task starts on every connection, which happens once per
            // onStart; onStop cancels it.
            cacheTask = new PlaybackCacheTask();
            cacheTask.owner = Audio517720.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // cacheService keeps its reference after a disconnect; only the bound flag and the
            // callbacks field are cleared.
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Each tick shows the elapsed time when blinkOn was true and hides it when false, then flips
     * blinkOn, giving an on/off cycle at the timer's rate. Ticks do nothing until setCurrentTime
     * has found the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                final int blinkVisibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(blinkVisibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then reposts itself every 1000 ms while the service
     * is playing. The loop ends when playback stops or when onStop sets seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String timeString;
                    // A position of -1 means none is known; it is still passed to setProgress,
                    // which ProgressBar clamps to its minimum, and the label shows "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The remaining steps run in order: control bar stub, button listeners, list, saved state,
        // intent extras, playlist, audio stream, ad, display rotation and colors.
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio517720_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated layout keep its own root id instead of
            // taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if(musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not already cached, the same pattern
        // updatePlayPauseButtons uses.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size, so it skips
        // relayout of itself on item updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the not-yet-resolved marker set by the field initializer.
        if(appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResource(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
        // must match those used there.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info even when the info dialog itself was
            // not showing, which changes the load age passed below.
            if(pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // The restored title is shown at once; refreshPlaybackUi may replace it once the
                // service reports.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null) {
            // Read on every creation, including recreation, so a still-unconsumed autoplay request
            // survives a rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // Three starts are possible: manager idle and arrays expandable, load the saved playlist;
        // manager idle and arrays plain, build the playlist here; manager busy, wait for its
        // broadcast.
        if(!Audio517720_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517720_track_types, R.array.Audio517720_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved playlist up to 86,400,000 ms old, 24 × 60 × 60 × 1000,
                // one day; with a track-info dialog shown or pending it passes 0 instead. Example:
                // a fresh launch with no saved state passes 86400000L.
                startLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // The playlist is built synchronously from the four resource arrays so refreshList
                // can fill the adapter right away; the key, modes and id match those in
                // expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio517720/playlist_956934_628627_517720";
                builder = builder.fromResources(this,
                                    R.array.Audio517720_track_files,
                                    R.array.Audio517720_track_titles,
                                    R.array.Audio517720_track_descriptions,
                                    R.array.Audio517720_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the refresh flags are only recomputed on a fresh start;
            // after recreation the saved values stand. The playlist itself arrives later through
            // PlaylistManagerReceiver.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio517720_track_types, R.array.Audio517720_track_files);
            }
            if(Audio517720_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now; refreshItem is still null here, so it is
                // remembered until the menu exists.
                showRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColors to derive the text color from the toolbar theme;
        // onToolbarSwatchReady later repeats the call with a real color.
        applyColors(-1);
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so true is returned; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * NONE does, so devices without telephony hide the ringtone entry.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the control bar background as it is, while icon and text colors
        // are still applied below.
        if(swatch != -1) {
            toolbarColor = swatch;
            LinearLayout mcl = (LinearLayout)findViewById(R.id.music_controls);
            if(mcl != null) {
                mcl.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    // A text color of -1 means: derive it from the toolbar theme.
    private void applyColors(int textColor) {
        // When textColor is -1 and the toolbar theme attribute resolves to 0, iconColor keeps its
        // previous value.
        if(textColor == -1) {
            int color_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(color_theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, color_theme));
                iconColor = textColor;
            }
        }
        else {
            iconColor = textColor;
        }
        // dimColor defaults to iconColor and becomes the theme's secondary text color when a theme
        // exists; it marks the off state of the shuffle and repeat indicators.
        dimColor = iconColor;
        int color_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(color_theme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, color_theme), iconColor);
        }
        // Play, pause, prev, next, the title and both time labels take iconColor; shuffle and
        // repeat start dimmed until updateModeIndicators sets their real state.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517720_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState has already stored pendingTrack when the activity is being
        // recreated, so the fetch is cancelled and the pending item dropped here without losing
        // it.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and current track each time the activity leaves the
        // foreground.
        savePrefs();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited: status EXPANDED starts another expansion, SAVED
        // starts a load accepting data up to one day old, and any other status leaves the playlist
        // as it is.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517720_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                startLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start so a preference change takes effect when
        // returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while a bind is outstanding. It is reset only
        // in onStop.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app956934.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it
        // unconditionally, so these two calls must stay paired.
        bindService(new Intent("com.mivorio.dev628627.app956934.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null, which is what lets the next start register again.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows whatever state is known so far; if the service is not yet bound the controls
        // reset, and onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and not while the manager reports saving or
        // expanding.
        if(playlistExpandable && !Audio517720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // cacheBound is cleared here directly because onServiceDisconnected is not called for an
        // unbind made by the client.
        unbindService(cacheConnection);
        cacheBound = false;
        // A bind still pending, or one whose service disconnected, is undone as well.
        if(serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The service connection starts the blinking again after a restart.
        stopTimeBlink();
        // Clearing the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after restart; a null seekBar also ends the progressRunnable loop.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon, or removed from the menu
        // entirely.
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // If showRefreshProgress ran before the menu existed, startProgressWhenReady asks for the
        // spinner now that refreshItem is known.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and menu with false, after this menu has
        // been set up.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the setAsSound type, so codes 1, 2 and 3 map to ringtone,
        // notification and alarm; a denied grant or an empty result array does nothing.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4,
                    // matching setAsSound's own mapping.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after any result, including request codes this activity does
        // not handle.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // 50 is the request code used for the write-settings screen. On return the grant is
        // checked again and, when given, the stored request is replayed through setAsSound, which
        // may still ask for storage permission.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    setAsSound(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(final String msg,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; dismissing
        // by back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(final int type,
                                      final int trackIndex) {
        // The request is stored first so onActivityResult can replay it; the positive button opens
        // the system write-settings screen for this package with request code 50, and negative or
        // cancel drop the request.
        pendingType = type;
        pendingIndex = trackIndex;
        final String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(final DialogInterface dialog,
                                                     final int which) {
                                     switch(which) {
                                         case DialogInterface.BUTTON_POSITIVE: {
                                             Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                             intent.setData(Uri.parse("package:com.mivorio.dev628627.app956934"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default: {
                                             pendingType = -1;
                                             pendingIndex = -1;
                                             break;
                                         }
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(final DialogInterface dialog) {
                                     pendingType = -1;
                                     pendingIndex = -1;
                                 }
                             });
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper decides reachability using the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo result) {
        // May be reached from metadata task callbacks. The task and pending item are cleared at
        // once, while all dialog work is posted to the main thread, where the spinner is removed
        // and the info dialog shown.
        metadataTask = null;
        pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    String msg;
                    // != compares references, so only the exact object ShoutcastInfo.empty()
                    // returns counts as no server data. With data, the song is appended after two
                    // line separators: item title "Station" and song "Tune" give "Station", a
                    // blank line, then "Tune".
                    if(result != null && result != ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        String trackTitle = result.getSongTitle();
                        if(trackTitle.length() > 0) {
                            trackInfoTitle += eol + eol + trackTitle;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each a formatted string resource.
                        msg = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        msg = "";
                    }
                    trackInfoShoutcast = msg;
                    // Artist, album and year are blanked, so on this path those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: each id is built here once and then reused until removeDialog, while
        // onPrepareDialog runs on every showDialog. The spinner (3) is removed after each use, so
        // each showDialog(3) rebuilds it and starts a new fetch.
        switch(id) {
            case 2: {
                // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, forgets the pending item and removes the
                // dialog so it is rebuilt next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        pendingTrack = null;
                        removeDialog(3);
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Each section below (artist, album, year, server status, description) follows one
                // rule: heading, divider and text are shown only when the value is non-empty;
                // otherwise all three are GONE.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        // A null or empty title falls back to track_has_no_title.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY restores the offset saved before recreation
                            // and is 0 for a fresh dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Preparing the spinner starts the fetch: live streams use RemoteMetadataTask,
                // assets LocalMetadataTask, all other items StreamMetadataTask. Each result ends
                // in showTrackInfo, which swaps the spinner for the info dialog.
                final AudioItem audioItem = pendingTrack;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadUrl is not fetched again; the
                        // info opens with empty server data.
                        if(hasNewUrl(audioItem.uri)) {
                            pendingTrack = audioItem;
                            // The callback passes the result straight to showTrackInfo, which
                            // posts its UI work to the main thread.
                            RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.ResultCallback() {
                                @Override
                                public void onResult(final ShoutcastInfo result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // -3 (not a status page) and -1 (unreadable) mark the URI as
                                    // bad, so it is not fetched again.
                                    if(code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            metadataTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            // Known bad link; show the info without fetching metadata.
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        return;
                    }
                    if(audioItem.isAsset() && playlist == null) {
                        // An asset is read through the playlist's folder, so a dialog restored
                        // before the playlist has loaded waits; the playlist receiver shows it
                        // again then.
                        return;
                    }
                    pendingTrack = audioItem;
                    // Assets and other items report through Audio517720TrackInfoListener, built
                    // around this activity and the item.
                    TrackInfoListener callbacks = new Audio517720TrackInfoListener(this, audioItem);
                    if(audioItem.isAsset()) {
                        LocalMetadataTask task = new LocalMetadataTask(callbacks);
                        metadataTask = task;
                        try {
                            String name = audioItem.uri;
                            String folderPath = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens "a.mp3" directly.
                            String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + name : name;
                            task.execute(getAssets().openFd(path));
                        }
                        catch(IOException e) {
                            // When the asset cannot be opened, the dialog still opens, with empty
                            // server data, through a posted showTrackInfo.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    StreamMetadataTask task = new StreamMetadataTask(callbacks);
                    metadataTask = task;
                    task.execute(audioItem.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so the spinner is removed; the
                // removal is posted to run after the current prepare call.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {
        // Group id encodes the action and item id the track index: 6 info, 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share. An invalid index adds nothing.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only when the index yields a real item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if(ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index set in onCreateContextMenu; -1 marks items from
        // other menus, which the superclass handles.
        final int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing the spinner makes onPrepareDialog read pendingTrack and start the fetch.
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem curItem = playlist.getItem(trackIndex);
                if(curItem != null) {
                    curItem.type.isLiveStream();
                    pendingTrack = curItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 pass their group id as the sound type to setAsSound, detouring through the
        // write-settings screen when that permission is missing. Groups 11 to 19 are handled here
        // as well, although onCreateContextMenu adds none of them. A case that breaks out still
        // ends with true.
        switch(groupId) {
            case 1: {
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setAsSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setAsSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setAsSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            // Make it easy for user to listen to same track.
                            String msgText = getListeningText(audioItem);
                            if(msgText.length() == 0) {
                                // When the item yields no text, the share message names the app
                                // instead.
                                msgText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msgText);
                        }
                        else {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when ready.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so with flags 0 a reused request
                        // code would return an existing PendingIntent carrying old extras; each
                        // PendingIntent here takes its own code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        // The play request carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a nested
                        // PendingIntent that loads the saved playlist file; it travels to the
                        // cache service with the download.
                        Intent intentPlay = new Intent("com.mivorio.dev628627.app956934.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        intentPlay.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", trackIndex);
                        intentPlay.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            intentPlay.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intentPlay.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio517720_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intentPlay.putExtra("com.mivorio.dev628627.app956934.extra.TITLE", title);
                        }
                        Intent intentReload = Audio517720_PlaylistManager.createLoadIntent(this, "Audio517720_playlist.json");
                        intentPlay.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), intentReload, 0));
                        PendingIntent pintPlay = PendingIntent.getService(this, requestCode, intentPlay, 0);
                        if(pintPlay != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // service is started with a DOWNLOAD action carrying the URI, the
                            // autoplay flag and the same PendingIntent.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pintPlay);
                            }
                            else {
                                Intent intentCache = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                intentCache.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                intentCache.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", true);
                                intentCache.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", pintPlay);
                                startService(intentCache);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        int msgId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same two routes as download-and-play, but with autoplay false and no
                        // play request.
                        if(cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intentCache = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        intentCache.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                        intentCache.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false);
                        startService(intentCache);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling requires the bound service; there is no intent route for it.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                if(audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the row is its current index; otherwise the case breaks and the method still
                    // returns true.
                    boolean bSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(bSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if(audioService != null && playlist != null) {
                    boolean bSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(bSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // Rewind the track to its start.
                if(audioService != null && playlist != null) {
                    // For the current item the service seeks to 0 and the cached progress resets;
                    // for any other item only the cached progress resets. The list redraws in both
                    // cases.
                    boolean bCallUpdate = false;
                    boolean bSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(bSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        bCallUpdate = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        bCallUpdate = true;
                    }
                    if(bCallUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI to the service.
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intentCache = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        intentCache.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                        startService(intentCache);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if(index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // Play always pushes this playlist into the service and starts its current index,
                // or 0 without a playlist; startIndex is reset first.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service; otherwise
            // they only move the local selection and redraw, without starting playback.
            // isPlaylistPlaying guarantees audioService is non-null in the service branch.
            if(isPlaylistPlaying()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next) {
            if(isPlaylistPlaying()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as on
            // and switches off.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed by
            // a toast.
            switch(getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        SubMenu submenu = null;
        // The radio items in the shuffle and repeat submenus are checked to match the stored
        // modes; a missing item or submenu is skipped.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                int idOption = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(idOption);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF and any mode not listed below check repeat_mode_off.
                int idOption = R.id.repeat_mode_off;
                switch(repeat) {
                    case ONE_TRACK: {
                        idOption = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idOption = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = submenu.findItem(idOption);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean bHandled = false;
        // Handled items return true; the shuffle items change the mode but leave bHandled false,
        // so the superclass also receives them.
        switch(itemId) {
            case R.id.goto_current_track: {
                bHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
                bHandled = true;
                // Save list scroll position.
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    bHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    bHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    bHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share: {
                bHandled = true;
                String shareText = "";
                // A prepared service supplies the now-playing text, skipped when it equals
                // no_track, followed by the current item's URI when remote, joined by a space.
                // Otherwise the playlist's current item is described by getListeningText, and with
                // nothing left the app label is used.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                bHandled = true;
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                break;
        }
        if(!bHandled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        // Every key written here is read back in onCreate; pendingTrack is stored only when set,
        // so a missing key restores as null.
        super.onSaveInstanceState(savedState);
        if(pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    private void refreshPlaybackUi() {
        // Re-finds the seek bar, then either mirrors the service, when it holds this playlist, or
        // resets every control to idle. onStart, onServiceConnected, playTrack and both receivers
        // call it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // An unprepared service leaves the bar enabled at 0 without duration or time
                // labels.
                if(audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no view was cached, no text
                    // was recorded or it still says no_track, so an error text shown by the
                    // receiver is not overwritten.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTimeString;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    String totalTimeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTimeString);
                    // The progress loop starts only while playing; a later Playing broadcast calls
                    // this method again and restarts it.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist is in the service, but the time label follows the drag whenever the
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlaylistPlaying()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: bar disabled at 0, play button, zero times, no_track title, blink
                // stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button is shown only when playing and the service holds this playlist; in
        // every other case the play button is the visible one.
        boolean displayPauseButton = isPlaying && isPlaylistPlaying();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(displayPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(displayPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whatever its state, paused and stopped
        // included.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(final String timeString) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileOnDisk(final String pathToFile) {
        // Requires a bound cache service and a non-empty name; existence is tested on the
        // service's full cached path, not on the name. The cache task calls this from its worker
        // thread.
        return cacheService != null && pathToFile != null && pathToFile.length() > 0
                && new File(cacheService.getCachedPath(pathToFile)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void mergeServicePlaylist(final Playlist newPlaylist) {
        // When the service's playlist already equals ours, its track position is not touched; only
        // playbackState is copied and the new list is handed over. When it differs and has another
        // id, this returns without calling setPlaylist, so the service keeps playing its own list.
        if(audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                // prepareComparison is called before isEqualTo, which compares the service's list
                // with the activity's current playlist field, not with newPlaylist.
                Playlist.prepareComparison();
                if(!audioPlaylist.isEqualTo(playlist)) {
                    if(!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the stored index no longer points at the service's current item, that
                    // item is looked up in the new list, first by identity and then by URI.
                    // Example: an item at position 5 of the new list makes 5 the current index; a
                    // miss leaves -1, which isValidIndex rejects.
                    int trackPos = audioPlaylist.getCurrentIndex();
                    if(trackPos == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackPos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackPos = newPlaylist.indexOf(currentItem);
                            if(trackPos == -1) {
                                trackPos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackPos = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackPos)) {
                        // Position on this track, but do not start playback.
                        newPlaylist.setCurrentIndex(trackPos);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it equals ours.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar, but only while the service holds this
     * playlist; events about another playlist are dropped.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            if(!isPlaylistPlaying()) {
                // Our playlist isn't currently loaded into the service, so ignore the event.
                return;
            }
            if("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once and resets the time; Stopped resets
                    // and blanks the title unless it says no_track; Playing refreshes everything,
                    // restarting the progress loop; Paused shows play and blinks the time. Every
                    // state change then redraws the list.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev628627.app956934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Don't report text that arrives after playback has stopped.
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev628627.app956934.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                final String errorText = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            if(!"com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app956934.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            // The loaded playlist is read from Audio517720_PlaylistManager.getCurrentPlaylist(),
            // not from the intent.
            final String action = intent.getAction();
            if("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before the playlist is replaced: true when the service
                // has no playlist or holds the old one. The modes are read from preferences so the
                // loaded list keeps the user's choices.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio517720_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // After loading, the playlist is written back through the manager.
                    savePlaylist();
                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service holding this playlist restarts the time blink, as in
                    // onServiceConnected.
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    // A track-info dialog restored while the playlist loaded starts its fetch now.
                    if(pendingTrack != null && metadataTask == null) {
                        showDialog(3);
                    }
                }
            }
            else if("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and save playlist.
                expandPlaylist();
            }
            else if("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but not saved here, because expandPlaylist asked the manager to
                // save after expanding; the spinner is hidden whether or not a playlist arrived.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio517720_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if(pendingTrack != null && metadataTask == null) {
                        showDialog(3);
                    }
                }
                hideRefreshProgress();
            }
            else if("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusCode = intent.getStringExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes
                    // the UI, by hiding the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // The type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void setAsSound(final int type,
                            final int trackIndex) {
        // The request is stored first so the asynchronous permission paths can replay it; with
        // storage permission already granted the sound is set at once and the request cleared.
        pendingType = type;
        pendingIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is explained in a dialog first; otherwise the
            // system prompt opens directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                   "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(final DialogInterface dialog,
                                                             final int which) {
                                             switch(which) {
                                                 case DialogInterface.BUTTON_POSITIVE: {
                                                     // The request code is pendingType, so
                                                     // onRequestPermissionsResult maps it back to the
                                                     // sound type.
                                                     ActivityCompat.requestPermissions(Audio517720.this,
                                                                                       new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                                       pendingType);
                                                     break;
                                                 }
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default: {
                                                     pendingType = -1;
                                                     pendingIndex = -1;
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(final DialogInterface dialog) {
                                             pendingType = -1;
                                             pendingIndex = -1;
                                         }
                                     });
            }
            else {
                // Callback is onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  type);
            }
        }
        else {
            // Types 1, 2 and 3 map to RingtoneManager types 1, 2 and 4; any other value does
            // nothing.
            switch(type) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // The type is the ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound.
    private void setRingtone(final int position,
                             final int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage, a
        // toast naming the sound type is shown.
        boolean sdcard = "mounted".equals(Environment.getExternalStorageState());
        if(sdcard) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null) {
                    // Live streams, and on devices without a phone ringtones, are rejected with a
                    // toast before SetRingtoneService is started.
                    if(audioItem.type.isLiveStream()) {
                        int msgId = R.string.unable_to_set_live_stream;
                        String msg = getString(msgId, getTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        int msgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the ringtone type;
                    // its broadcasts go to SetRingtoneReceiver.
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svcIntent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svcIntent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svcIntent);
                }
                else {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Report that external storage is not available.
            int msgId = R.string.unable_to_set_no_external_storage;
            String msg = getString(msgId, getTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other; setRingtone receives its type from setAsSound or the permission result, both of which
     * map to these three.
     */
    private String getTypeName(final int type) {
        int typename;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typename = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typename = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typename = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typename);
    }

    private void playTrack(final int index) {
        if(playlist != null) {
            // The playlist index moves even when playback cannot start. The item comes from the
            // adapter, so without an adapter or service nothing is played.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next title update look the view up again.
            titleView = null;
            // When the service reference exists but the connection dropped, the same play intent
            // is reused for a fresh bind and the UI refresh is left to onServiceConnected.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts; a URI is appended after a
     * space when isRemote holds. Example: title "Song", artist "Band", no album, year "1999" gives
     * "Song (Band, 1999)". Without a title the URI alone is used, and the result is wrapped in
     * listening_to unless it is empty.
     */
    private String getListeningText(final AudioItem audioItem) {
        String audioName = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artistString = audioItem.artist;
                String albumString = audioItem.album;
                String yearString = audioItem.year;
                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artistString;
                        if(hasAlbum) {
                            title += ", " + albumString;
                        }
                        if(hasYear) {
                            title += ", " + yearString;
                        }
                    }
                    else if(hasAlbum) {
                        title += albumString;
                        if(hasYear) {
                            title += ", " + yearString;
                        }
                    }
                    else if(hasYear) {
                        title += yearString;
                    }
                    title += ")";
                }
                if(audioItem.isRemote()) {
                    // The title is non-empty here, so a remote item gets a space and then its URI;
                    // example: title "Song", no details, remote, gives "Song" followed by the URI.
                    audioName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    audioName = title;
                }
            }
            else {
                final String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    audioName = audioItem.uri;
                }
            }
        }
        // An empty result stays "", so callers can supply their own fallback text.
        return audioName.length() > 0 ? getString(R.string.listening_to, audioName) : "";
    }

    /**
     * True for any non-null URI that differs from the last one recorded as bad. While lastBadUrl
     * is null, every non-null URI counts as new.
     */
    private boolean hasNewUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and brightens it with iconColor; SEQUENTIAL and any
        // other mode reset the drawable and dim it.
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {
        // The local playlist and the service's are both updated and shuffled for SHUFFLE. The
        // service list is shuffled only when its order differs from ours, so a service holding the
        // same object is not shuffled twice.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist != null) {
                    if(!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, before the indicator and toast steps that follow.
                editor.commit();
            }
        }
        // Button toggles pass a message; menu choices pass null and show no toast.
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with iconColor,
        // while OFF and any other mode use dimColor.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message) {
        // The service, the local playlist, the indicator and the stored preference are all
        // updated, so a later getRepeatMode returns this mode.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored modes, not the playlist's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(final String message) {
        // One Toast is reused, so rapid toggles replace its text instead of queueing several
        // toasts.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws if the stored string is not a
     * RepeatMode name. Only when preferences are unavailable does it fall back to the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if(mode == null) {
            if(playlist != null) {
                return playlist.repeatMode;
            }
            if(audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored name, defaulting to SEQUENTIAL; otherwise playlist,
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if(mode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Modes live in this named file, separate from getPreferences, which savePrefs and refreshList
     * use for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628627.app956934.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    private void startTimeBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Does nothing until the time view has been found; stopping also forces the view visible
        // so it never stays hidden mid-blink.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setter, set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio517720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517720_playlist.json");
        Audio517720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit is passed through unchanged; onCreate passes one day or 0, onRestart one day.
     */
    private void startLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio517720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517720_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The builder carries no track resources, only the key, modes and id that onCreate uses, so
     * expanded and directly built playlists share an id. The resource arrays travel as extras, and
     * the manager is asked to save when done.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio517720_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio517720/playlist_956934_628627_517720";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio517720_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517720_track_files);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517720_track_titles);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517720_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517720_track_types);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517720_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Make user aware that something is happening.
        showRefreshProgress();
    }

    /**
     * Before the options menu exists refreshItem is null, so the request is remembered in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        }
        else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Clearing startProgressWhenReady also cancels a spinner still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners and
        // attaches cacheCallbacks, which stay null until the cache service connects; later calls
        // only swap the playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio517720));
            ((AudioListAdapter)recyclerView.getAdapter()).setCacheCallbacks(cacheCallbacks);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Restores the first fully visible row stored by savePrefs, 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. Example: paused on this same playlist, nothing
                // starts and the paused track is kept.
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not the track was started.
                autoPlayTrack = -1;
            }
            else {
                // Without an autoplay request or playFirstTrack set, the method ends here, leaving
                // playFirstTrack as it is.
                if(!playFirstTrack) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * The first fully visible row is stored, or 0 when none is fully visible. playbackState.name()
     * is called unguarded, so the playlist's playbackState must be non-null here.
     */
    private void savePrefs() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION, -1 when no row is fully visible, is stored as 0.
            firstVisible = (firstVisible == RecyclerView.NO_POSITION) ? 0 : firstVisible;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        // The current index is stored as returned, -1 included, next to the state
                        // name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
