/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through a local broadcast. A load fills the static
 * currentPlaylist, an expand reads it and replaces it with the expanded copy, and a save writes
 * whatever it holds, so a load must succeed before an expand or save can work. Every status change
 * goes through updateStatus, which also persists it to SharedPreferences so the static getStatus
 * helpers can read it without a service instance. A CANCEL intent is acted on in onStartCommand on
 * the main thread: it sets the cancelled flag and cancels the live loader or expander, which the
 * worker checks after its step finishes.
 */
package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio517720_PlaylistManager extends IntentService {

    /**
     * Result actions that receivers match on. Each request ends in one of these broadcasts, or in
     * several when an expand is followed by a save.
     */
    static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";


    /**
     * onHandleIntent dispatches on these request actions, except ACTION_CANCEL, which takes effect
     * in onStartCommand and is ignored once it reaches the worker.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The status is stored under this preference file and key, so any component can read the last
     * committed status through getStatus.
     */
    private static final String STATUS_PREF_NAME = "com.mivorio.dev628627.app956934.Audio517720.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    // extras use a prefix without the "Audio517720." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev628627.app956934.PlaylistManager.extra.";
    /**
     * Request intents and result broadcasts share these keys. Broadcasts carry only FILENAME,
     * PLAYLIST_ID and STATUS.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so the playlist outlives the service instance, which stops when its queue empties.
     * Load and expand write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the persisted value, and broadcastError reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and never reset, so every later load or expand
     * handled by this instance is treated as cancelled. Saves do not check it.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the loader or expander the
     * worker is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio517720_PlaylistManager() {
        super("Audio517720_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio517720_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. A
     * loader cancelled without an error matches neither branch, so it returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this,filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, ageMillis is above the limit and the result is STALE. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it as current and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. updateStatus stores enum names, so
     * valueOf maps a stored value back to its constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus plyStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS_PREF_KEY)) {
                plyStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return plyStatus;
    }

    /**
     * This helper and the two below read the persisted status, not the instance field, so they
     * work from static code with only a context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev628627.app956934.Audio517720.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a loader and written, giving SAVED and a
     * PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the shared field makes it visible to onDestroy, which
            // skips cancelling it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    /**
     * The field is set first so broadcastError sees the new value. commit() writes synchronously,
     * so a later getStatus in any component reads the new status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status with
     * updateStatus first, as each call in this class does. Null filename or playlistId extras are
     * left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcast manager is
        // ready for every handler.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled.
        // Loads and expanders still pending or running are cancelled when the service is
        // destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents without the extra. createLoadIntent
                // always puts 0, which means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L /* one day */);
                if(filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                    // A set cancel flag, a cancelled loader, or a cancelled expander all lead to
                    // CANCELLED_LOADING instead of a result broadcast.
                    if( !cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if(playlist != null) {
                            // broadcast intent PLAYLIST_LOADED
                            if(playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so a receiver
                                // that calls getCurrentPlaylist gets the new playlist.
                                Audio517720_PlaylistManager.setCurrentPlaylist(playlist);
                                intentLoaded.putExtra(EXTRA_FILENAME, filename);
                                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intentLoaded);
                            }
                        } else {
                            // broadcast intent PLAYLIST_NOT_LOADED
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader was cancelled.
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    } else {
                        // cancelled loading
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already loaded into the static field. Without one,
                // the request fails with ERROR_EXPANDING and no IDs in the error broadcast.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if(playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    final String playlistId = playlist.id;
                    Playlist playlistToExpand = null;
                    Playlist expandedPlaylist = null;
                    // Missing resource IDs default to 0. The four arrays are later read through
                    // these IDs and handed to the expander together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    // The body runs at most once. Each break is an early exit that leaves
                    // expandedPlaylist null; a cancelled request returns at once.
                    while(true) {
                        if(cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null,playlist.id);
                            return;
                        }
                        expandedPlaylist = null;
                        playlistToExpand = playlist;
                        if(playlistToExpand == null) {
                            break;
                        }
                        Resources resources = getResources();
                        if(resources == null) {
                            break;
                        }
                        // The expander is built from the source playlist's id and title. The lines
                        // below copy the remaining descriptive fields, so the expanded playlist
                        // keeps the source's metadata.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.title);
                        if(playlistExpander == null) {

                            break;
                        }
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.album = playlistToExpand.album;
                        playlistExpander.artist = playlistToExpand.artist;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes).build();
                        break;
                    }
                    // check for whether this was cancelled
                    if((playlistExpander != null) && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if(expandedPlaylist != null) {
                        // broadcast intent PLAYLIST_EXPANDED
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist object, while
                        // currentPlaylist below is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if(expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio517720_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentExpanded);
                        }
                        if(saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED and then SAVED, or an error with ERROR_SAVING.
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else {
                        // failed to expand playlist
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING is set before the input is checked, so a rejected save still passes
                // through SAVING before ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio517720_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ((playlistLoader != null)) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ((playlistExpander != null)) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start ID stops the service even when other intents are
                // queued. The cancellation in onDestroy then applies as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
