/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and picks the job from the intent's action. Each job sets a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to shared preferences. That lets static
 * helpers such as isLoadingOrExpanding read progress from any context without binding to the
 * service. Results and failures go out as local broadcasts, and a finished load or expansion
 * replaces the static currentPlaylist before its broadcast is sent. A cancel intent is handled in
 * onStartCommand on the main thread, so it can stop a loader or expander that the worker thread is
 * still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio517627_PlaylistManager extends IntentService {
  // Intent action constants
  private static final String PLAYLIST_INTENT_BASE_STRING =
      "com.mivorio.dev628627.app956934.Audio517627.PlaylistManager.";

  // Intent extras use a prefix without the audio id
  private static final String PLAYLIST_EXTRA_BASE_STRING =
      "com.mivorio.dev628627.app956934.PlaylistManager.";

  private static final String ACTION_LOAD =
      PLAYLIST_INTENT_BASE_STRING + "action.LOAD";
  private static final String ACTION_EXPAND =
      PLAYLIST_INTENT_BASE_STRING + "action.EXPAND";

  private static final String ACTION_CANCEL =
      PLAYLIST_INTENT_BASE_STRING + "action.CANCEL";

  private static final String ACTION_SAVE =
      PLAYLIST_INTENT_BASE_STRING + "action.SAVE";

  private static final String BROADCAST_LOADED =
      PLAYLIST_INTENT_BASE_STRING + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_NOT_LOADED =
      PLAYLIST_INTENT_BASE_STRING + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_EXPANDED =
      PLAYLIST_INTENT_BASE_STRING + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_SAVED =
      PLAYLIST_INTENT_BASE_STRING + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
      PLAYLIST_INTENT_BASE_STRING + "broadcast.ERROR";

  private static final String EXTRA_FILENAME =
      PLAYLIST_EXTRA_BASE_STRING + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      PLAYLIST_EXTRA_BASE_STRING + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      PLAYLIST_EXTRA_BASE_STRING + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      PLAYLIST_EXTRA_BASE_STRING + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      PLAYLIST_EXTRA_BASE_STRING + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      PLAYLIST_EXTRA_BASE_STRING + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      PLAYLIST_EXTRA_BASE_STRING + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      PLAYLIST_EXTRA_BASE_STRING + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      PLAYLIST_EXTRA_BASE_STRING + "extra.PLAYLIST_ID";

  /**
   * The preferences file name is the action prefix without its trailing dot, so
   * "...PlaylistManager." becomes "...PlaylistManager".
   */
  private static final String sPlaylistStatusPrefs = PLAYLIST_INTENT_BASE_STRING.substring(0, PLAYLIST_INTENT_BASE_STRING.length() - 1);
  private static final String sPlaylistStatusKey = "STATUS";
  
  /**
   * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in int before it is widened to
   * long. It is used when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

  /**
   * Mirrors the last value given to setStatus; onDestroy reads it, and error broadcasts copy its
   * name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the static getters and later intents handled by another instance of the service see
   * the same playlist.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio517627_PlaylistManager() {
    super("Audio517627_PlaylistManager");
  }

  /**
   * load a playlist from a file, returns null if it is missing, stale or could not be loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Kept in the field rather than a local so a cancel request or onDestroy can mark this loader
    // CANCELLED while load is still running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled loader sets no status and returns null. The status stays whatever the
        // caller set, LOADING for ACTION_LOAD. A failed loader sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasError()) {
          long timestamp = loader.timestamp;
          // A timestamp later than now gives a negative age, which counts as stale. Example: with
          // a max age of 86,400,000 and a file written 3,600,000 ms ago, age is 3,600,000, which
          // is within range, so the playlist is built and status becomes FRESH. A max age of 0 or
          // less skips the age test.
          long age = now - timestamp;
          if (maxAgeMillisecs <= 0
              || (age >= 0 && age <= maxAgeMillisecs)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass; a missing file reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * @param contextWrapper the activity or application context
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(sPlaylistStatusPrefs, Context.MODE_PRIVATE);
    // With no stored value the result is UNKNOWN, which is the state before the service has ever
    // set a status.
    if (prefs != null && prefs.contains(sPlaylistStatusKey)) {
      String statusName = prefs.getString(sPlaylistStatusKey, playlistStatus.name());
      // valueOf throws IllegalArgumentException for a string that is not a constant name;
      // setStatus only ever writes constant names.
      playlistStatus = PlaylistStatus.valueOf(statusName);
    }
    return playlistStatus;
  }

  /**
   * Creates an intent that makes this service load the given playlist file,
   * regardless of its age.
   */
  static Intent createLoadIntent(Context context, String filename)  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio517627_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return PLAYLIST_INTENT_BASE_STRING;
  }

  /**
   * store a playlist for retrieval by other components
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist  = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Rejected input still sets ERROR_SAVING before broadcasting, so the error broadcast carries
    // that status.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Held in the loader field; onDestroy leaves it alone while status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // broadcast that we're done
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void setStatus(final PlaylistStatus newStatus) {
    this.status = newStatus;
    // store state
    SharedPreferences prefs = getSharedPreferences(sPlaylistStatusPrefs, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(sPlaylistStatusKey, newStatus.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value; blocking is acceptable on the worker thread.
        ed.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whichever status was set last, so every caller sets the failure status before
    // calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param contextWrapper the activity or application context
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param contextWrapper the activity or application context
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param contextWrapper the activity or application context
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load is cancelled on destroy, but a loader that is in the middle of a save is left
    // to finish.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so the cancellation
      // reaches a job in progress instead of waiting behind it.
      if (ACTION_CANCEL.equals(action)) {
        // cancel 
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop; onDestroy then cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }
    // The superclass still queues every intent, cancel included; onHandleIntent ignores the cancel
    // action.
    return super.onStartCommand(intent,flags,startId);
  }

  /**
   * @param intent the Intent calling the service
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so isLoadingOrExpanding reports true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel from any of these sources takes precedence, even when loadPlaylist returned a
        // playlist.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            // broadcast that we've loaded the playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // broadcast the error and quit
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // receivers can tell why nothing was loaded.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot change
        // which playlist is expanded partway through.
        final Playlist playlistToExpand = currentPlaylist;
        String currentPlaylistId = null;
        if (playlistToExpand != null) {
          currentPlaylistId = playlistToExpand.id;
        } else {
          // cannot expand unknown playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The four ids name parallel string arrays that are handed to the expander; missing extras
        // default to 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename passes this test, so a save is attempted and savePlaylist reports
        // ERROR_SAVING; only an empty string turns saving off.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        Playlist playlist = null;
        // An earlier cancel request stops the expansion before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else if (playlistToExpand != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Kept in the field so a cancel request or onDestroy can call cancel on it while
            // expand runs.
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlistToExpand.description;
              expander.imageUrl = playlistToExpand.imageUrl;
              expander.author = playlistToExpand.author;
              expander.flags = playlistToExpand.flags;
              // Metadata from the source playlist is copied first, then the arrays are expanded
              // and built into a new playlist.
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel during expand is checked first and reported as CANCELLED_EXPANDING, even if
        // build returned a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // tell AudioService what was expanded
          AudioService.onPlaylistExpanded(playlistToExpand);

          if (playlist != null) {
            // broadcast that we're done
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source before the broadcast, so receivers read
            // the new one.
            currentPlaylist  = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            // Runs after EXPANDED has been broadcast, and moves status on to SAVING and then to
            // SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // save the playlist
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static playlist holds; if that is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {/*ignore*/}
    }
  }

}
