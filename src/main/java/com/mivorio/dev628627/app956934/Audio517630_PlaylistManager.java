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
 *    This class manages the loading, saving, and expanding of Playlist
 * instances as well as maintaining and updating records of the status
 * of the work including the most recent operation being worked on and
 * whether it has been completed, cancelled, or terminated with an error.
 */
public class Audio517630_PlaylistManager extends IntentService {
	
	//
	//
	// Constants.
	//        
	/**
	 * Prefix of the action, broadcast and preference names.
	 */
	public static String getActionPrefix() {
		// The trailing dot lets every name below be built by concatenation; PREFS_NAME strips that
		// dot again.
		return "com.mivorio.dev628627.app956934.Audio517630.PlaylistManager.";
	}
	/**
	 * These actions are handled in onHandleIntent, except ACTION_CANCEL, which onStartCommand acts
	 * on before the intent is queued.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
     * Broadcast strings
     */	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Default maximum age of an up to date playlist: one day. 
	 */
	static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	/**
     * Intent Extra Keys
     */	
	public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra, so a load intent without this extra gets DEFAULT_MAX_AGE_MILLIS (24
	 * × 60 × 60 × 1000 = 86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preference keys
	 */
	private static String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	/**
	 * The status is stored under this key as the enum's name(), so renaming a PlaylistStatus
	 * constant stops it matching values already stored.
	 */
	private static String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	
	//
	//
	// Members.	
	//
	/**
	 * Status of the most recent or ongoing operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. It is only ever set to true, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for every load or save, so onStartCommand and onDestroy can reach the operation in
	 * flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance, which stops itself once its queue is empty. Load
	 * and expand write it; expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	
	
	//
	//
	// Static methods.
	//	
	/**
	 * Retrieve the up to date shared playlist instance. This will only
	 * be up to date after a load or expand operation has been completed
	 * for the specified playlist. It may be null.
	 * @return The up to date shared Playlist instance or null;
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Set the shared Playlist instance.
	 * @param playlist Playlist instance.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Read status from shared preferences.
	 * @return PlaylistStatus 
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		// UNKNOWN is returned until a status has been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
				String key = settings.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
				// writeStatus stores name(), so valueOf maps it back to the same constant.
				status = PlaylistStatus.valueOf(key);
			}
		}
		return status;
	}
	
	/**
	 * Indicates whether an asynchronous expand operation is in progress.
	 * This method will block on a disk read.
	 * @return True if expanding is in progress, false if not.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {		
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Indicates whether an asynchronous load or expand operation is in progress.
	 * This method will block on a disk read.
	 * @return True if loading or expanding is in progress, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
			
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);				
	}
	
	
	/**
	 * Indicates whether an asynchronous save or expand operation is in progress.
	 * This method will block on a disk read.
	 * @return True if saving or expanding is in progress, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
			
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);	
	}	
		
	/**
	 * Creates an intent to load the playlist file with the specified filename.
	 * @param context Context
	 * @param filename Playlist filename.
	 * @return Intent to start this service with.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		// This is an explicit intent: the component class routes it to this service whatever the
		// action string is.
		Intent intent = new Intent(
			ACTION_LOAD, 
			null, // Uri 
			context, 
			Audio517630_PlaylistManager.class);		
		
		// Set the filename.
		intent.putExtra(EXTRA_FILENAME, filename);		
		// A max age of zero disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	//
	//
	// Constructors.	
	//
	public Audio517630_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio517630_PlaylistManager");
	}
	
	
	//
	//
	// Private methods.
	//	
	/**
	 * Writes the current status to shared preferences
	 * @param status Current status.
	 */
	private void writeStatus(PlaylistStatus status) {
		
		// Store the status.
		this.status = status;
		// Write it to shared preferences.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The field is set before the preferences write, so broadcasts built afterwards report the
		// new status even when no preferences are available.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();;
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
				// commit() writes synchronously, so readStatus called from another component sees
				// the new status once this returns. This runs on the worker thread, not the UI
				// thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Post an error broadcast intent. 
	 * @param filename Filename of the affected playlist (optional)
	 * @param playlistId Playlist id of the affected playlist (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller wrote just before, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename is optional.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// The playlist id is optional.
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}			
		// Broadcast the error.
		broadcastManager.sendBroadcast(intent);		
	}
		
	/**
	 * Attempt to load the specified playlist from previously saved configuration.
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillis Maxmimum age of the list in milliseconds or zero is not to check the age.
	 * @return Playlist instance or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		// Get a loader object
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			// The time is taken before loading, so age is measured from the start of the request.
			// A negative age (timestamp in the future) also counts as stale. For example, a max
			// age of 86,400,000 and a file stamped 90,000,000 ms ago gives STALE and no playlist.
			try {
				// Get the current time.
				long nowMillis = System.currentTimeMillis();
				// Load the file
				loader.load(this, filename);
				// Continue only if loading was neither cancelled nor failed.
				if (!(loader.isCancelled() || loader.hasError())) {
					// Compute the age of the configuration loaded from disk.
					long ageMillis = nowMillis - loader.timestamp;
					// A positive max age enables the staleness check.
					if (maxAgeMillis > 0 &&
						(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// A stale file leaves the playlist null, so the caller broadcasts
						// NOT_LOADED with status STALE.
						writeStatus(PlaylistStatus.STALE);
					// The playlist is not stale.
				 	} else {
						// Load the playlist configuration.
						playlist = loader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						// Let the audio service know about the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it; a missing file is reported as NOT_FOUND, not as a loading error.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);							
			} 
		}
		return playlist;
	}
	
	
	/**
	 * Saves the specified playlist to  the specified filename.
	 * @param playlist Playlist to save.
	 * @param filename Filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			
			// Set status to saving.
			writeStatus(PlaylistStatus.SAVING);
			// Get a loader object.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					// Notify listeners that the playlist has been saved.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);			
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps a successful save from falling through to the error
					// report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();					
					// Fall through to the error case and report an error.
				}					
			}
		} 
		// Reported an error if saving did not complete.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		// Notify listeners that the playlist saving failed.
		broadcastError(filename, null);
	}

	//
	//
	// Methods for/from SuperClass/Interfaces.
	//
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain an instance of the broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// If the loader is active for an operation apart from saving, cancel it.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is saving is not cancelled here; only loads are.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Cancel the loader. 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If the expander is active, cancel it.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}		
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
	 * EXPAND and SAVE never overlap within one service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
								
		/*
		 * Note: It is IMPORTANT to NEVER TOUCH UI HERE because this is a worker thread!
		 */
		if (intent != null) {

			// Get the action to perform.
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				//
				// Load the playlist.
				//

				// Set status to loading.
				writeStatus(PlaylistStatus.LOADING);				
				
				// Retrieve the filename and max age.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default; createLoadIntent passes 0 to turn the
				// age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				
				// If the filename is not specified, terminate the loading operation.
				if (filename == null || 
					"".equals(filename)) {
					
					// Missing filename is an error for this operation.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					
				    // Broadcast an error.				
					broadcastError(filename, null);
				
				} else {

					// Load the specified playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If the operation was not cancelled, broadcast whether the playlist was loaded or not.
					if (!cancelled &&
						!(loader != null && loader.isCancelled()) &&
						!(expander != null && expander.isCancelled())) {
						// Loaded successfully.
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the result.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								// sharedPlaylist is replaced only when the load was not cancelled
								// and produced a playlist.
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set this as the active, up to date playlist
								sharedPlaylist = playlist;
								// Include the filename and the playlist id to easily verify the results.
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// Broadcast!
								broadcastManager.sendBroadcast(broadcast);
							}												
						// The playlist could not be loaded.
						} else {
							// Broadcast error result.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist wrote, such as STALE or NOT_FOUND,
							// so listeners can tell why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							// Include the filename to easily handle different requests.
							broadcast.putExtra(EXTRA_FILENAME, filename);
							// Broadcast!
							broadcastManager.sendBroadcast(broadcast);
						}
					// The operation was cancelled.
					} else {
						// Ensure that cancellation is reported.
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast error result.
					    broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				//
				// Create the playlist by expanding a previously loaded Master Playlist
				//
				
				// Set status to expanding.
				writeStatus(PlaylistStatus.EXPANDING);											
				
				// Get the shared playlist and ensure it is not null.								
				Playlist masterList = sharedPlaylist;						
				// Expansion needs a playlist that was loaded or expanded earlier in this process;
				// without one, ERROR_EXPANDING is broadcast with no ids.
				if (masterList != null) {

					// Playlist ID used for notifications.
					String masterPlaylistId = masterList.id;
					
					Playlist playlist = null;
					
					// Get the resource IDs for the string arrays that represent the playlist.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Retrieve the filename and save after expanding flag.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when the flag is set; a null filename
					// passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If the operation  was cancelled, terminate immediately.
					if (cancelled) {
						// Ensure that cancellation is reported.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast an error.				
						broadcastError(null, masterList.id);
						return;
						
					// Otherwise expand the master playlist.
					} else if (masterList != null) {
												
						// Get a resources object to retrieve the string arrays named in the Intent extras.
						Resources resources = getResources();
						if (resources != null) {							
							
							// Create an expander for the master playlist.
							this.expander = new Playlist.PlaylistExpander(masterList.id, masterList.title);
							if (this.expander != null) {

								// Load the arrays. 
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);

								// Copy the master playlist's settings to the expander.
								this.expander.filename = masterList.filename;
								// The expander is built from id and title only, so these
								// settings must be copied over for the expanded playlist to keep
								// them.
								this.expander.crossfade = masterList.crossfade;
								this.expander.waitingToReset = masterList.waitingToReset;								
								this.expander.crossfadeDuration = masterList.crossfadeDuration;
								this.expander.version = masterList.version;
								// Expand the playlist.								
								playlist = expander.expand(files, titles, descriptions, track_types).build();												
							}
						}
					}
					// Checked after expanding because a cancel from onStartCommand can arrive
					// while expand() runs; a cancelled expansion is reported as cancelled even if
					// a playlist came back.
					if (expander != null &&
						expander.isCancelled()) {
						// Ensure that cancellation is reported.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast an error.				
						broadcastError(null, masterPlaylistId);
						
					// Return the expanded list to the listener.
					} else if (playlist != null) {
						// Expanded successfully.
						writeStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know about the expanded master playlist.
						AudioService.onPlaylistExpanded(masterList);			
						// Broadcast the results.
						if (playlist != null) {
							// Broadcast the result.
							Intent broadcast = new Intent();
							// The expanded playlist replaces the master as the shared instance, so
							// a later expand or save uses it.
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set this as the active, up to date playlist
							sharedPlaylist = playlist;
							// Include the playlist id to easily verify the results.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast!
							broadcastManager.sendBroadcast(broadcast);
						}
						// Save the expanded playlist if requested.
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so listeners get
							// EXPANDED first and then SAVED or an error.
							savePlaylist(playlist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);	
						// Broadcast an error.				
						broadcastError(null, masterPlaylistId);
					} 
				// The masterList is null, an error.
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast an error.				
					broadcastError(null, null);
				}					
			} else if (ACTION_SAVE.equals(action)) {

				//
				// Saving the current shared instance to the specified filename.
				//
				
				// Set status to saving.
				writeStatus(PlaylistStatus.SAVING);										

				// Get the shared playlist.								
				Playlist masterList = sharedPlaylist;						
				// A null or empty filename, or no shared playlist, ends in ERROR_SAVING inside
				// savePlaylist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVING is already written above; savePlaylist writes it again only when its
				// checks pass.
				savePlaylist(masterList, filename);
					
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Nothing to do here; cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent != null) {
			String action = intent.getAction();
			// If this is a cancellation request...
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancellation flag.
				this.cancelled = true;
				// If the loader is active, cancel it.
				if (loader != null) {
					loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If the expander is active, cancel it.
				if (expander != null) {
					expander.cancel();
				}
				// Stop this service.
				stopSelf();				
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
