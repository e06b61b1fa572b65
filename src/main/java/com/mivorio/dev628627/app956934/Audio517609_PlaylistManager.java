/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions, and reports each outcome as a local broadcast. LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist
 * from the current one plus string-array resources and can then save it. SAVE writes the current
 * playlist to a file. The last loaded or expanded playlist sits in a static field that other
 * components share, and each status change is committed to shared preferences so the static
 * readStatus helpers work without a service instance. CANCEL is acted on in onStartCommand on the
 * main thread, which sets a flag and cancels any loader or expander mid-run.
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

public class Audio517609_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PREFIX = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev628627.app956934.Audio517609.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
	/**
	 * Equals 86,400,000 ms, which fits below 2^31, so the int product is exact before it is
	 * widened to long. It is the max age a LOAD uses when the intent lacks that extra.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * The result of the most recent load or expand.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; volatile so that
	 * thread sees the latest value. setStatus mirrors it to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load and each save, so onDestroy and CANCEL act on whichever of these ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Service constructor.
	 */
	public Audio517609_PlaylistManager() {
		super("Audio517609_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio517609_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, so a load started by this intent
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status from preferences rather than from a service instance, so callers can query
	 * it while the service is stopped. With no stored value it returns UNKNOWN. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_NAME_STATUS)) {
				statusFromPrefs = PlaylistStatus.valueOf(preferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusFromPrefs;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PREF_NAME_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Kill PlaylistLoader if it is still loading.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; createLoadIntent always supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				// Missing filename is an error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Any of three cancel signals overrides the load result: the service flag, a cancelled
			// loader, or an expander cancelled during an earlier EXPAND.
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastPlaylistLoaded = new Intent();
						broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastPlaylistLoaded);
					}
				} else {
					Intent broadcastPlaylistNotLoaded = new Intent();
					broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if the loader was cancelled.
					broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
				}
			} else {
				// Overwrites the status loadPlaylist set, so the error broadcast carries
				// CANCELLED_LOADING.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			// Expansion works on a snapshot of the static current playlist; if none exists yet,
			// the outer else reports ERROR_EXPANDING with no id.
			final Playlist sourcePlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			if (sourcePlaylist != null) {
				final String playlistId = sourcePlaylist.id;
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the save flag is still read; savePlaylist
				// then rejects the null name and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					// Skip expanding if we were cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the source's id, title, folder and the URIs of its
						// four sources, then expands the four resource string arrays and builds
						// the new playlist.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						playlistExpander.folder = sourcePlaylist.folder;
						if (playlistExpander != null) {
					        String[] filenames = resources.getStringArray(filesResId);
					        String[] titles = resources.getStringArray(titlesResId);
					        String[] descriptions = resources.getStringArray(descriptionsResId);
					        String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
					        playlistExpander.filesSource = sourcePlaylist.filesUri;
					        playlistExpander.descriptionsSource = sourcePlaylist.descriptionsUri;
					        playlistExpander.titlesSource = sourcePlaylist.titlesUri;
					        playlistExpander.trackTypesSource = sourcePlaylist.trackTypesUri;
					        newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypeStrings).build();
						}
					}
				}
				// A CANCEL that arrives during expand cancels the expander from the main thread;
				// this check then discards the built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Exit if we were cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, before the current playlist is
					// replaced by the new one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (newPlaylist != null) {
						Intent broadcastPlaylistExpanded = new Intent();
						broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastPlaylistExpanded);
					}
					// Runs in the same worker call, so the status goes from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expand left; if there is none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	/**
	 * Loads a playlist from the given filename.
	 * @param filename
	 * @param maxAgeMillisecs The maximum age of the loaded playlist; older playlists are
	 * 			reported as stale. Zero or less accepts any age.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    // Stored in the field before loading, so CANCEL or onDestroy on the main thread can mark
	    // this loader cancelled while load runs.
	    playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader == null) {
                // Should never happen
				return null;
			}
		Playlist playlist = null;
		try {
			// The time is taken before loading, so the load's own duration does not count toward
			// the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled loader returns null without changing the status, which stays LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
				if (playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			} else {
				long age = now - playlistLoader.timestamp;
				// Example: with maxAgeMillisecs 86,400,000 and a timestamp 86,400,001 ms before
				// now, age exceeds the limit, so the result is STALE with no playlist. A negative
				// age, from a timestamp later than now, is also stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is built and passed to AudioService; a stale one
					// leaves the result null.
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// map to NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to the shared failure path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it and replaces the field, which is why
			// onDestroy checks for SAVING before cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastPlaylistSaved = new Intent();
				broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastPlaylistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Playlist save failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra is read from the field at send time, so callers set the failing status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastError);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL takes
		// effect while a load or expand is still running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Kill the PlaylistLoader.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to the IntentService queue, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
