/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, seek, previous, next,
 * shuffle and repeat controls. Playback runs in a bound AudioService, and offline copies are
 * tracked by a bound AudioCacheService. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by the Audio517620_PlaylistManager service, which hands it back
 * through a static slot and a local broadcast; PlaylistManagerReceiver then refreshes the list and
 * relinks the player. onStart binds both services and registers the receivers, and onStop undoes
 * each step. Context-menu group ids carry the chosen action and item ids carry the track index,
 * driving ringtone setup behind a permission chain, sharing, downloads and a track-info flow that
 * goes from a progress dialog to a metadata task to an info dialog.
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

public class Audio517620 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Receives the ringtone service's success and error actions, registered in onStart and removed
     * in onStop; both branches are empty, so a result changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of each playlist item in line with its downloaded file and with the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set to the owning activity before execute, as cacheConnection does, because
         * doInBackground reads that activity's playlist and service fields from the worker thread
         * through this reference.
         */
        Audio517620 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // Only a run that changed at least one cache entry triggers a full redraw, and only
            // once the list view exists; a run that changed nothing leaves the adapter alone.
            if (!isCancelled() && refresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true on every setItemFlag or setItemStatus call below, and it alone decides
            // whether onPostExecute redraws the list; handing a queued item to queueDownload does
            // not set it.
            boolean itemChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching switched off, every offline flag and every DOWNLOADED status fails
                // the file check below, so one pass clears all those flags and resets those items
                // to NONE.
                boolean keepDownloads = CacheSettings.isCachingEnabled();
                // Auto-download matters only for entries in QUEUED state; when it is off, queued
                // entries stay queued and are not handed to the cache service's queue.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The player's state is mirrored onto entries only when the service holds this
                    // same playlist; when it holds another list, every PLAYING or STREAMING entry
                    // here is set to STOPPED whatever the current item is.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    AudioItem item;
                    int count = activity.playlist.size();
                    boolean isCurrentItem;
                    // Checking isCancelled at the start of each item lets the cancel in onStop end
                    // the loop after the item in progress; entries already changed stay changed.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);
                            // Only uris already known to the cache service are reconciled here; an
                            // untracked item can still be given PLAYING, STREAMING or PAUSED
                            // further down if it is the current track.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An offline-flagged entry keeps its flag only while caching is
                                // enabled and its file name is non-empty and resolves to an
                                // existing cached file; any failed check clears the flag and
                                // counts as a change.
                                if (cacheItem.keepOffline) {
                                    // download in progress: cancel it if its file is missing
                                    boolean validExists = keepDownloads && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!validExists) {
                                        itemChanged = true;
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A finished download is confirmed the same way: an existing
                                    // file sets the offline flag, a missing one resets the status
                                    // to NONE, and in both cases the list is marked for a redraw.
                                    boolean validExists = keepDownloads && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (validExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        // download does not exist
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheItemStatus cacheState = cacheItem.status;
                                // A queued entry goes to the download queue only when
                                // auto-download is on, the item is cacheable and the item is not a
                                // live stream; live streams stay queued.
                                if (downloadQueued && cacheState == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheItemStatus.PLAYING
                                        || cacheState == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playlistPlaying || !isCurrentItem)) {
                                    // playing or streaming item that is not the current one
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    // Example: track 2 marked PLAYING while the service's current
                                    // item is track 5 of this list, so track 2 is set to STOPPED
                                    // and the list will redraw.
                                    itemChanged = true;
                                }
                            }
                            // The current track's entry is then written from the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and left
                            // as it is in any other player state.
                            if (playlistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheItemStatus cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheItemStatus.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, cacheState);
                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the file checks run; play-state marks are
                    // neither set nor cleared, since there is no current item to compare them
                    // with.
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keepOffline) {
                                    // download in progress: cancel it if its file is missing
                                    boolean validExists = keepDownloads && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!validExists) {
                                        itemChanged = true;
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean validExists = keepDownloads && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (validExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        // download missing or no longer valid
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(itemChanged);
        }
    }

    /**
     * Yields "audio_event": the literal is lowercased before the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set from the toolbar swatch and used as the background color of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing;
     * updatePlayerControls compares it with the "no track" string before overwriting the title,
     * and it survives recreation through the saved state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects, cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation pass started on each cache-service connection; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info dialog layout; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved across recreation and reapplied after the
     * dialog is laid out; showTrackInfo resets it to 0 for each fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * These six texts are package-visible, so other classes in the package can set them;
     * fillTrackInfo writes all six, and onPrepareDialog shows each non-empty one in its own
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set by the context-menu choice, cleared by
     * showTrackInfo, a dialog cancel or onDestroy, and saved so a restored progress dialog can
     * start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or onDestroy can stop it;
     * null means no fetch is running, which the playlist receiver checks before showing the
     * progress dialog again.
     */
    MetadataTaskBase metadataTask;
    /**
     * Last stream uri whose station lookup failed; it is volatile so that a value written by the
     * metadata error callback on another thread is seen by the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance to play, on service connect or in refreshList, starts track 0;
     * each of those paths clears it once it acts.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity's instance is retained across a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; it is also carried across recreation.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; cleared by its OK button or a cancel, and saved so a
     * recreated activity knows the dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here; it is replaced by the service's own instance on connect or by the
     * manager's result, and stays null until loading completes, which is why most methods check
     * it.
     */
    private Playlist playlist;
    /**
     * The cache service as the adapter's cache callback; null before the connection and after a
     * disconnect.
     */
    private CacheCallbacks cacheObserver;
    /**
     * These views are looked up lazily, and the seek bar and title are dropped in onStop, so later
     * lookups find the current views.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share texts use it for
     * their fallback label.
     */
    int appNameRes = -1;
    /**
     * Action code 1, 2 or 3 and its track index, carried across the write-settings screen and the
     * storage permission prompt; -1 means nothing pending, and each exit from that chain resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the player preference in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for controls and mode indicators until applyColors replaces them.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which context-menu entries are added and which choices of those
     * groups are acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item pinned in the toolbar with its icon; false removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread, so work posted from metadata callbacks runs on that
     * thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is set
     * back to -1 once used, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this activity to the player service: on connect it adopts or supplies a playlist,
     * applies any pending auto-play and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the local binder type and the service object is read from its
            // reference; a binder of any other type makes the cast throw.
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused playback of this playlist makes the elapsed time blink at once, without
            // waiting for the next state broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty copy of this playlist, the
                    // activity switches to the service's instance, so both refer to one object
                    // with one current index, and the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this activity's list, so
                    // later play commands index into the same tracks shown here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent takes precedence over the generic auto-play
                // flag, and both are consumed here so refreshList does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Links this activity to the cache service and starts a reconciliation pass each time it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is selected before the per-activity file is merged, so the merge goes
            // into the chosen cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio517620_cache.dat");
            // An adapter that already exists gets the callbacks now; one created later gets them
            // in refreshList.
            cacheObserver = audioCacheService;
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheObserver);
            }
            // A new pass runs on every connection; the activity reference has to be set before
            // execute because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio517620.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter may still hold the old callbacks; only the field is cleared here.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer repeatingTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the elapsed-time view and flips blinkVisible; stopBlinking
            // makes the view visible again so a stop between ticks does not leave the time hidden.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second while it plays: each run copies the position into
            // the seek bar and the elapsed-time text, then reposts itself only if the service
            // still plays, so a pause or stop ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the bar, but the text shows 0:00 instead of a
                    // formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio517620.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text, for example title "Song", artist "A", year "2001" gives "Song (A,
     * 2001)"; album and year alone give "Song (B, 2001)"; year alone gives "Song (2001)". An item
     * with neither title nor uri gives an empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item also carries its uri after a space; for example title "Song" and
                // uri U give "Song U", while a local item keeps only the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // With no title, a non-empty uri alone becomes the text.
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to format string; an empty result stays
        // empty so callers can fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone chain, reached only once writing system settings is allowed. It
     * records the action and track, then either asks for storage access, first showing a rationale
     * dialog when the platform recommends one, or acts at once when access is already granted. The
     * prompt's answer comes back through onRequestPermissionsResult, which performs the same
     * action from the saved fields.
     */
    private void requestStorage(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio517620.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                // Declining the rationale drops the pending action, so a later
                                // result cannot act on a stale track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the action code, so onRequestPermissionsResult knows
            // which sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 match the context-menu groups and set the ringtone, the notification
        // sound and the alarm sound; any other code does nothing before the pending fields are
        // cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to read the saved playlist JSON, passing a maximum age in
     * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts an expansion. onCreate and onRestart pass 86,400,000, one
     * day, and onCreate passes 0 while restoring a track-info dialog.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.action.LOAD", null,
                this, Audio517620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517620_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional station data; artist, album and year
     * are set to empty, so a dialog filled here shows only title, station text and description.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The empty instance is compared by identity, so only that shared object counts as having
        // no station data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line; item "Radio" with song "Tune"
            // gives "Radio", an empty line, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines built from string resources: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Receives metadata results. It marks the fetch as finished at once, then posts the dialog
     * switch to the handler so it runs on the activity's thread even when called from a task
     * callback. The posted work discards progress dialog 3, fills the fields, resets the scroll,
     * flags the info dialog as open and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle off sets the plain shuffle icon in the dimmer indicator color; shuffle on keeps the
     * current drawable and tints it in the control color, so only the tint shows the change.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it under
     * "PLAYLIST_MODE" and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's list is shuffled again only when its order differs from the activity's;
        // when both names refer to the same object it already has the new order and is not
        // shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning, so the next getShuffleMode reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat off uses the plain icon in the indicator color, one-track the repeat-one icon and
     * all-tracks the plain icon, both in the control color; the primary-color filter set for
     * all-tracks is replaced by the filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, stores it under
     * "REPEAT_MODE" and updates the icon; the options-menu callers pass a null message and so show
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playback and the service holds this
     * playlist; in every other case the play button shows. The buttons are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null value that differs from lastBadUrl; null is never new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of the ringtone chain when writing system settings is not yet allowed. It saves
     * the pending action, explains the need, and on OK opens the system screen for this package
     * with request code 50; onActivityResult then checks the permission again and continues with
     * requestStorage. Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app956934"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded or expanded playlist to the service, keeping its current track where possible.
    private void linkPlaylistToService(Playlist newPlaylist) {
        // Nothing happens until both the service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.prepareComparison();
                // The comparison uses the activity's playlist field, which the broadcast receiver
                // has already set to newPlaylist; the current track is carried over only when the
                // service holds a list that differs from it.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service list that isSameAs does not match belongs to other content, so the
                    // service is left untouched and keeps playing it.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: old index -1 and the current item found at position 6
                    // gives index 6; an index outside the new list is not applied.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or the lists matched: the new list replaces the
            // service's list, with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is created on first use and reused for every message after it.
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
     * -1 asks for the toolbar theme's primary text color; if the theme attribute is missing,
     * controlColor keeps its previous value. The indicator color is then the theme's secondary
     * text color derived from the control color, or equals the control color without a theme, and
     * every control view is tinted.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = color;
            }
        }
        else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type; each failure shows its own long toast. Only
     * then is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices whose TelephonyManager reports no phone type can still set
                    // notification and alarm sounds; only the ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Plays a track through the service: the activity's cursor moves first, then, if the adapter
     * has that row and the service is bound, the playlist is handed over and a play intent with
     * the index is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.getItem(trackIndex) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            titleView = null;
            // Without a binding, it binds with the same intent and the connection callback
            // refreshes the controls; with one, they refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText changes even when the title view cannot be found, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A playlist built without those
     * arrays, carrying the key, the stored modes and this class's name, is placed in the manager's
     * static slot; the intent then gives the four array ids and asks for the result to be saved as
     * JSON. The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio517620_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio517620/playlist_956934_628627_517620";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio517620_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio517620_track_files);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio517620_track_titles);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio517620_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio517620_track_types);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517620_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
     * row and then applies any pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist; for example autoPlayTrack 3 with the service
     * paused on this same list plays nothing, yet autoPlayTrack is still set back to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio517620));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheObserver);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll row comes from the activity's own preferences, written by savePosition, and
        // is 0 when never saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play there is nothing more to do, and autoPlayPending is
                // left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file in private mode holds the repeat and shuffle modes, separate
     * from the activity's own preferences used for the scroll position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev628627.app956934.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Because valueOf never returns null, the
     * fallbacks to the playlist and the service apply only when the preferences object is null; a
     * stored name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * NO_POSITION means no row is completely visible, which is stored as 0 so refreshList scrolls
     * to the top.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state and current index are stored with the scroll row only
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means the service holds this playlist, in any playback state, paused or
     * stopped included.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If onCreateOptionsMenu has not yet created the refresh item, the request is parked in
     * refreshPending and replayed when the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing refreshPending here keeps a later onCreateOptionsMenu from starting the spinner
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Rebuilds the player bar. With the service holding this playlist the seek bar is enabled;
     * once the player is prepared it gets the duration as maximum, the position, both time labels
     * and, while playing, the one-second updater. Otherwise every control goes back to zero and
     * "no track", blinking stops and the list redraws so its play-state marks refresh.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set or it reads "no track", so an error or status text
                    // already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 rather than a formatted -1.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Progress set by code is ignored; a user drag updates the label even when
                        // the service holds another list, but seeks only when it holds this one.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or holds another list.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static slot, because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.action.SAVE", null,
                this, Audio517620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517620_playlist.json");
        Audio517620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (repeatingTimer != null) {
            repeatingTimer.start();
        }
    }

    /**
     * The time is made visible after stopping, so a stop in the hidden phase does not leave it
     * blank.
     */
    private void stopBlinking() {
        if (repeatingTimer != null && timeCurrentView != null) {
            repeatingTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the stored modes rather than the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indices are ignored; any other row click plays that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action that
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517620_activity_title);
    }

    // For analytics grouping
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings; if the permission is
     * now granted and an action is pending, the chain continues to requestStorage, otherwise the
     * pending action is cleared. Every code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorage(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar buttons; only play, pause and stop need a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {

            // Play hands the playlist to the service and starts its current track; without a bound
            // service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this list, previous and next are commands to the service;
            // otherwise only the list's cursor moves and the rows redraw, without starting
            // playback.
            if (isPlaylistPlaying()) {
                Intent rewindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(rewindIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent skipIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
            else if (playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Item ids are track indices, and -1 is left to super. Groups 1 to 3 need the write-settings
     * permission and then storage access; 4 shares; 6 opens the track-info flow; 11 to 19 handle
     * downloads and per-track playback. A known group whose conditions fail still breaks to the
     * final return true, so only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            Context context;
            Intent intent = null;
            String text;
            switch (group) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // set ringtone sound
                        if (canWriteSettings()) {
                            requestStorage(1, trackIndex);
                            return true;
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        // set notification sound
                        if (canWriteSettings()) {
                            requestStorage(2, trackIndex);
                            return true;
                        }
                        else {
                            requestWriteSettings(2, trackIndex);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        // set alarm sound
                        if (canWriteSettings()) {
                            requestStorage(3, trackIndex);
                            return true;
                        }
                        else {
                            requestWriteSettings(3, trackIndex);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // share audio file
                        if (this.playlist != null) {
                            // The share text comes from describeItem and falls back to the app
                            // label; the plain-text send intent is started directly.
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        // When the item or playlist is missing a toast has already explained it
                        // and no activity starts.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Showing progress dialog 3 triggers onPrepareDialog, which picks up
                            // pendingItem and starts the matching fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // download for offline use, then play
                                    int requestCode = IdGenerator.next();
                                    String title = audioItem.title;
                                    Intent playbackIntent = new Intent("com.mivorio.dev628627.app956934.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playbackIntent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", trackIndex);
                                    playbackIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playbackIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playbackIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio517620_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playbackIntent.putExtra("com.mivorio.dev628627.app956934.extra.TITLE", title);
                                    }
                                    Intent loadPlaylistIntent = Audio517620_PlaylistManager.createLoadIntent(this,
                                            "Audio517620_playlist.json");
                                    playbackIntent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                    // A null PendingIntent ends the action with an error toast and
                                    // no download.
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                                    if (autoPlayIntent == null) {
                                        text = getString(R.string.error_unable_to_start_audio_service);
                                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    else {
                                        // A bound cache service takes the download directly;
                                        // otherwise a DOWNLOAD intent with the same uri and
                                        // auto-play PendingIntent starts the service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                        }
                                        else {
                                            context = this.getApplicationContext();
                                            intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                                    null, context, AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(intent);
                                        }
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Same routing as the download above, but queued and without
                                    // auto-play.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                    else {
                                        context = this.getApplicationContext();
                                        intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                                null, context, AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the chosen track, like a row click.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop apply only to the track the service is on within this same
                    // playlist; any other row falls through to the generic true.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        // For the current track of this list the player seeks to 0 and the stored
                        // progress is zeroed; for any other row only the stored progress is
                        // zeroed, which needs the cache service. The rows redraw when either step
                        // ran.
                        boolean active = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                // reset the current track to its start
                                active = true;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                }
                            }
                        }
                        if (!active) {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                active = true;
                            }
                        }
                        if (active) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break; }
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting uses the bound cache service when there is one, otherwise a
                            // DELETE intent carrying the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Context appContext = this.getApplicationContext();
                                Intent intentCleanup = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DELETE",
                                        null, appContext, AudioCacheService.class);
                                intentCleanup.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                this.startService(intentCleanup);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and starts loading the playlist. Saved fields are restored before loading
     * so the track-info state can choose the load's maximum age. If the manager is already
     * loading, only flags are set and the result arrives through the receiver registered in
     * onStart; an expandable list is loaded from its JSON file; a fixed list is built from the
     * resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio517620_activity_title);

        // inflate the music_controls view
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            View musicControlsView = viewStub.inflate();
            if (musicControlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        // end inflate music_controls view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value other than -1 is kept.
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameResource(this);
        }
        boolean useOldInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a progress dialog was open during recreation.
            useOldInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio517620_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio517620_track_types,
                    R.array.Audio517620_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored info dialog or pending fetch passes a maximum age of 0; otherwise
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                loadPlaylistFile((useOldInfo || this.showingTrackInfo) ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A list that needs no expansion is built synchronously and shown at once, without
                // the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio517620/playlist_956934_628627_517620";
                builder = builder.fromResources(this, R.array.Audio517620_track_files,
                        R.array.Audio517620_track_titles, R.array.Audio517620_track_descriptions,
                        R.array.Audio517620_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; only a first creation works them out
            // again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio517620_track_types,
                        R.array.Audio517620_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio517620_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the colors from the theme; onToolbarSwatchReady applies them again once
        // swatch colors exist.
        applyColors(-1);
    }

    /**
     * Managed dialogs: 2 is the info dialog and 3 the indeterminate progress dialog. Cancelling 3
     * stops the fetch and removes the dialog, so the next showDialog(3) builds a new one and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track Info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        pendingItem = null;
                        removeDialog(3);
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned with its icon or removed; the refresh item is kept only when
     * needed, and a spinner start parked earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options are marked processed when handled here; anything unprocessed goes to super, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        int itemId;
        itemId = item.getItemId();
        boolean processed = false;
        switch (itemId) {
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only with a playlist, though setRepeatMode also
                // updates the service and preferences without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            // Shuffle choices never set processed, so super also receives them after the mode
            // changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Always answers with a "no current track" toast and counts as handled.
            case R.id.goto_current_track: {
                text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.share: {
                processed = true;
                text = "";
                // A prepared player supplies the share text: its now-playing text unless empty or
                // "no track", followed by the uri of a remote current item. Without one,
                // describeItem of the playlist's current item is used, and an empty result falls
                // back to the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: the listening_to text for title X and a remote current item with
                    // uri U give that text, a space and U; with no title the text is U alone.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            // The scroll row is saved before expanding, so refreshList returns to it when the
            // rebuilt list arrives.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills each managed dialog before it shows. For 2, the title falls back to a no-title string,
     * and each of the artist, album, year, station and description sections, with heading, rule
     * and text, is shown only when its text is non-empty. For 3, the fetch is chosen by the kind
     * of the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                // title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String labelText = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(labelText);
                }
                // artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = this.trackInfoArtist;
                boolean visible = artist != null && artist.length() > 0;
                if (visible) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                if (visible) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumRuleView != null) {
                        albumRuleView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumRuleView != null) {
                        albumRuleView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                if (visible) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearRuleView != null) {
                        yearRuleView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearRuleView != null) {
                        yearRuleView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                if (visible) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRuleView != null) {
                        shoutcastRuleView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastRuleView != null) {
                        shoutcastRuleView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                // description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                if (visible) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRuleView != null) {
                        descriptionRuleView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the description text has
                        // been laid out.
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
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionRuleView != null) {
                        descriptionRuleView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A live stream asks the station for data; an asset or any other item is read for its
            // own metadata.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // live stream
                    String streamUrl = audioItem.uri;
                    // A live stream uri equal to lastBadUrl skips the request and shows the dialog
                    // without station data.
                    if (isNewUrl(streamUrl)) {
                        this.pendingItem = audioItem;
                        // Success opens the info dialog with the station data; an error with
                        // either listed code records the uri so the next request for it skips the
                        // lookup.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(new RemoteMetadataTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A stream whose station info failed is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        // Kept so a cancel of the progress dialog can stop the lookup.
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{streamUrl});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                if (audioItem.isAsset() && this.playlist == null) {
                    // An asset is read through the playlist's folder, so a dialog restored before
                    // the playlist has loaded waits; the playlist receiver shows it again then.
                    return;
                }
                this.pendingItem = audioItem;
                // Assets and other items share one listener that receives the track metadata.
                TrackInfoListener listener = new Audio517620TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    // asset
                    LocalMetadataTask localTask = new LocalMetadataTask(listener);
                    metadataTask = localTask;
                    try {
                        String path = audioItem.uri;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens the uri as given.
                        String assetFolder = playlist.folder;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            path = assetFolder + "/" + path;
                        }
                        AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(path);
                        localTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    }
                    catch (IOException e) {
                        // A failed open still shows the info dialog, with the item's own text and
                        // no station data, posted to the handler.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by the stream metadata task.
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                metadataTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed in a later message rather than
            // during this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = shuffleMenu.findItem(checkId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        checkId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        checkId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = repeatMenu.findItem(checkId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorage and take the track from pendingTrackIndex; an empty
     * result array, as on a cancelled prompt, or a denial does nothing. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // The pending action is cleared for every code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back from being stopped with an expandable list, the manager's status
     * decides: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517620_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onPause clears this flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state and flags under the keys onCreate reads; the dialog's scroll
     * offset is saved only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless a binding exists or is under way, binds the cache service, registers
     * each of the three local receivers once, and refreshes the controls. onStop reverses each
     * step, so starts and stops must pair.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent;
        this.playbackType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.mivorio.dev628627.app956934.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it each time,
        // keeping the calls paired.
        bindService(new Intent("com.mivorio.dev628627.app956934.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // A receiver field that is non-null is already registered, so a second start does not
        // register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Controls are refreshed at once from whatever service reference is held; the player
        // connection refreshes them again when it connects.
        this.updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync pass,
     * unbinds both services, unregisters the receivers, stops blinking, drops cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio517620_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        // kill cache sync task if running
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding the cache service without a check relies on onStart having bound it.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // The player connection is released while bound or still binding, and both flags reset so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // The service connection starts the blinking again after a restart.
        stopBlinking();
        // Cached views are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar color, leaving the controls bar as it is; the content background color
     * goes to applyColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarBackgroundColor, int contentBackgroundColor) {
        if (actionBarBackgroundColor != -1) {
            this.toolbarColor = actionBarBackgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(contentBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns the manager's load, expand and error broadcasts into playlist swaps, service relinks
     * and spinner updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it tests whether the service had
                // no list or one matching the old list; only then is the new list forced onto the
                // service below.
                boolean relinkService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Modes from the preferences override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio517620_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded list is saved through the manager right away.
                    savePlaylistState();
                    if (relinkService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // the playlist is already paused: blink the time
                        startBlinking();
                    }
                    // A track-info dialog restored while the playlist loaded starts its fetch now.
                    if (pendingItem != null && metadataTask == null) {
                        showDialog(3);
                    }
                }
            }
            else if ("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable file exists, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // expand complete
                boolean relinkService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio517620_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (relinkService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if (pendingItem != null && metadataTask == null) {
                        showDialog(3);
                    }
                }
                // The spinner stops even when no playlist was handed back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for a status name that is not a constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(text);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the controls, but only while the service holds this playlist;
     * broadcasts sent while it holds any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing title and the pause button and zeroes the time;
                // Stopped resets the bar and blanks a real title; Playing rebuilds the controls;
                // Paused switches to play and blinks. The list redraws after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title that already reads "no track" is kept rather than blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev628627.app956934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows "no track"; a new text arriving while the service
                // is stopped blanks the title instead, unless the title currently reads "no
                // track".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // The condition reduces to the action being ERROR, so TRACK_CHANGED broadcasts, though
            // registered, change nothing here; an error message replaces the title when present.
            if (!"com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev628627.app956934.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
