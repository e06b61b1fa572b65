/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting progress two
 * ways: it writes a status name to private shared preferences, and it sends local broadcasts.
 * onHandleIntent branches on the action. LOAD runs loadPlaylist and broadcasts whether a playlist
 * came back. EXPAND builds a larger playlist from four string-array resources and may save it.
 * SAVE writes the static lastPlaylist. That static field carries the playlist between requests and
 * to other classes, so EXPAND and SAVE depend on an earlier load or setLastPlaylist call. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flips the volatile fields that
 * the worker checks.
 */
package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio517707_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets each constant below simply append a suffix such as "action.LOAD".
     */
    private static final String ACTION_PREFIX =
            "com." + "mivorio" +".dev628627.app956934" + "." + "Audio517707.PlaylistManager" + ".";
    // extras use a prefix without the "Audio517707" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev628627.app956934.PlaylistManager.";
    
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL is acted on in
     * onStartCommand, and onHandleIntent has no branch for it.
     */
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them,
     * and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME        = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS          = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These four resource ids name string arrays, which are read and passed to the expander in
     * this order: files, titles, descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * This is the action prefix without its trailing dot, which gives
     * "com.mivorio.dev628627.app956934.Audio517707.PlaylistManager".
     */
    private static final String SHARED_PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); 

    /**
     * This is set in onCreate, which runs before any onHandleIntent call, and every broadcast goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread but read and cancelled from onStartCommand and
     * onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Being static, this outlives the service instance within the process. It is replaced after a
     * successful load or expansion, or by setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audio517707_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio517707_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, so a saved playlist is accepted however old
     * it is. A LOAD intent built without this extra falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio517707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale playlist; in
     * each case except cancellation, the status says which. For example, with maxAgeMillis
     * 86400000 and a file saved two days ago, millisSinceSaved is 172800000, so the result is
     * STALE and null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
    
                // On a cancel without an error the status is left at LOADING, and the caller
                // reports the cancellation.
                if (loader.isCancelled() || loader.hasError()) {
                    // cancelled or failed: nothing to return
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long millisSinceSaved = currentTimeMillis - loader.timestamp;
    
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale, but only when a max age is set.
                    if (maxAgeMillis > 0 && (millisSinceSaved < 0 || millisSinceSaved > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }   
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
    
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come only from setStatus
     * writing name(), so valueOf maps them back to a constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio517707_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either check fails, or save throws
     * IOException, the status becomes ERROR_SAVING and an error is broadcast. For example, a null
     * filename skips straight to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean playlistSaved = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    playlistSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the next broadcast, whose
     * receivers may call readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which error happened. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || 
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING, so a save in progress is not cut off. A
     * pending or running load or expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
            loader != null && 
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, in the order the intents
     * arrive.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even an empty filename
                // moves the status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    
                    // Any cancellation signal seen after the load takes priority over its result
                    // and is reported as CANCELLED_LOADING.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
    
                        if (playlist != null) {
                            final Intent broadcastCompleteIntent = new Intent();
                            broadcastCompleteIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is assigned before the broadcast, so receivers calling
                            // getLastPlaylist get the new playlist.
                            lastPlaylist = playlist;
                            broadcastCompleteIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastCompleteIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays
                        // LOADING if the loader was cancelled without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }   
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a later setLastPlaylist call
                // cannot change which playlist gets expanded.
                final Playlist originalPlaylist = lastPlaylist;
    
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
    
                    Playlist expandedPlaylist = null;
                    final int fileNamesResourceId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeLabelsResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than "". A null
                    // filename still passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
    
                            // The expander starts from the original id and title, and the lines
                            // below copy over the remaining descriptive fields.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] fileNames        = resources.getStringArray(fileNamesResourceId);
                                final String[] titles           = resources.getStringArray(titlesResourceId);
                                final String[] descriptions     = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypeLabels  = resources.getStringArray(trackTypeLabelsResourceId);
                                
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.copyright = originalPlaylist.copyright;
    
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeLabels).build();
                            }
                        }
                    }
    
                    // A cancel during expansion overrides any playlist that expand produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the original playlist, before lastPlaylist is replaced
                        // by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        
                        if (expandedPlaylist != null) {
                            final Intent broadcastCompleteIntent = new Intent();
                            broadcastCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastCompleteIntent);
                        }
    
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no previous playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or set, lastPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
     * of waiting behind queued work.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even if intents are queued, and
            // onDestroy then cancels whatever is still running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
