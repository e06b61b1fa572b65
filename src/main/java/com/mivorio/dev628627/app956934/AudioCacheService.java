/*
 * Keeps an in-memory map of cached audio items keyed by source URI, tied to a named cache file,
 * and drives downloads into it. download() marks an item QUEUED, enters foreground mode and starts
 * FileDownloader. The downloader's broadcasts reach FileDownloaderReceiver, which updates the map,
 * re-broadcasts local AudioCache events and, once activeDownloads reaches zero, saves the map and
 * leaves foreground. Cache files are read and written by AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, whose results come back through the other receivers and are matched against
 * loadingFile, savingFile and currentFile. Maps are shared by file name through the static
 * registry, and onCreate must run before anything that broadcasts.
 */
package com.mivorio.dev628627.app956934;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheCallbacks queries at the bottom of the class read from whichever map is current, and
 * each returns a neutral value while cacheMap is null after onDestroy.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
	/**
	 * The same preferences file holds one "notfound_" + name flag per cache file that should not
	 * be requested for merging again.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	
	/**
	 * Static, so maps outlive a single service instance and a later instance can pick them up by
	 * name through getCache. It is created lazily by the first registerCache with a non-empty
	 * name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver path uses it, so none of them may
	 * run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Name of the file that cacheMap belongs to. It is empty until selectCache picks a file.
	 * Downloads are tagged with it, and the receivers compare incoming names against it to decide
	 * whether an event is for this map.
	 */
	private String currentFile = "";
	/**
	 * Name of the file whose plain load is in flight. startLoading refuses to start the same name
	 * twice while it is set. LOADED for the current file, CANCELLED, FILE_NOT_FOUND and ERROR
	 * reset it to "".
	 */
	private String loadingFile;
	/**
	 * Name of the file whose save is in flight. startSaving drops a repeat request for the same
	 * name. Saver broadcasts are acted on only when their name matches, and each outcome resets
	 * the field to "".
	 */
	private String savingFile;
	/**
	 * File to load once the running save finishes. Each saver outcome loads and clears it, and
	 * startLoading clears it when it starts that same name itself.
	 */
	private String queuedFile = "";
	
	/**
	 * hasChangedSinceSave compares these two stamps. For example, a change at 1000 ms after a save
	 * confirmed at 900 ms means unsaved changes. Both start at zero, so nothing counts as changed
	 * until an item status changes or a load is merged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * When set, each item status change is forwarded to it after the local STATUS_CHANGE broadcast
	 * has been sent.
	 */
	private ItemLoadListener externalListener;
	/**
	 * Number of downloads started through download() that have not yet finished. Decrements are
	 * clamped so it never drops below zero.
	 */
	private int activeDownloads;
	
	
	/**
	 * Registers an audio cache map under a file name. If the map is null, removes the entry.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		
		// Null and empty names are ignored, so no map is ever registered under "". A
		// ConcurrentHashMap also rejects null keys and values, and these checks keep both out.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(fileName, cache);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Gets the map registered for a file name, or null if none is registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		// Returns null for a null or empty name, before the first registration, or when nothing is
		// stored under the name.
		AudioCacheMap result = null;
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(fileName);
		}
		return result;
	}
	
	/**
	 * Asks AudioCacheLoader to load another cache file in MERGE_AND_DELETE mode.
	 * AudioCacheLoaderReceiver later folds that map into the current one and deletes the file.
	 * Nothing is requested when the name equals currentFile or was flagged not found earlier.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				// The flag is written by markNotFound after a successful merge or a FILE_NOT_FOUND
				// result in merge mode. Either way, the same file is not requested again.
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILENAME", fileName);
				loadIntent.putExtra("com.mivorio.dev628627.app956934.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}
	
	/**
	 * Makes fileName the current cache file. Selecting the file already current does nothing. If
	 * another file is current, its map is registered and saved under the old name before switching
	 * without a merge. If no file was selected yet, the unnamed map is merged into the destination
	 * so items tracked before selection carry over. With cacheMap null, the switch happens without
	 * a merge.
	 */
	public final void selectCache(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFile)) return;
				if (currentFile != null && currentFile.length() > 0) {
					registerCache(currentFile, cacheMap);
					saveCache(currentFile);
					switchCache(fileName, false);
				} else
					switchCache(fileName, true);
			} else
				switchCache(fileName, false);
		}
	}
	
	/**
	 * Reuses a map already registered under fileName and attaches this instance's listeners to it.
	 * Otherwise it creates an empty map, registers it and starts a load from the file. When that
	 * load reports LOADED, the receiver calls back here with mergeExisting true. The identity
	 * check skips the merge if the registry still holds the map that is already current.
	 */
	private void switchCache(String fileName, boolean mergeExisting) {
		AudioCacheMap destMap = getCache(fileName);
		if (destMap != null) {
			// Rebinding makes status changes and deletes of a map taken from the registry report
			// through this instance.
			destMap.deleteCallback = mapDeleteListener;
			destMap.itemLoadListener = statusListener;
			if (mergeExisting && cacheMap != null && destMap != cacheMap) {
				destMap.merge(cacheMap);
			}
			cacheMap = destMap;
		} else {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.itemLoadListener = statusListener;
			registerCache(fileName, cacheMap);
			startLoading(fileName);
		}
		// The LOADED receiver accepts a plain load only when its name equals currentFile. If a
		// different file is selected before the load returns, that result is ignored.
		currentFile = fileName;
	}
	
	/**
	 * Turns a delete result reported by the map into a DELETED broadcast or an item ERROR carrying
	 * the failing path. It must be declared above cacheMap, because field initializers run in
	 * order and cacheMap's initializer passes it in.
	 */
	private AudioCacheMap.CacheDeleteCallback mapDeleteListener = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastItemError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Package-private and initially an unnamed map. It becomes null in onDestroy, which is why
	 * every public accessor checks it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	
	/**
	 * Saves only when an item has changed since the last confirmed save. It is used when the
	 * download counter drains and on destroy.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			startSaving(currentFile, cacheMap);
		}
	}
	
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Static and given a Context so it can be called from the inner receivers. Empty names are
	 * skipped, and apply() writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + fileName, true);
					prefsEditor.apply();
				}
			}
		}
	}
	
	/**
	 * Unlike saveCurrentCache, this always asks for a save, whether or not anything changed.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}
	
	/**
	 * Registers targetMap under the name before starting AudioCacheSaver. It then records
	 * savingFile so a repeat request for the same name is dropped until a SAVED, CANCELLED or
	 * ERROR broadcast clears it. The saver is started through
	 * ContextCompat.startForegroundService.
	 */
	private void startSaving(String fileName, AudioCacheMap targetMap) {
		if (fileName != null && fileName.length() > 0 && targetMap != null && !fileName.equals(savingFile)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, targetMap);
			saverIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILENAME", fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	/**
	 * A request for the name already in loadingFile is dropped. If the name was waiting in
	 * queuedFile, starting it here also clears it from the queue.
	 */
	final void startLoading(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(loaderIntent);
			if (fileName.equals(queuedFile)) queuedFile = "";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance, so bound clients call its
		// public methods directly.
		return new LocalServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all have unbound.
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder. The channel is low importance, hidden on the lock
		// screen, and has no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// Replaces a missing map or the shared EMPTY placeholder with a real map before the status
		// listener is attached, so the listener is never set on the shared placeholder.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.itemLoadListener = statusListener;
		// Each receiver is created and registered only while its field is null. onDestroy
		// unregisters it and nulls the field, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app956934.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev628627.app956934.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628627.app956934.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app956934.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFile and loadingFile start out null. They are set to "" here, as soon as
				// their receivers are in place.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Every item status change stamps lastChangeTime, so the next saveCurrentCache writes the map.
	 * It then broadcasts STATUS_CHANGE with the status enum's name and the item URL.
	 */
	private CacheCallbacks.ItemLoadListener statusListener = new CacheCallbacks.ItemLoadListener() {
		@Override
		public void onItemLoaded(String url, CacheItem.CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.mivorio.dev628627.app956934.extra.STATUS", status.name());
			localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILE", url);
			broadcastManager.sendBroadcast(localIntent);
			if (externalListener != null) {
				externalListener.onItemLoaded(url, status);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no saver or downloader result
		// reaches this instance after this point.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveCurrentCache();
		if (cacheMap != null) {
			// Detaches the listeners, because the map may stay in the static registry and would
			// otherwise keep calling into this destroyed instance.
			cacheMap.itemLoadListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START only brings the service up. SAVE_CACHE and
		// LOAD_CACHE fall back to currentFile when no name is given. SAVE_CACHE with
		// ONLY_IF_CHANGED is skipped when nothing changed since the last confirmed save.
		String action = intent.getAction();
		if (!action.equals("com.mivorio.dev628627.app956934.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev628627.app956934.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.ONLY_IF_CHANGED", false);
				if (!onlyIfChanged || hasChangedSinceSave()) {
					saveCache(fileName);
				}
			} else if (action.equals("com.mivorio.dev628627.app956934.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
				startLoading(fileName);
			} else if (action.equals("com.mivorio.dev628627.app956934.AudioCache.action.SET_ITEM")) {
			} else if (action.equals("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD")) {
				download(
						intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI"),
						intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false),
						(PendingIntent) intent.getParcelableExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT")
				);
			} else if (action.equals("com.mivorio.dev628627.app956934.AudioCache.action.DELETE")) {
				deleteCachedFile(intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI"));
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed while
		// no start commands are waiting.
		return START_NOT_STICKY;
	}
	
	/**
	 * The builder is made once and reused. Callers set the content text and progress before each
	 * build, and whatever they do not reset carries over from the previous notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Sends a generic ERROR with an empty FILE extra, for failures that are not tied to one item.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastLoaded(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastItemError(String fromUri, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * These three setters forward to the current map and do nothing while cacheMap is null.
	 */
	public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}
	
	public final void setItemProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}
	
	public final void setItemFlag(String fromUri, boolean inCache) {
		if (cacheMap != null) {
			cacheMap.setInCache(fromUri, inCache);
		}
	}
	
	final void broadcastDownloaded(String fromUri, String localPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastDeleted(String fromUri, String localPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev628627.app956934.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * True only for a non-null URI in pendingDownloads, which is null whenever no download is
	 * pending.
	 */
	final boolean isPending(String fromUri) {
		if (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri)) return true;
		return false;
	}
	
	/**
	 * URIs whose downloads were started or announced and have not yet finished. Each removal sets
	 * the set back to null once it is empty.
	 */
	private Set<String> pendingDownloads;
	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Handles FileDownloader events for items that belong to the current cache file or are tracked
	 * by the current map. A DOWNLOADED event for another file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileNameExtra = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started for the currently selected cache
			final boolean relevant = (fileNameExtra != null && fileNameExtra.equals(currentFile));
			if ("com.mivorio.dev628627.app956934.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(relevant || cacheMap.isTracked(fromUri))) {
					final String localPath = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
					// Adding the URI here also counts a download the service did not start itself
					// as pending, so its end is handled in the pending branches below.
					addPending(fromUri);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.mivorio.dev628627.app956934.extra.TO_PATH", localPath);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			if ("com.mivorio.dev628627.app956934.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (relevant || cacheMap.isTracked(fromUri)) {
						String localPath = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.TO_PATH");
						cacheMap.setInCache(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
						// The autoplay PendingIntent travels with the download. A
						// CanceledException only means its target no longer accepts it, and the
						// result is still recorded.
						if (intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Evaluated before the URI is removed below. An event for the current file
						// counts as pending even when the URI is not in the set. For example, with
						// activeDownloads 2, the first completion leaves 1 and nothing else
						// happens. The second brings it to 0, which saves the map and removes the
						// notification through stopForeground(true).
						boolean pending = (relevant || isPending(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, localPath);
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					if (!relevant) {
						// The download belongs to another cache file; let the updater record it there
						String localPath = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.TO_PATH");
						if (fileNameExtra != null && !fileNameExtra.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								localPath != null && !localPath.isEmpty()) {
							// All extras of the downloader broadcast are copied, including
							// AUTOPLAY and AUTOPLAY_INTENT, before the target file name, KEY and
							// PATH are set. A URI tracked in the current map but tagged with
							// another file takes both the branch above and this one.
							final Intent updaterIntent = new Intent("com.mivorio.dev628627.app956934.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUDIO_CACHE_FILENAME", fileNameExtra);
							updaterIntent.putExtra("com.mivorio.dev628627.app956934.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev628627.app956934.extra.PATH", localPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (relevant || cacheMap.isTracked(fromUri))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev628627.app956934.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app956934.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.TO_PATH");
					String displayedMessage = "";
					if (filePath != null) {
						displayedMessage = filePath;
					}
					// Keeps only the last path segment. For example, "/cache/a.mp3" gives "a.mp3".
					// A backslash is searched only when there is no forward slash, a string
					// without either is shown whole, and a null path shows an empty text.
					int slashPos = displayedMessage.lastIndexOf('/');
					if (slashPos < 0) {
						slashPos = displayedMessage.lastIndexOf('\\');
					}
					if (slashPos >= 0) {
						displayedMessage = displayedMessage.substring(slashPos + 1);
					}
					// Determinate progress, with the total and current byte counts cast to int.
					Notification notification = getNotificationBuilder()
							.setContentText(displayedMessage)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mivorio.dev628627.app956934.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (relevant || cacheMap.isTracked(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
					boolean pending = (relevant || isPending(fromUri));
					// Only a pending download takes the counter down, so a cancel for an item that
					// was merely tracked leaves activeDownloads unchanged.
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (relevant || cacheMap.isTracked(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is forwarded in a fresh ERROR
					// broadcast. Otherwise broadcastError sends one with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						broadcastError();
					}
					boolean pending = (relevant || isPending(fromUri));
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on results for the name in savingFile, so a result for an earlier or foreign save
	 * is ignored. Every outcome clears savingFile and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// The stamp is taken when the result arrives. Any change stamped before this
					// moment, including one made while the save was running, then counts as saved.
					lastSaveTime = System.currentTimeMillis();
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(localIntent);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles two kinds of load. A MERGE_AND_DELETE load folds another file's map into the current
	 * one. A plain load installs the map for currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded map into the current one, then delete its file
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							AudioCacheMap sourceMap = getCache(fileName);
							if (sourceMap != null) {
								if (sourceMap != null) {
									sourceMap.deleteCallback = mapDeleteListener;
									sourceMap.itemLoadListener = statusListener;
									if (sourceMap != cacheMap && cacheMap != null) {
										sourceMap.merge(cacheMap);
									}
									cacheMap = sourceMap;
									registerCache(currentFile, cacheMap);
								}
								final File map = getFileStreamPath(fileName);
								final String mapPath = map.getAbsolutePath();
								if (map.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {
										}
									}).execute(mapPath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(fileName);
									}
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
								// Returning here skips the remaining action checks, none of which
								// could match a LOADED action anyway.
								return;
							}
						}
					} else {
						// A load for any name other than currentFile is ignored. The matching one
						// goes through switchCache with merging, so items tracked before the load
						// finished are passed to merge.
						if (fileName.equals(currentFile)) {
							switchCache(fileName, true);
							if (fileName.equals(queuedFile)) {
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				// In merge mode a missing file is flagged so loadAndMerge does not ask for it
				// again, and no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.FILENAME");
				// Errors from merge-mode loads are ignored. Only the plain load in flight reports
				// an error.
				if (!intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives AudioCacheUpdater's results for downloads recorded into another file's map. It
	 * settles pending URIs and the download counter the same way FileDownloaderReceiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String localPath = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast either way. Only a URI still in pendingDownloads is
					// removed and takes the counter down.
					boolean pending = isPending(fromUri);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, localPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, localPath);
					}
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean pending = isPending(fromUri);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					
				}
			}
			if ("com.mivorio.dev628627.app956934.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean pending = isPending(fromUri);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts a download without overwriting, autoplay or an autoplay intent.
	 */
	public final boolean queueDownload(String source) {
		return download(source, false, false, null);
	}
	
	/**
	 * Returns true when the URI is already pending, when it is cached and its file exists, or when
	 * a new download was started. Returns false with no map, an empty source, or no cache
	 * available. An item flagged as cached whose file is gone falls through and is downloaded
	 * again.
	 */
	public final boolean download(String source, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(source)) return true;
		
		if (cacheMap != null && source != null && source.length() > 0) {
			if (!overwriteExisting && cacheMap.isInCache(source)) {
				String path = cacheMap.getPath(source);
				File file = new File(path);
				if (file.exists()) {
					// Status READY plus ALREADY_IN_CACHE tells listeners that the cached file is
					// usable as it is.
					cacheMap.setStatus(source, CacheItem.CacheItemStatus.READY);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.ALREADY_IN_CACHE");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", source);
					localIntent.putExtra("com.mivorio.dev628627.app956934.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(localIntent);
					return true;
				}
			}
			if (CacheSettings.isCacheAvailable()) {
				// Update audio item status to QUEUED
				cacheMap.setStatus(source, CacheItem.CacheItemStatus.QUEUED);
				(new File(cacheMap.getDirectory())).mkdirs();
				// The local name is stored on the map before getPath is read, so TO_PATH points at
				// the newly named file.
				final String localName = cacheMap.createLocalName(source);
				cacheMap.setLocalName(source, localName);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", source);
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.TO_PATH", cacheMap.getPath(source));
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", autoplay);
				// The receivers compare this tag with currentFile to decide whether later events
				// for the URI belong to this map.
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloaderIntent.putExtra("com.mivorio.dev628627.app956934.extra.OVERWRITE", false);
				// Passes text/html as the only entry in the downloader's list of unacceptable MIME
				// types.
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev628627.app956934.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The counter goes up once for every download started here. Each DOWNLOADED,
				// CANCELLED or ERROR event for a pending item takes one back off, and at zero the
				// cache is saved and foreground mode ends.
				activeDownloads++;
				// Every started download enters foreground mode with the shared download
				// notification.
				startForeground(R.id.audio_download_notification, notification);
				startService(downloaderIntent);
				// The URI becomes pending only after the downloader was started. A second
				// download() for it then returns true at the top without starting anything.
				addPending(source);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends CANCEL to FileDownloader only for an item that is QUEUED or DOWNLOADING. The counter
	 * and the pending set change later, when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
				if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
					Intent cancelIntent = new Intent(
							"com.mivorio.dev628627.app956934.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(),
							FileDownloader.class);
					cancelIntent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", fromUri);
					cancelIntent.putExtra("com.mivorio.dev628627.app956934.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.mivorio.dev628627.app956934.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(cancelIntent);
				}
			}
		}
	}
	
	/**
	 * Returns false with no map, an empty URI, no cache available, or an item not flagged as
	 * cached. When the file exists, it is deleted in the background and true is returned before
	 * the outcome is known, which then arrives as DELETED or an item ERROR.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isCacheAvailable() || !cacheMap.isInCache(fromUri)) {
			return false;
		}
		final String cachedPath = cacheMap.getPath(fromUri);
		// The map outlives this service in the static registry, so a delete that ends after
		// onDestroy still records its result there.
		final AudioCacheMap map = cacheMap;
		if (cachedPath != null && cachedPath.length() > 0) {
			boolean fileExists = (new File(cachedPath)).exists();
			if (fileExists) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						if (result) {
							map.setInCache(fromUri, false);
							map.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
							broadcastDeleted(fromUri, cachedPath);
						} else {
							broadcastItemError(fromUri, getString(R.string.unable_to_delete_file, cachedPath));
						}
					}
				}).execute(cachedPath);
				return true;
			} else {
				// The file is already gone, so the flags are reset right away and no broadcast is
				// sent.
				cacheMap.setInCache(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
			}
		}
		// Also reached when the map has no path for the item, in which case nothing changes.
		return true;
	}
	
	@Override
	public CacheItem getCacheItem(String key) {
		CacheItem result;
		if (cacheMap != null) {
			result = cacheMap.getItem(key);
		} else
			result = CacheItem.empty();
		return result;
	}
	
	@Override
	public boolean isTracked(String key) {
		if (cacheMap != null) {
			return cacheMap.isTracked(key);
		}
		return false;
	}
	
	@Override
	public boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.isInCache(key);
		}
		return false;
	}
	
	/**
	 * Returns an empty string when there is no map.
	 */
	@Override
	public String getCachedPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}
}
