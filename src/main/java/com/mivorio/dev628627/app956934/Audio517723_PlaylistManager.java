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
 * Service used to load, save or expand a playlist in the background.
 */
public class Audio517723_PlaylistManager extends IntentService
{
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.CANCEL";

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, which always runs before any intent is handled.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app956934.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.ERROR";

	private static final String PREF_NAME = "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * This is shared by all service instances and callers in the process. It is lost when the
	 * process ends, while the status persists in preferences.
	 */
	private static Playlist currentPlaylist;
	
	public Audio517723_PlaylistManager()
	{
		super("Audio517723_PlaylistManager");
	}

	/**
	 * Helper method to generate an Intent that can be used to
	 * load a playlist.
	 * 
	 * @param context The {@link Context} to use.
	 * @param filename The name of the file to load the playlist from.
	 * @return An {@link Intent} that can be used to load a playlist.
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio517723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so the 24 hour default in
		// onHandleIntent only applies to load intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * A helper method to retrieve the prefix for all the intent actions.
	 */
	public static String getActionPrefix()
	{
		// ACTION_ and BROADCAST_ names start with this prefix. EXTRA_ names do not, because their
		// prefix lacks "Audio517723".
		return "com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.";
	}

	/**
	 * A helper method to retrieve the currently loaded playlist.
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A helper method to set the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * A helper method to indicate whether a playlist is being loaded
	 * or expanded.
	 * @param context The {@link ContextWrapper} to use.
	 * @return {@code true} if the service is either expanding or loading
	 * 		a playlist; {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A helper function to indicate whether a playlist is being saved
	 * or expanded.
	 * @param context The {@link ContextWrapper} to use.
	 * @return {@code true} if the service is either expanding or saving
	 *  	a playlist; {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A helper function to indicate whether a playlist is being expanded.
	 * @param context The {@link ContextWrapper} to use.
	 * @return {@code true} if the service is expanding a playlist;
	 * 		{@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method to read the status of the last playlist load/save operation.
	 * @param context The {@link ContextWrapper} to use.
	 * @return The status of the last playlist load/save operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read from the shared preference rather than from the service field, so callers
		// outside the running service instance can query it.
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A loader that is saving is never cancelled here, so a save in progress runs to
		// completion. The expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, while onHandleIntent runs queued intents one at a time on
		// a worker thread. A cancel intent is handled here so it takes effect during a running
		// load or expansion instead of waiting behind it in the queue.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// The ACTION_LOAD action has been received - either start loading
			// the playlist or return an error indicating this is not possible
			// at the moment
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms (one day). It is used only when the
				// intent carries no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000);

				// Without a file name there is nothing to load
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked even when loading succeeded. A cancelled load reports
				// CANCELLED_LOADING and leaves the current playlist unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					// Notify all interested receivers the playlist has been loaded
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The playlist could not be loaded - the reason is reported
					// by the status
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist set: STALE, NOT_FOUND or
					// ERROR_LOADING. It is still LOADING if the loader was cancelled without
					// throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is persisted first, so both isLoadingOrExpanding and
				// isSavingOrExpanding report true during expansion.
				setStatus(PlaylistStatus.EXPANDING);

				// We use the currently loaded playlist as base for the playlist
				// that should be expanded
				Playlist pl = getCurrentPlaylist();
				Playlist expandedPl = null;
				String plId = null;
				if (pl != null)
				{
					plId = pl.id;

					// Read the resource IDs for the arrays containing the information
					// necessary to expand the stream list
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				    // A null filename passes the empty-string test. In that case savePlaylist ends
				    // in ERROR_SAVING.
				    final boolean saveAfterExpanding = (!"".equals(filename) &&
				    	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				    // If the operation has been cancelled already, indicate
				    // the cancellation in the current status and broadcast an
				    // error before exiting
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						// Get the resources to use
						Resources res = getResources();
						if (res != null)
						{
							// Create an expander to use and populate it with the current playlist's data
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null)
							{
								// Expand the playlist
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.infoUrl = pl.infoUrl;
								expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check once again if the expansion was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}

					if (expandedPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist pl. The expanded playlist
						// becomes current just below.
						AudioService.onPlaylistExpanded(pl);
						if (expandedPl != null)
						{
							// Notify all interested receivers the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPl);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The playlist should be saved, save it
							// and don't broadcast a message here
							// (as the saving method will send
							// one after saving)
							savePlaylist(expandedPl, filename);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// The playlist is currently loaded, all we have to do
				// is save it
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	/**
	 * A helper method to load a playlist.
	 * 
	 * @param filename The name of the file to load the playlist from.
	 * @param maxAge The maximum age in milliseconds for a valid serialised version
	 * 		of the playlist. If the playlist on disk is older than maxAge, it will not
	 * 		be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read the serialised playlist
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					long loadAge = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off. A negative age means the
					// saved timestamp lies after now. For example, with now at 100,000, a
					// timestamp of 40,000 and a maxAge of 50,000, the age is 60,000, so the
					// playlist is STALE and result stays null.
					if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge))
					{
						// The saved playlist is either too old or its timestamp
						// lies in the future, report it as stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Create the playlist from the loaded data
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Not found is a special case - the playlist doesn't exist (yet)
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Another I/O error means the playlist couldn't be loaded (the serialised
				// version may be corrupted)
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A helper method to save a playlist.
	 * 
	 * @param pl The {@link Playlist} to save.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		// success is set only after save() returns without an IOException. A null playlist or a
		// null or empty filename also falls through to ERROR_SAVING.
		boolean success = false;
		if (pl != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// The save loader replaces any load loader in the field, so onDestroy sees it
				// while the status is SAVING.
				loader = new Playlist.PlaylistLoader(pl);
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						success = true;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if (success)
					{
						setStatus(PlaylistStatus.SAVED);

						// When finished, notify all interested receivers
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		if (!success)
		{
			// If saving the playlist was not successful, report an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * A helper method to broadcast an error while performing an operation.
	 *
	 * @param filename The name of the file where loading or saving the playlist
	 * 		failed. May be {@code null}.
	 * @param playlistId The ID of the playlist where expanding the playlist failed.
	 * 		May be {@code null}.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before calling, so the broadcast reports the reason
		// for the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * A helper function to indicate the current status of the playlist manager
	 * in a shared preference.
	 * @param status The {@link PlaylistStatus} to set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError and the NOT_LOADED broadcast report
		// this.status. commit() is synchronous, so readStatus sees the new value as soon as this
		// method returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
}
