/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand and onDestroy act on the main thread to cancel work in progress through the
 * volatile loader, expander and cancelled fields. Each step goes through setStatus, which keeps
 * the status in a field and also persists it to shared preferences, where readStatus and the is*
 * helpers read it. Outcomes go out as local broadcasts, and the status name rides on the
 * not-loaded and error ones. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save read, so those requests need a prior load or a setCurrentPlaylist call.
 */
package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one after another on one worker thread, so onHandleIntent calls never
 * overlap; only the main-thread callbacks touch these fields at the same time.
 */
public class Audio517620_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the main thread marks it cancelled while the worker uses it; the same field
	 * is reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel command; nothing in this class clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
	
	// The playlist most recently loaded or expanded by this service.
	private static Playlist currentPlaylist;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio517620_PlaylistManager() {
		super("Audio517620_PlaylistManager");
	}
	
	/**
	 * Use this method to create an Intent to initiate the loading a playlist from disk.
	 * 
	 * @param context the Context in which the caller currently sits
	 * @param playlistFileName the filename for the playlist
	 * @return An Intent containing the appropriate extras
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// An explicit Intent aimed at this service, with no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio517620_PlaylistManager.class);
		// Use a maximum age of zero milliseconds. This
		// will result in no age check.
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// The value must be a long, because an int extra would not be read by getLongExtra and the
		// one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns the playlist, or null with the status showing why: STALE, NOT_FOUND, ERROR_LOADING,
	 * or LOADING left as it was after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		if ((loader = new Playlist.PlaylistLoader()) == null) return null;
		try {
			// Taken before load, so the time spent loading does not count toward the age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled loader returns null without changing the status, which stays LOADING.
			if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasError()) return null;
			// For example, with a max of 86400000 and a timestamp two days old, age is 172800000,
			// which is above the max, so the playlist is STALE; a timestamp in the future gives a
			// negative age and is also STALE.
			long age = timeNow - loader.timestamp;
			if ((maxAgeInMilliseconds > 0L) && 
						((age < 0L) || (age > maxAgeInMilliseconds))) {
				// it's too old
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// FRESH is set only after the playlist is built, and AudioService receives it before
			// onHandleIntent broadcasts it.
			Playlist result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Hand the loaded playlist to the AudioService
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus from any component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFKEY_CURRENT_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if the key was never written; valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFKEY_CURRENT_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFKEY_CURRENT_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast in this class goes through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even a bad request shows
				// as loading for a moment.
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // With no extra, the one-day default applies; createLoadIntent sends 0 to turn the
			    // age check off.
			    final long maxAgeInMilliseconds = 
			    		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
			    Playlist result = null;
			    // A null name is sent without a filename extra, because broadcastError skips null
			    // values.
			    if ((filename == null) || ("".equals(filename))) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
			    } else {
			    	result = loadPlaylist(filename, maxAgeInMilliseconds);
			    }
			    // if the user cancelled, or if the loader or the expander was cancelled,
			    // then return
			    if (cancelled || ((loader != null) && loader.isCancelled()) || 
			    		((expander != null) && expander.isCancelled())) {
			    	// Checked only after loadPlaylist returns, so a load that finished just as the
			    	// cancel arrived is still reported as cancelled, overriding FRESH, and
			    	// currentPlaylist is left unchanged.
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
			    }
			    if (result != null) {
					// Notify listeners that a playlist has been loaded
					if (result != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(Audio517620_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending; LocalBroadcastManager delivers later on the main
						// thread, so receivers that call getCurrentPlaylist see the new playlist.
						Audio517620_PlaylistManager.currentPlaylist = result;
						playlistLoadedIntent.putExtra(Audio517620_PlaylistManager.EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(Audio517620_PlaylistManager.EXTRA_PLAYLIST_ID, 
								result.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					return;
			    }
				// Reached when loadPlaylist returned null without cancelling. The status extra
				// holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(Audio517620_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(Audio517620_PlaylistManager.EXTRA_STATUS, 
												 status.name());
				playlistNotLoadedIntent.putExtra(Audio517620_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that a setCurrentPlaylist call during expansion cannot
				// change which playlist is expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
			    Playlist result = null;
				// The caller must supply all four resource ids; each defaults to 0 when absent and
				// is passed to getStringArray as given.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename, !"".equals(null) is true, so if the flag is set
				// savePlaylist still runs and then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						(!"".equals(filename) && 
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
			    // if the user cancelled then don't expand the playlist
			    if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, originalPlaylist.id);
			    	result = null;
			    	return;
			    } else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) { 
						// Stored in the field before the arrays are read, so a cancel from
						// onStartCommand or onDestroy can reach it during expansion.
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
																	originalPlaylist.title);
			    		if (expander != null) {
			    			String[] audioHRefs = resources.getStringArray(filesResId);
			    			String[] audioTitles = resources.getStringArray(titlesResId);
			    			String[] audioDescriptions = resources.getStringArray(descriptionsResId);
			    			String[] audioTypes = resources.getStringArray(trackTypesResId);
			    			// Set some properties from the original 'un-expanded' playlist ...
			    			expander.title = originalPlaylist.title;
			    			expander.author = originalPlaylist.author;
			    			expander.description = originalPlaylist.description;
			    			expander.imageUrl = originalPlaylist.imageUrl;
			    			expander.sourceUrl = originalPlaylist.sourceUrl;
			    			// If resources is null, result stays null and the branch below reports
			    			// ERROR_EXPANDING.
			    			result = expander.expand(audioHRefs, audioTitles, 
							  		  audioDescriptions, audioTypes).build();
			    		}
			    	}
			    }
			    // A cancel that comes in during expansion throws away a result that was already
			    // built.
			    if ((expander != null) && (expander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
			    	return;
			    }
				if (result != null) {
					// AudioService receives the original playlist, while currentPlaylist is
					// replaced by the expanded one, so a later ACTION_SAVE writes the expanded
					// version.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (result != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(Audio517620_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio517620_PlaylistManager.currentPlaylist = result;
						playlistExpandedIntent.putExtra(Audio517620_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Runs after the expanded broadcast, so the persisted status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point, which may be null and lead
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore
			}
		}
	}

	/**
	 * Rejects a null playlist or an empty name before doing any I/O, and broadcasts SAVED or an
	 * error with the filename.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		if ((thePlaylist == null) || (filename == null) || 
    		("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
    	// Reuses the loader field, so a cancel command can mark it; onDestroy leaves it alone
    	// while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(thePlaylist);
    	if (loader == null) return;
    	try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(Audio517620_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(Audio517620_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Builds the error broadcast from the current status field, so callers call setStatus first;
	 * the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio517620_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio517620_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(Audio517620_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(Audio517620_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);			
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {			
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any load or expansion still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a load or expansion still in progress; a save is left alone.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Lets callers choose the playlist that expand and save use without loading it from a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio517620_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio517620_PlaylistManager.currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status, so the answer is available without a running service; EXPANDING
	 * counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Shared by the four action strings; the extras use a different prefix.
	 */
	static final String ACTION_PREFIX = 
		"com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.";
	// Actions/Commands
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Resource ids of the string arrays used when expanding a playlist
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID";
	// Broadcast Intent Actions
	static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = 
		"com.mivorio.dev628627.app956934.Audio517620.PlaylistManager.broadcast.ERROR";
	// Extras (all Intents)
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS";
	// Default maximum playlist age (one day)
	static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * Name of the preferences file holding the status; the value under PREFKEY_CURRENT_STATUS is
	 * an enum constant name.
	 */
	static final String PREFS_ID = "com.mivorio.dev628627.app956934.Audio517620.PlaylistManager";
	static final String PREFKEY_CURRENT_STATUS = "STATUS";
}
