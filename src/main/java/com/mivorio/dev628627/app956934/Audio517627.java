/*
 * An activity that lists a playlist of audio tracks in a RecyclerView and drives a bound
 * AudioService with start-service intents for play, pause, stop and skip, plus direct calls for
 * seeking and playlist hand-over. The list is either built at once from four resource arrays or,
 * when expandable, loaded or expanded by Audio517627_PlaylistManager, which reports back through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds the audio
 * and cache services and registers three receivers, and onStop undoes all of it; the audio
 * connection merges this screen's list with the service's and runs any queued autoplay. A bound
 * AudioCacheService plus CacheSyncTask reconcile each row's cache state, and the row context menu
 * sets ringtones through SetRingtoneService after permission checks or fetches track metadata
 * shown in managed dialogs. Shuffle and repeat modes live in one shared preferences file and are
 * read back wherever icons, menus or playlists need them.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons and the adapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio517627 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog: TRACK_INFO_DIALOG_ID shows the fetched metadata and
     * PROGRESS_DIALOG_ID the spinner while the lookup runs; onCreateDialog and onPrepareDialog
     * both switch on these values.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that permission. The storage-permission prompt uses the
     * sound types 1 to 3 as its codes, through a different callback.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one helper serves every instance of this screen; here only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Mirrors the audio service's local broadcasts on the control bar. Every broadcast is dropped
     * unless the service holds the same playlist as this screen, so playback started from another
     * list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or names no PlaybackState, so the
                // service has to send one of the enum's exact names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, but a title already showing no_track is
                        // left alone so the placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // Playing reloads duration, position and title from the service and
                        // restarts the once-a-second progress poll, then shows the pause button.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the coming track's title at once and puts the bar and time
                    // text back to zero, so the previous track's position is not left on screen
                    // while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new playback
                // state; recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value feeds the bar and, formatted, the current-time text; a
                    // broadcast without the extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev628627.app956934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.NOW_PLAYING_TEXT");
                // An empty or missing title falls back to no_track. A title that arrives while the
                // service is stopped becomes an empty string unless the screen shows no_track,
                // which matches what the Stopped case leaves behind.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev628627.app956934.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; an error broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Handles the playlist manager's results. A loaded or expanded list becomes this screen's
     * playlist with the stored shuffle and repeat modes and is passed to the service; a failed
     * load falls back to expanding from resources; of the error statuses only ERROR_EXPANDING has
     * an effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist only when it holds none or the same one
                boolean needNewTracks = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences rather than from the loaded file, so the user's
                // latest choice overrides whatever the saved list carried.
                Playlist.RepeatMode savedMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio517627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffle;
                    // syncServicePlaylist may hand the new list to the service and carry over the
                    // service's current track before the rows are rebuilt from it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Passes the list, with the modes just applied, straight back to the manager's
                    // SAVE action through savePlaylist.
                    savePlaylist();
                    if (needNewTracks) {
                        audioService.setPlaylist(playlist);
                        // Each setPlaylist call in this class is followed by resetting startIndex
                        // to 0.
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service gets the blinking time display back; refreshPlaybackUi sets
                    // the controls but never starts the blinking itself.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                    // A track-info dialog restored while the playlist loaded starts its lookup now.
                    if (pendingItem != null && metadataTask == null) {
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
            } else if ("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays; that
                // result comes back here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, except that nothing is saved and the
                // playback display is not refreshed; each expand started from this class already
                // asks the manager to save after expanding.
                boolean needNewTracks = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio517627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (needNewTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if (pendingItem != null && metadataTask == null) {
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over, so it
                // cannot keep turning after a finished expand.
                stopRefreshProgress();
            } else if ("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING acts: it stops the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app956934.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Returns "audio_event", the lower-cased type word plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio517627_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * serviceBound turns true only in onServiceConnected. serviceBindPending marks a bindService
     * call made but not yet connected; onStart binds only when both are false, and onStop unbinds
     * when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect; most methods check it for null because the controls work before the connection
     * arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and not cleared on disconnect; cacheConnectionRef is the
     * reference that goes back to null then.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list this screen shows and the adapter draws. When the service already holds the same
     * list, onServiceConnected replaces it with the service's own instance, so index and state
     * changes made through either side reach both.
     */
    private Playlist playlist;
    /**
     * These flags gate the matching context-menu entries in onCreateContextMenu and are checked
     * again before each action runs in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned to the bar or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the track arrays call for expansion through the playlist manager. It selects
     * between the manager path and the direct build in onCreate, and decides whether onRestart
     * re-fetches and onStop saves. Kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds a row to play, -1 for none, and autoPlayPending asks for row 0.
     * Whichever of onServiceConnected or refreshList first finds both the service and the list
     * consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean activityRetained;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Saved in the instance state, so a spinner requested while the activity was being recreated
     * is started again once the new menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * The ringtone request waiting on a permission: sound type 1, 2 or 3 and the row, or -1 for
     * each when nothing waits. They survive the trip to the settings screen or the permission
     * prompt and are reset to -1 once the request is carried out or refused.
     */
    private int pendingSoundType = -1;
    private int pendingRowIndex = -1;
    /**
     * Looked up again by refreshPlaybackUi and resetProgress and set to null in onStop; code that
     * uses it checks for null because it is absent until the first lookup.
     */
    private SeekBar seekBar;
    /**
     * The visibility the next blink tick applies to the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with no_track to tell the placeholder from a real title, and it is saved
     * and restored across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Resource of the app's label, looked up once in onCreate; share text falls back to that label
     * when nothing is playing.
     */
    int appNameRes = -1;
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so quick taps on the shuffle or repeat buttons replace the
     * shown message instead of queuing a new one each time.
     */
    private Toast toast = null;
    /**
     * Both icon colours are overwritten by applyToolbarColors from the toolbar theme;
     * updateShuffleIcon and updateRepeatIcon read them to tint the mode indicators.
     */
    private int activeIconColor = -536870913;
    /**
     * Scroll offset of the track-info dialog: written in onSaveInstanceState, reapplied by
     * onPrepareDialog after layout, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private int inactiveIconColor = -536870913;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running reconcile task; onStop cancels and drops it so it does not redraw the rows of a
     * stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, made in onCreateDialog, filled in onPrepareDialog and
     * read for its scroll offset when state is saved.
     */
    private View trackInfoView;
    /**
     * The cache service as the adapter sees it through setCacheCallbacks; null while the cache
     * service is unbound.
     */
    private CacheCallbacks cacheConnectionRef;
    /**
     * True while the track-info dialog should be on screen: set just before it is shown, cleared
     * by its OK button or a cancel, and kept in the saved state. A restored true makes onCreate
     * load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The texts the track-info dialog shows, filled when a lookup finishes and saved in the
     * instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before PROGRESS_DIALOG_ID is shown and
     * cleared when the result is handled or the dialog cancelled; callbacks compare their item
     * with it, so results for a request that was replaced or cancelled never open the info dialog.
     */
    AudioItem pendingItem;
    /**
     * The lookup in flight, or null; non-null keeps the playlist receiver from showing the
     * progress dialog again and starting a second lookup.
     */
    MetadataTaskBase metadataTask;
    /**
     * URI of the last stream whose query gave no info; isNewUrl compares with it so the same
     * stream is not queried twice. Declared volatile, as it may be written from the lookup
     * callback.
     */
    volatile String lastBadUrl;
    /**
     * On connect, brings the screen's list and the service's list together: a service with no list
     * or an empty one gets this screen's list, a service holding the same list lends its instance
     * to the screen, and a service on another list keeps it. Then any queued autoplay runs and the
     * mode icons are updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalServiceBinder and the service read from its reference;
            // the null checks below allow for that reference being empty.
            audioService = (AudioService)((LocalServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the lists are merged, so while the service still holds another list the
            // controls show the idle state until a later refresh.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means its current index and playback state
                    // are what this screen draws; the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A requested row takes priority over the generic autoplay flag; both are cleared
                // here so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }
        // Only the bound flag changes; audioService keeps its old reference until onDestroy, so
        // later calls still reach that object.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, calls selectCache and loadAndMerge with the two cache file names, gives the
     * adapter the service as its cache callbacks, and starts a CacheSyncTask to reconcile every
     * row's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio517627_cache.dat");
            cacheConnectionRef = audioCacheService;
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheConnectionRef);
            }
            // A new task per connection, since an AsyncTask can run only once; activity is set
            // before execute because doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio517627.this;
            cacheSyncTask.execute();
        }
        public void onServiceDisconnected(ComponentName className) {
            // The adapter keeps the callbacks it was given; only this activity's reference is
            // cleared.
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };
    /**
     * Polls the service once a second while it plays: it copies the position to the bar and time
     * text, then reposts itself only while isPlaying is true, so the loop ends by itself on pause
     * or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next poll on the main thread; because
                        // onStop sets seekBar to null, the check above ends a chain still queued
                        // at that point.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current-time view and then flips it, so the time
        // text alternates between shown and hidden; BlinkTimer sets the pace.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the main thread with the activity, so work that lookup callbacks post through it,
     * such as removing or showing dialogs, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The toolbar refresh item, or null when the menu has none or has not been built;
     * startRefreshProgress and stopRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * After the screen comes back, an expandable playlist is re-fetched according to the manager's
     * stored status: EXPANDED expands again, SAVED reloads the file with a max age of 86400000 ms,
     * which is 24 hours. Any other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517627_PlaylistManager.readStatus(Audio517627.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Back from the write-settings screen: when the permission is now granted, the waiting
     * ringtone request resumes at the storage-permission step; when it is still missing, the
     * request is dropped. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingRowIndex != -1) {
                    requestSetSoundPermission(pendingSoundType, pendingRowIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingRowIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio517627_activity_title);
        // The control bar is inflated into its stub; with NO_ID the inflated root keeps whatever
        // id its own layout gives it, and a null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached, and a button missing from the layout
        // simply gets no listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets it skip a full relayout
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the label resource as not yet looked up.
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameResource(this);
        }
        boolean handledTrackInfo = false;
        // Reads back the dialog, spinner, title and expand state under the keys
        // onSaveInstanceState writes. A restored pending lookup sets handledTrackInfo, which below
        // forces a playlist load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) handledTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service connection can replace it.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once the service and the list are both ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list. A fresh start still decides whether the list is
        // expandable, and the spinner is requested if an expand is running.
        if (Audio517627_PlaylistManager.isLoadingOrExpanding(Audio517627.this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio517627_track_types,
                        R.array.Audio517627_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio517627_PlaylistManager.isExpanding(this)) startRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517627_track_types, R.array.Audio517627_track_files);
            // An expandable list is loaded from the manager's file, accepting one up to 86400000
            // ms (24 hours) old; an open or pending track-info dialog asks for a max age of 0
            // instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMillisecs = 86400000L;
                if (showingTrackInfo || handledTrackInfo) {
                    maxAgeInMillisecs = 0L;
                }
                loadPlaylist(maxAgeInMillisecs);
            } else {
                // Otherwise the list is built here from the four resource arrays with the stored
                // modes and shown straight away, without the manager or a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio517627/playlist_956934_628627_517627";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio517627_track_files, R.array.Audio517627_track_titles, R.array.Audio517627_track_descriptions, R.array.Audio517627_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                // Same key, expand mode and id as expandPlaylist sets on its builder.
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Audio517627.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio517627.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned to the toolbar or removed, depending on shareMenuEnabled. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set or cleared here on every menu build, so the spinner methods
        // always act on the current menu's item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so a change
     * made with the indicator buttons shows in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = R.id.shuffle_mode_off;
                switch (shuffleMode) {
                    case SEQUENTIAL: id = R.id.shuffle_mode_off; break;
                    case SHUFFLE: id = R.id.shuffle_mode_on; break;
                }
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text: the title, then album, artist and year in brackets, then the URI if
     * there is one. Title "Song", album "LP" and year "1999" give "Song (LP, 1999)". An item with
     * no title gives its URI alone. The result is wrapped in the listening_to string, unless it is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackDesc = title + " (";
                    if (haveAlbum) {
                        trackDesc += album;
                        if (haveArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackDesc += artist;
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                } else {
                    trackDesc = title;
                }
                // Only items for which isRemote is true get their URI appended, separated by a
                // space.
                if (item.isRemote()) {
                    if (trackDesc.length() > 0) trackDesc += " ";
                    trackDesc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    /**
     * Items left unhandled go on to the superclass. The shuffle cases set the mode and still leave
     * handled false, so those items are passed on as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackDesc = "";
                // While the service has a prepared track, its now-playing text is shared, plus the
                // URI of a remote item; otherwise the screen's current row is described, and with
                // no current row the app's label is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (trackDesc.length() > 0) trackDesc += " ";
                        trackDesc += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDesc = describeItem(playlist.getCurrentItem());
                }
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(Audio517627.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.refresh:
                // The scroll row and playback state are stored before the expand replaces the
                // list, so refreshList can scroll back to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a list the repeat entries do nothing and go on to the superclass as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Sent as a start-service intent to the service's own class, like the other
                    // transport commands.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio517627.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Before the options menu exists, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu replays it. Once the item exists, the spinner starts at once and the
     * flag is cleared.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears startProgressWhenReady, so a menu built later does not start a spinner that has
     * already been stopped.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be the same
     * object, then updates the icon and stores the mode under PLAYLIST_MODE, where loadShuffleMode
     * reads it. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the screen's list at once; turning it off only
                // changes the mode field.
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when hasSameOrder says it differs from
                // this screen's, or when this screen has no list.
                boolean reshuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the service through its own setter, then sets the screen's list, the icon, and the
     * stored value under REPEAT_MODE. Unlike shuffle, the service's playlist object is not touched
     * here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with the inactive colour; SHUFFLE keeps the
     * drawable and tints it with the active colour. SRC_IN paints the icon's opaque pixels in that
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int iconResId = R.drawable.ic_shuffle_black_24dp;
            int colorRes;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    colorRes = inactiveIconColor;
                    break;
                case SHUFFLE:
                    colorRes = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorRes, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the single-repeat drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and differ in their tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorRes;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRes = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRes = activeIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorRes = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorRes, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes from preferences rather than from the list, so the icons follow the stored
     * choice.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or a
     * touch outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When the preferences can be read, the stored name is returned, with OFF as the default for a
     * missing key; the fallbacks to the list, the service and OFF apply only when
     * getSharedPreferences returns null. valueOf throws for a stored string that matches no mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as loadRepeatMode: the stored PLAYLIST_MODE first with SEQUENTIAL as the default,
     * then the list, the service and SEQUENTIAL only when the preferences are null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * A fixed file name, so any code reading this preferences file sees the same stored shuffle
     * and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev628627.app956934.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Stores, in this activity's own preferences, the first fully visible row, or 0 when none is,
     * and the list's playback state and current index; refreshList reads listIndex back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio517627.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URI other than the last one that returned no info; null counts as not
     * new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the cache service for the file's path and checks the disk; false when the service is
     * not bound or the file name is null or empty.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // hands the given playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list equals the screen's old one, the new list is handed over
                // keeping its own index. When they differ, the service must already hold the same
                // list as the new one; otherwise the method returns and the service keeps playing
                // its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index counts only if its item is the service's current item;
                    // otherwise the current item is looked up in the new list by indexOf, then by
                    // URI. If row 3 of the service's list no longer holds its current item and
                    // that item is row 5 of the new list, row 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list
                // at all.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the lists matched and when the service held no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always gives the service this screen's list first, so pressing it moves the
                // service from any other list to this one, starting at the current row, or row 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio517627.this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        Audio517627.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio517627.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this list the command goes to the service; otherwise only
            // the screen's current row moves back and the rows are redrawn, without playing
            // anything.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, Audio517627.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio517627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, Audio517627.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio517627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, taking the stored value as the current one,
            // and shows a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the stored mode OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
            // to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager service to read Audio517627_playlist.json, accepting a saved list up to the
     * given age; the outcome arrives as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.action.LOAD", null, Audio517627.this, Audio517627_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517627_playlist.json");
        loadIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadIntent);
    }
    /**
     * Sets a list freshly built without the resource arrays, with the same key, id and stored
     * modes, as the manager's current playlist, then starts EXPAND with the four array ids and
     * asks for the result to be saved to the same file. The spinner starts at once.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517627_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio517627/playlist_956934_628627_517627";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio517627_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        expandIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517627_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517627_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517627_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517627_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517627_playlist.json");
        expandIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }
    /**
     * The list reaches the manager through setCurrentPlaylist rather than the intent, so it is set
     * before SAVE is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.action.SAVE", null, Audio517627.this, Audio517627_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517627_playlist.json");
        Audio517627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Creates the adapter on the first call or points it at the current list, then scrolls to the
     * stored row. When the list and the service are both ready it also runs a queued autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Cache callbacks are passed now if the cache service is already bound; otherwise
            // cacheConnection hands them over when it connects.
            recyclerView.setAdapter(new AudioListAdapter(this, this, Audio517627.this, playlist, R.layout.audio_list_row_audio517627));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheConnectionRef);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        int firstPosition = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstPosition);
        }
        if (playlist == null || audioService == null) return;
        boolean samePlaylist = false;
        if (autoPlayTrack >= 0) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Plays only while the service is stopped, or while it is paused on a different
            // list. A matching list already paused in the service is left as it is.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The requested row is cleared even when nothing was played, so it is never tried
            // again.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only from the two autoplay branches, since the plain case returned above.
        autoPlayPending = false;
    }

    /**
     * Makes the row current in the screen's list and, if the adapter has that row, hands the list
     * to the service and sends a play intent with the index. When the reference exists but the
     * connection has dropped, it binds again with the same intent and onServiceConnected refreshes
     * the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio517627.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", index);
            startService(playIntent);
            // With titleView cleared, refreshPlaybackUi takes the title from the service, because
            // it keeps the shown title only while titleView is set.
            titleView = null;
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each entry carries the row as its item id and the action as its group id: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone entry also needs
     * isPhoneAvailable, and a row index outside the list gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, rowIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, rowIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, rowIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, rowIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index arrives as the item id and the action as the group id, as set in
        // onCreateContextMenu. An id of -1 is not a row and goes to the superclass.
        int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(rowIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingItem = playlistItem;
                        // The lookup itself starts in onPrepareDialog for PROGRESS_DIALOG_ID,
                        // which reads pendingItem.
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            // Groups 1 to 3 first need the permission to write system settings; without it the
            // settings screen is offered and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, rowIndex);
                    } else {
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, rowIndex);
                    } else {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, rowIndex);
                    } else {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(rowIndex);
                        if (current != null) {
                            String trackDesc = describeItem(current);
                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText(Audio517627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio517627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download, then play when the download is done
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(rowIndex);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator keep the two PendingIntents distinct, so
                        // creating one does not reuse or replace the other.
                        int actionNumber = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = clickedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev628627.app956934.audio.action.PLAY",
                                null,
                                Audio517627.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                        if (playlist != null) playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_MANAGER_PREFIX", Audio517627_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TITLE", title);
                        Intent loadPlaylistIntent = Audio517627_PlaylistManager.createLoadIntent(this, "Audio517627_playlist.json");
                        // The play intent also carries a PendingIntent that starts the manager's
                        // load of the same playlist file.
                        playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(Audio517627.this, actionNumber, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly with the play
                            // PendingIntent; otherwise the same request goes out as a DOWNLOAD
                            // intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio517627.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", clickedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio517627.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing; live streams and items that are not cacheable are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(rowIndex);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(clickedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD", null,
                                    Audio517627.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", clickedItem.uri);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent path here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = playlist.getItem(rowIndex);
                    if (clickedItem != null) {
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently on, and only when it
            // plays this same list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio517627.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio517627.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // rewind the track to its start
                if (audioService != null && playlist != null) {
                    // The service seeks to 0 only for the row it is on; the stored progress is
                    // reset for any row while the cache service is bound, and the rows are redrawn
                    // whenever either happened.
                    boolean cacheNeedsUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                        }
                        cacheNeedsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                        cacheNeedsUpdate = true;
                    }
                    if (cacheNeedsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound service or by a DELETE intent to
            // the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(rowIndex);
                    if (clickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DELETE", null,
                                    Audio517627.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", clickedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; when no telephony service is
     * found the device counts as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then explains and opens the system screen for this package's
     * write-settings permission; any answer other than OK, and a cancel, drop the request.
     */
    private void requestWriteSettingsPermission(int itemType, int rowIndex) {
        pendingSoundType = itemType;
        pendingRowIndex = rowIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev628627.app956934"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingRowIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingRowIndex = -1;
            }
        });
    }
    /**
     * Before Android M the permission is granted at install time, so true is returned without a
     * check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Uses `type` (1 ringtone, 2 notification, 3 alarm) as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. The row index waits in
     * pendingRowIndex.
     */
    private void requestSetSoundPermission(int type, int rowIndex) {
        pendingSoundType = type;
        pendingRowIndex = rowIndex;
        // With the storage permission already granted, the sound is set at once and the pending
        // request cleared.
        boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            // When a rationale is due, the explanation dialog comes first and its OK button makes
            // the request; otherwise the request is made straight away. Both use the sound type as
            // the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio517627.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingRowIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingRowIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio517627.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneOfType(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingRowIndex = -1;
        }
    }

    /**
     * The request code is the sound type. An empty grantResults, which arrives when the request is
     * interrupted, counts as refused. The pending request is cleared in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRowIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRowIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRowIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingRowIndex = -1;
    }

    /**
     * Hands the item, the list's folder and the RingtoneManager type to SetRingtoneService after
     * checks: a valid row, not a live stream, and for TYPE_RINGTONE a phone. Each failed check is
     * reported with a toast and nothing is sent.
     */
    private void setRingtoneOfType(int rowIndex, int type) {
        // Without mounted external storage nothing is attempted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(rowIndex)) {
                    item = playlist.getItem(rowIndex);
                }
                if (item == null) {
                    Toast.makeText(Audio517627.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                int msgId;
                String message;
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    msgId = R.string.unable_to_set_live_stream;
                    message = getString(msgId, new Object[]{typeName});
                    Toast.makeText(Audio517627.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean isPhone = isPhoneAvailable();
                if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                    msgId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(Audio517627.this, msgId, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneServiceIntent = new Intent(Audio517627.this, SetRingtoneService.class);
                setRingtoneServiceIntent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneServiceIntent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneServiceIntent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneServiceIntent);
            } else {
                Toast.makeText(Audio517627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            int messageId = R.string.unable_to_set_no_external_storage;
            String message = getString(messageId, new Object[]{typeName});
            Toast.makeText(Audio517627.this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Throws for any type other than the three RingtoneManager constants, so callers must pass one
     * of them.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is stored even without a view, so the title survives until the controls exist and
     * goes into the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * One of play and pause is shown, never both. Pause shows only when isPlaying is true and the
     * service holds this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(displayPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(displayPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view is known, then forces it visible, so a pause that ends
     * mid-blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True whenever the service holds the same list as this screen, also while it is paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the scroll row and playback state whenever the screen leaves the foreground, so
     * refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the dialog's scroll
     * view only while the dialog is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Binds the audio service unless a bind is done or under way, binds the cache service every
     * time, registers each of the three receivers if not yet registered, and refreshes the
     * controls from whatever service reference is left.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev628627.app956934.audio.action.START",
                    null,
                    Audio517627.this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start and unbound on each stop, in pairs.
        bindService(new Intent("com.mivorio.dev628627.app956934.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        // May run before the connection arrives; with no service holding this list it shows the
        // idle controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager reports itself busy, so this save does not run alongside a
        // save or expand that is still going.
        if (playlistExpandable && !Audio517627_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling lets doInBackground stop at its next isCancelled check, and onPostExecute
        // then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbound without a check, matching the bind onStart always makes.
        unbindService(cacheConnection);
        cacheBound = false;
        // Unbinds even while the connection is only pending, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // Receivers are unregistered and set to null so onStart registers new ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The service connection starts the blinking again after a restart.
        stopBlinking();
        // Cached views are dropped, so the next start looks them up again. stopRefreshProgress
        // below also clears startProgressWhenReady, so no spinner request carries over.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Rebuilds the control bar from the service. Without a service holding this list it shows the
     * idle state: bar disabled at 0, both times 0:00, title no_track, play button shown. Otherwise
     * a prepared service supplies max, position, duration and title, the poll starts while
     * playing, and the bar is hooked so user drags seek.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when no view was cached, nothing
                // was stored, or the placeholder is up, so a restored title or an error message
                // otherwise stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags seek, and only while the
            // service holds this list, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (Audio517627.this.isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
    }
    /**
     * -1 means use the primary text colour of the toolbar theme; if that theme is missing the
     * active colour stays as it was. Any other value becomes the active colour. The inactive
     * colour is the theme's secondary text colour derived from the active one, or the active
     * colour itself without a theme. Transport buttons and texts get the active colour, shuffle
     * and repeat the inactive one.
     */
    private void applyToolbarColors(int actionColor) {
        if (actionColor == -1) {
            int appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (appTheme != 0) {
                actionColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, appTheme));
                activeIconColor = actionColor;
            }
        } else {
            activeIconColor = actionColor;
        }
        inactiveIconColor = activeIconColor;
        int appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (appTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, appTheme), activeIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    /**
     * Cancels any metadata lookup and drops the pending item and the service reference, so a late
     * result only removes the progress dialog.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; doInBackground reads the activity's fields directly from its
         * background thread.
         */
        Audio517627 activity;
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            // Nothing to reconcile without a list and a bound cache service; false means no
            // redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return modified;
            }
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With a service, play states are reconciled as well; without one only the
            // keep-offline and downloaded flags are.
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentPlayingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentPlayingItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A keep-offline item whose file is missing, or with caching turned
                            // off, loses its flag. A downloaded item gets the flag when its file
                            // exists and goes back to NONE when it does not.
                            if (cacheItem.keepOffline) {
                                boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }

                                modified = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            // QUEUED items are queued again only when auto-download is on, the
                            // item is cacheable, and it is not a live stream.
                            if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                if (!isSamePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current row then gets the live status: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped service leaves it as it is.
                        if (isSamePlaylist) {
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheItemStatus status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a service, continue skips rows that needed no change, so modified is set
                // only when a flag or status was written.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepOffline) {
                                boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean fileExists = cachingEnabled && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                            } else {
                                continue;
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }
        /**
         * Redraws all rows once, only when some state changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean modified) {
            if (!isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A background of -1 keeps the bar's colour; the text colour is passed on as is, so -1 there
     * makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: the activity creates each one once and keeps it, so content that changes
     * per show is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView for onPrepareDialog to fill and for onSaveInstanceState to
                // read the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio517627.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel stops the lookup, if one runs, and removes the dialog, so the next show
                // builds a new one and onPrepareDialog starts afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each of artist, album, year, stream info and description shows its
     * heading, divider and text only when its field is non-empty and hides all three otherwise;
     * the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View dividerView;
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The restored offset is applied in a post so the new text is laid out
                            // first; scrolling earlier would be limited by the empty content.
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
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case PROGRESS_DIALOG_ID:
                // Starts the lookup for pendingItem: a live stream is queried by URI unless it
                // last gave nothing, an asset is read from the app's assets, and any other item is
                // read by StreamMetadataTask from its URI. An asset while the list is missing
                // starts nothing, and with no pending item the dialog is removed.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A stream whose last query gave no info is not queried again; its dialog
                        // opens at once with empty stream info.
                        boolean shouldUpdate = isNewUrl(item.uri);
                        if (shouldUpdate) {
                            pendingItem = item;
                            RemoteMetadataTask.ResultCallback taskListener = new RemoteMetadataTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // An empty or missing result marks this URI as bad, so the
                                    // next request for it skips the query.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadUrl = item.uri;
                                    }
                                    // A result for an item that is no longer pending only removes
                                    // the progress dialog.
                                    if (pendingItem != null && item.isSameAs(pendingItem)) {
                                        showTrackInfo(item, info);
                                    } else if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG_ID);
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            RemoteMetadataTask task = new RemoteMetadataTask(taskListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else if (!item.isAsset() || playlist != null) {
                        // An asset is read through the playlist's folder, so a dialog restored
                        // before the playlist has loaded waits; the playlist receiver shows it
                        // again then.
                        pendingItem = item;
                        TrackInfoListener taskListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Cleared first, so the lookup no longer counts as running for the
                                // playlist receiver.
                                metadataTask = null;
                                if (pendingItem != null && item.isSameAs(pendingItem)) {
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG_ID);
                                                // The fields are reset before the new ones are set,
                                                // so nothing from an earlier track carries over; an
                                                // empty result keeps the item's own title, and the
                                                // description always comes from the item.
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                if (info != null && info != TrackInfo.empty()) {
                                                    trackInfoTitle = (info.title != null) ? info.title : "";
                                                    trackInfoArtist = (info.artist != null) ? info.artist : "";
                                                    trackInfoAlbum = (info.album != null) ? info.album : "";
                                                    trackInfoYear = (info.year != null) ? info.year : "";
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                } else if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            LocalMetadataTask task = new LocalMetadataTask(taskListener);
                            metadataTask = task;
                            try {
                                String trackPath = item.uri;
                                // Assets sit under the playlist's folder when it has one: a uri of
                                // "a.mp3" in folder "music" opens "music/a.mp3".
                                String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    trackPath = folderName + "/" + trackPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // A missing asset ends the lookup and removes the progress dialog
                                // without showing info.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(taskListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ends the lookup and, on the main thread, swaps the progress dialog for the info dialog.
     * Stream info, when present, fills the stream section with online state, listeners, peak,
     * maximum and bitrate, one per line; artist, album and year are cleared for streams.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream's song title follows the title after an empty line. Title
                        // "Radio" with song title "Jazz" gives "Radio", an empty line, then
                        // "Jazz".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value reads as online. Each further figure goes on a line of
                        // its own.
                        String statusText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusText += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusText += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUrl(item.uri);
                }
            });
        }
    }

}
