package com.Obnetec.Sebastien;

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
import android.os.Build;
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

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue", "Convert2Lambda"})
public class AudioCacheService extends Service
		implements AudioCacheApi
{
	//region Constants
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * SAVE_CACHE will save the current cache to a file.
	 * INT_EXTRA_FILENAME specifies the name of the file.
	 */
	public static final String ACTION_SAVE_CACHE = "com.example.player.AudioCache.action.SAVE_CACHE";
	/**
	 * Sent after the SAVE_CACHE action has completed.
	 * INT_EXTRA_FILENAME will contain the name of the file.
	 */
	public static final String BROADCAST_CACHE_SAVED = "com.example.player.AudioCache.broadcast.SAVED";

	/**
	 * START needs no handling beyond starting the service.
	 */
	public static final String ACTION_START = "com.example.player.AudioCache.action.START";

	/**
	 * LOAD_CACHE will load a cache from a file into the in-memory cache.
	 * INT_EXTRA_FILENAME specifies the name of the file.
	 */
	public static final String ACTION_LOAD_CACHE = "com.example.player.AudioCache.action.LOAD_CACHE";
	public static final String BROADCAST_CACHE_LOADED = "com.example.player.AudioCache.broadcast.LOADED";

	/**
	 * SET_ITEM is accepted but ignored by this service.
	 */
	public static final String ACTION_SET_ITEM = "com.example.player.AudioCache.action.SET_ITEM";
	/**
	 * Sent when the status of a cache item changes.
	 * INT_EXTRA_STATUS contains the new status as a string.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.example.player.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * DOWNLOAD will download a file from the network.
	 * INT_EXTRA_FROM_URI specifies the URI.
	 * INT_EXTRA_OVERWRITE is optional and specifies whether to overwrite an existing file.
	 * INT_EXTRA_AUTOPLAY is optional and whether to start playing the file if successful.
	 * INT_EXTRA_AUTOPLAY_INTENT is optional and contains the PendingIntent to be used to get
	 * the Audio Player to play the file.
	 */
	public static final String ACTION_DOWNLOAD = "com.example.player.AudioCache.action.DOWNLOAD";
	/**
	 * DOWNLOADING is broadcast immediately after the FileDownloader.broadcast.DOWNLOADING action
	 * is received and the cache status is changed to "DOWNLOADING".
	 */
	public static final String BROADCAST_FILE_DOWNLOADING = "com.example.player.AudioCache.broadcast.DOWNLOADING";
	/**
	 * ALREADY_IN_CACHE is broadcast when a file is determined to already be in the cache.
	 * INT_EXTRA_FROM_URI will contain the passed URI.
	 * INT_EXTRA_TO_PATH will contain the file path.
	 */
	public static final String BROADCAST_FILE_ALREADY_IN_CACHE = "com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * DOWNLOADED is broadcast after a file is downloaded successfully.
	 * INT_EXTRA_FROM_URI will contain the passed URI.
	 * INT_EXTRA_TO_PATH will contain the file path.
	 */
	public static final String BROADCAST_FILE_DOWNLOADED = "com.example.player.AudioCache.broadcast.DOWNLOADED";

	/**
	 * DELETE will delete a file from the cache.
	 * INT_EXTRA_FROM_URI specifies the URI or file name of the file.
	 */
	public static final String ACTION_DELETE = "com.example.player.AudioCache.action.DELETE";
	/**
	 * DELETED is broadcast after a file is deleted successfully.
	 * INT_EXTRA_FROM_URI will contain the passed URI.
	 * INT_EXTRA_TO_PATH will contain the file path.
	 */
	public static final String BROADCAST_FILE_DELETED = "com.example.player.AudioCache.broadcast.DELETED";

	/**
	 * CANCELLED is broadcast after an operation is cancelled or terminated.
	 * INT_EXTRA_FILENAME will contain the name of the cache file.
	 */
	public static final String BROADCAST_OPERATION_CANCELLED = "com.example.player.AudioCache.broadcast.CANCELLED";
	/**
	 * ERROR is broadcast after an operation generates an error.
	 * INT_EXTRA_ERROR_MESSAGE contains an error message, if available.
	 */
	public static final String BROADCAST_OPERATION_ERROR = "com.example.player.AudioCache.broadcast.ERROR";

	public static final String INT_EXTRA_FILENAME = "com.example.player.extra.FILENAME";
	// Extras for BROADCAST_FILE_DOWNLOADED
	public static final String INT_EXTRA_FROM_URI = "com.example.player.extra.FROM_URI";
	public static final String INT_EXTRA_TO_PATH = "com.example.player.extra.TO_PATH";
	// Extras for cache items
	public static final String INT_EXTRA_KEY = "com.example.player.extra.KEY";
	public static final String INT_EXTRA_STATUS = "com.example.player.extra.STATUS";
	// Extras for download operations
	private static final String INT_EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";
	private static final String INT_EXTRA_OVERWRITE = "com.example.player.extra.OVERWRITE";
	private static final String INT_EXTRA_AUTOPLAY = "com.example.player.extra.AUTOPLAY";
	private static final String INT_EXTRA_AUTOPLAY_INTENT = "com.example.player.extra.AUTOPLAY_INTENT";
	private static final String INT_EXTRA_TIMESTAMP = "com.example.player.extra.TIMESTAMP";

	// Keys for preferences
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String PREFS_NOT_FOUND_PREFIX = "notfound_";
	//endregion

	//region Fields for Async Manager
	private static Map<String, AudioCacheMap> cacheRegistry;
	String currentName = "";
	// Holds a load deferred until the running save ends. The saver receiver starts it, and
	// loadCache clears it when it starts the same name.
	private String queuedName = "";
	private String savingName;
	private String loadingName;
	// Wall-clock milliseconds, compared by isDirty.
	private long lastChangedTime;
	private long lastSavedTime;
	private long saveStartedTime;

	/**
	 * Members
	 */
	LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeCount = 0;

	private AudioCacheApi.StatusListener externalListener;
	// URLs with a download in flight, or null when there are none.
	private Set<String> pendingUrls;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	//endregion

	//region Bound Service Support

	@SuppressWarnings("NullableProblems")
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	//endregion Bound Service Support

	//region Foreground Support

	private void startForegroundNotification(Notification notification)
	{
		// Each foreground start counts as one active operation. The receivers decrement the count
		// when a pending download finishes, is cancelled or fails, and leave the foreground once
		// it reaches zero. Every start uses the same notification id, so repeated calls replace
		// one notification.
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	//endregion Foreground Support

	//region Static Methods
	static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

	/**
	 * Adds a cache to the global registry, or removes it if the cache is null.
	 * (Not an intent service operation. Call this while the service is bound.)
	 * @param key a filename for the cache.
	 * @param cache the AudioCache object to be registered.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		// A null or empty key is ignored, and a null cache removes the entry. The registry is
		// static and shared by every instance of this service.
		if (key != null && key.length() > 0)
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();
			if (cacheRegistry != null)
			{
				if (cache != null)
					cacheRegistry.put(key, cache);
				else
					cacheRegistry.remove(key);
			}
		}
	}

	/**
	 * Sets a flag in SharedPreferences that indicates that a file does not exist.
	 * (Not an intent service operation.)
	 * @param context an Android context.
	 * @param key the name of the file. Nothing is stored if it is empty.
	 */
	private static void markNotFound(Context context, String key) {
		// Stores boolean true under "notfound_" plus the key, written asynchronously by apply(). A
		// null or empty key stores nothing.
		if (key != null && key.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean(PREFS_NOT_FOUND_PREFIX + key, true);
					editor.apply();
				}
			}
		}
	}

	//endregion Static Methods

	//region Cache Persistence

	/**
	 * Starts the audio cache saver.
	 * (This service uses its own broadcast manager for internal messaging.)
	 * @param key a filename for the cache.
	 * @param cache the AudioCache object to be saved.
	 */
	private void startSaver(String key, AudioCacheMap cache) {
		// Only one save per name may be in flight. savingName is set here and cleared when the
		// saver reports SAVED, CANCELLED or ERROR for the same name. A null or empty key or a null
		// cache is ignored.
		if (key != null && key.length() > 0 && cache != null && !key.equals(savingName))
		{
			Intent localIntent = new Intent(this, AudioCacheSaver.class);

			// Register the cache in the global registry.
			registerCache(key, cache);

			// Pass information to the service via the Intent.
			localIntent.putExtra(INT_EXTRA_FILENAME, key);

			// Start saving the cache. Changes made from now on are still to be saved after it.
			savingName = key;
			saveStartedTime = System.currentTimeMillis();
			// The saver looks the cache up in the static registry by name, so the registration
			// above has to come before this start. On Android O and later a service started this
			// way must enter the foreground promptly.
			ContextCompat.startForegroundService(this, localIntent);
		}
	}

	/**
	 * Gets a cache from the global registry.
	 * (Not an intent service operation. Call this while the service is bound.)
	 * @param key a filename for the cache.
	 */
	@SuppressWarnings("WeakerAccess")
	public static AudioCacheMap findCache(String key) {
		// Returns null for a null or empty key, or before any cache has been registered.
		if (key != null && key.length() > 0 && cacheRegistry != null)
			return cacheRegistry.get(key);
		return null;
	}

	private void saveIfChanged() {
		if (isDirty()) {
			System.currentTimeMillis();
			startSaver(currentName, cache);
		}
	}

	//endregion Cache Persistence

	//region Local Broadcast Support

	// Handler for broadcasting messages about evicted files
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
	{
		@Override
		public final void onEvicted(String key,
									String evictedPath,
									boolean deleted)
		{
			// Eviction reports put the item key in the FROM_URI extra and the removed path in
			// TO_PATH.
			if (deleted)
			{
				// Broadcast a message about the deletion.
				broadcastDeleted(key, evictedPath);
			}
			else
			// If the file cannot be deleted, broadcast an error.
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, evictedPath));
		}
	};

	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
			evictionListener);

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_FILE_ALREADY_IN_CACHE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INT_EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(INT_EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_OPERATION_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INT_EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		// Broadcast a message that a file has been deleted.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_FILE_DELETED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INT_EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(INT_EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		// Broadcast a message that a file has been downloaded.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_FILE_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INT_EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(INT_EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastError()
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_OPERATION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error without a message. The FILE extra is empty.
		localIntent.putExtra("com.example.player.extra.FILE", "");
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_OPERATION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INT_EXTRA_ERROR_MESSAGE, message);
		localIntent.putExtra("com.example.player.extra.FILE", fileName);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CACHE_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INT_EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(localIntent);
	}

	// Dirty means a status change was recorded after the last confirmed save started. Example:
	// changed at 1000 ms and saved from 1500 ms is clean; a further change at 2000 ms makes it dirty
	// again, even while that save runs. lastSavedTime advances to the save's start only when the
	// saver reports SAVED for savingName.
	private boolean isDirty() {
		return lastChangedTime > lastSavedTime;
	}

	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	final void loadCache(String key) {
		// loadingName blocks a second load of the same name until a loader result for that name
		// clears it. Null or empty keys are ignored.
		if (key != null && key.length() > 0 && !key.equals(loadingName))
		{
			Intent localIntent = new Intent(this, AudioCacheLoader.class);

			// Pass the file name to the service.
			localIntent.putExtra(INT_EXTRA_FILENAME, key);

			// Start loading the cache.
			loadingName = key;
			// Starting this load satisfies any queued load of the same name.
			startService(localIntent);

			// If need be, cancel the queued name.
			if (key.equals(queuedName))
				queuedName = "";
		}
	}

	final void saveCache(String key) {
		startSaver(key, cache);
	}

	/**
	 * Initializes the components of the service.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		//Get the LocalBroadcastManager instance.
		broadcaster = LocalBroadcastManager.getInstance(this);

		// Get the NotificationManager instance.
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// For Oreo and up...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, together with no badge, lights or vibration and no lock-screen
			// display, keeps download progress quiet. Creating a channel that already exists does
			// not change its importance, so these settings take effect only on first creation.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// No badge, lights or vibration for this channel.
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer normally supplies the cache. This replaces it only if it is null
		// or AudioCacheMap.EMPTY.
		if (cache == null
				|| cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
					evictionListener);
		// statusListener is declared further down the class, so its initializer has not yet run
		// when the cache field is built. Attaching it here, after all field initializers have run,
		// gives the cache a non-null listener.
		cache.statusListener = statusListener;

		// Create a download receiver.
		if (downloaderReceiver == null)
		{
			// These receivers are registered with LocalBroadcastManager, so they hear only
			// broadcasts sent inside this process.
			IntentFilter intentFilter =
					new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}

		// Create a saver receiver.
		if (saverReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// Starts empty so that no name counts as being saved.
				savingName = "";
			}
		}

		// Create a loader receiver.
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingName = "";
			}
		}

		// Create an updater receiver.
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Frees resources consumed by the service.
	 * (This service uses its own broadcast manager for internal messaging.)
	 */
	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that no broadcast reaches this service during
		// teardown.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache if it has changed.
		saveIfChanged();

		// The save runs before the cache is dropped, because startSaver hands this cache to the
		// registry. The listeners are detached because the static registry may keep the cache
		// after this service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Handles memory constraints.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * This method is called whenever an Intent is received.
	 * (This service uses its own broadcast manager for internal messaging.)
	 * @param intent The intent that the service handles. It should contain one of the command strings above.
	 * @param flags Additional data about the request.
	 * @param startId An ID for the request.
	 * @return START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects an intent with an action. SET_ITEM and unknown actions do nothing.
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			// Nothing else to initialize.
		}

		// Handle a request to save the cache.
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			// Use the current cache name if none was given.
			final String key = intent.getStringExtra(INT_EXTRA_FILENAME);
			// A null or empty filename falls back to currentName when one is set. An empty result
			// makes saveCache do nothing.
			final String fileName = ((key == null || key.length() == 0)
									 && currentName != null && currentName.length() > 0) ?
					currentName :
					key;
			// With ONLY_IF_CHANGED the save starts only when isDirty.
			if (intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED",
					false))
				// Only save if the cache has changed.
			{
				if (isDirty()) {
					saveCache(fileName);
				}
			}
			else
			{
				saveCache(fileName);
			}
		}

		// Handle a request to load the cache.
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			// Use the current cache name if none was given.
			final String key = intent.getStringExtra(INT_EXTRA_FILENAME);
			// Same fallback as for saving. An empty result makes loadCache do nothing.
			final String fileName = ((key == null || key.length() == 0)
									 && currentName != null && currentName.length() > 0) ?
					currentName :
					key;
			loadCache(fileName);
		}

		// SET_ITEM is ignored.
		else if (!action.equals(ACTION_SET_ITEM))
		{
			// Download a single file.
			if (action.equals(ACTION_DOWNLOAD))
			{
				startDownload(intent.getStringExtra(INT_EXTRA_FROM_URI),
						intent.getBooleanExtra(INT_EXTRA_OVERWRITE, false),
						intent.getBooleanExtra(INT_EXTRA_AUTOPLAY, false),
						intent.getParcelableExtra(INT_EXTRA_AUTOPLAY_INTENT));
			}

			// Delete a file if it has been downloaded.
			else if (action.equals(ACTION_DELETE))
			{
				delete(intent.getStringExtra(INT_EXTRA_FROM_URI));
			}
		}

		// With START_NOT_STICKY, a killed service is not recreated just to receive a null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Called when the Task is removed. The Service is still alive at that point.
	 * @param rootIntent A copy of the intent that was supplied to setIntent(Intent).
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Called when all clients have disconnected from a particular interface published by the service.
	 * Our implementation allows clients to re-bind later.
	 *
	 * The &quot;return true&quot; causes the {@link #onRebind onRebind()} method to be called
	 * in the future if there is a client disconnect.
	 * @param intent The Intent that was used to bind this service, as given to
	 * {@link android.content.Context#bindService Context.bindService()}. Note that any extras that were
	 * included with the Intent at that point will not be seen here.
	 * @return Return true if you would like to have the service's {@link #onRebind onRebind()}
	 * method later called when new clients bind to it, false not.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	//endregion Local Broadcast Support

	//region Implementation of AudioCacheUpdater methods

	private AudioCacheApi.StatusListener statusListener
			= new AudioCacheApi.StatusListener() {
		// Every status change marks the cache dirty and broadcasts the status name with the key in
		// the FILE extra. It is then forwarded to externalListener, if one is set.
		@Override
		public final void onStatusChanged(String key,
										  CacheItem.CacheStatus status)
		{
			// Record that updates have been made.
			lastChangedTime = System.currentTimeMillis();

			// Broadcast a message about status change.
			Intent localIntent = new Intent();
			localIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(INT_EXTRA_STATUS,
					status.name());
			localIntent.putExtra("com.example.player.extra.FILE",
					key);
			broadcaster.sendBroadcast(localIntent);

			// Call the external listener, if one is set.
			if (externalListener != null)
				externalListener.onStatusChanged(key,
						status);
		}
	};

	@Override
	public final void setItemSize(String key, int size)
	{
		if (cache != null)
		{
			// Change the size in the cache.
			cache.setSize(key,
					size);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			// Change the size and status.
			cache.setSizeAndStatus(key,
					size,
					status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			// Change the cache status.
			cache.setStatus(key,
					status);
		}
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ?
				cache.getDirectory() :
				"";
	}

	@Override
	public final CacheItem getItem(String key)
	{
		return cache != null ?
				cache.getItem(key) :
				CacheItem.empty();
	}

	@Override
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	@Override
	public final boolean startDownload(String fromUri,
									   boolean overwrite,
									   boolean autoplay,
									   PendingIntent autoplayIntent)
	{
		// If the url is pending, return true without doing anything.
		if (isPending(fromUri)) {
			return true;
		}

		// Returns false when there is no cache, the URL is null or empty, or NetworkUtil reports
		// offline.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// If overwrite is not specified and the file is already cached, report it.
			if (!overwrite && cache.isCached(fromUri)) {
				// With overwrite off, a cached entry is reused only if its file still exists on
				// disk. A missing file falls through to a fresh download.
				String filePath = cache.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}

			if (NetworkUtil.isOnline()) {
				// Start the service in foreground mode, passing a Notification object to
				// the system. Only a download that is started counts, as only its end lowers the
				// count.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				// Set the status to "QUEUED".
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				// Ensure that the directory exists.
				File newFile = new File(cache.getDirectory());
				newFile.mkdirs();

				// Make sure there is a file reserved for the temp download.
				String fileName = cache.getTempPath(fromUri);
				// Records the temp path on the item before the downloader starts.
				cache.setTempPath(fromUri, fileName);

				// Create an Intent for the service and put key info in it.
				Intent localIntent = new Intent(this, FileDownloader.class);
				// The cache name sent along lets the downloader receiver tell later whether the
				// result still belongs to the current cache.
				localIntent.putExtra(INT_EXTRA_FROM_URI, fromUri);
				localIntent.putExtra(INT_EXTRA_TO_PATH,
						cache.getFilePath(fromUri));
				localIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");

				// Put the name of the cache for which the download was started.
				localIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
						currentName);

				// Also put a timestamp and the autoplay and overwrite parameters.
				localIntent.putExtra(INT_EXTRA_TIMESTAMP, System.currentTimeMillis());
				localIntent.putExtra(INT_EXTRA_AUTOPLAY, autoplay);
				if (autoplayIntent != null)
					localIntent.putExtra(INT_EXTRA_AUTOPLAY_INTENT,
							autoplayIntent);
				// The downloader is told not to overwrite in every case. The overwrite argument
				// only bypasses the already-cached check above.
				localIntent.putExtra(INT_EXTRA_OVERWRITE, false);

				// Don't download HTML files.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Responses typed text/html are to be rejected by the downloader, which receives
				// the type list as an extra.
				unacceptableMimeTypes.add("text/html");
				localIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);

				// Start the service.
				startService(localIntent);

				// Add the pending URL.
				addPendingUrl(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void setItemPinned(String key, boolean isPinned)
	{
		if (cache != null)
		{
			cache.setPinned(key,
					isPinned);
		}
	}

	@Override
	public final boolean isDownloaded(String key)
	{
		return cache != null && cache.isTracked(key);
	}

	/**
	 * Reports whether a file is in the cache.
	 * @param key the key of the record being checked.
	 */
	@Override
	public final boolean isCached(String key)
	{
		return cache != null && cache.isCached(key);
	}

	@Override
	public final String getFilePath(String key)
	{
		return cache != null ?
				cache.getFilePath(key) :
				"";
	}

	@Override
	public final String getFileName(String key)
	{
		return cache != null ?
				cache.getFileName(key) :
				"";
	}

	@Override
	public final boolean delete(final String key)
	{
		boolean result = false;
		// Returns true when the request is accepted: a cache exists, the key is non-empty and
		// the key is cached. The file itself is removed asynchronously, so true does not mean it
		// is already gone.
		if (cache != null && key != null && key.length() > 0
				&& cache.isCached(key)) {
			// Delete the file and render it inaccessible.
			final String fileName = cache.getFilePath(key);

			if (fileName != null && fileName.length() > 0) {
				// If the file exists, delete it.
				File file = new File(fileName);
				if (file.exists()) {
					// On success the item is unpinned so eviction may drop it, and set to READY so
					// it can be downloaded again. On failure an error naming the path is
					// broadcast.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result) // If the delete succeeded,
							{
								// Set not pinned so it can be deleted during eviction.
								cache.setPinned(key, false);

								// Set the status to "READY" so it can be re-downloaded.
								cache.setStatus(key, CacheItem.CacheStatus.READY);

								// Notify the caller that the file has been deleted.
								broadcastDeleted(key, fileName);
							}
							else // If the file cannot be deleted, broadcast an error.
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
						}

					}).execute(fileName);
				}
				else {
					// Set not pinned so it can be deleted during eviction.
					cache.setPinned(key, false);
					// A file already missing from disk gets the same unpin and READY reset, but no
					// DELETED broadcast.
					cache.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			result = true;
		}
		return result;
	}

	//endregion Implementation of AudioCacheUpdater methods

	//region Implementation of AudioCacheApi methods

	final void selectCache(String key, boolean merge)
	{
		// If the registry already holds a cache under key, that cache becomes current, gets this
		// service's listeners in place of any others, and with merge absorbs the previous current
		// cache. Otherwise a fresh empty cache replaces the current one, is registered, and is
		// filled from the file of that name. merge has no effect in that case.
		boolean addCache = false;
		// Attempt to retrieve the cache from the cache registry.
		AudioCacheMap newCache = findCache(key);

		// If the cache could not be retrieved, create a new cache.
		if (newCache == null)
		{
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
					evictionListener);
			cache.statusListener = statusListener;
			addCache = true;
		}
		else
		{
			// Set the eviction listener.
			newCache.evictionListener = evictionListener;

			// Set the status listener.
			newCache.statusListener = statusListener;

			// If "merge" was set to true and the old cache exists,
			// absorb its items into the new cache.
			if (merge && cache != null && newCache != cache)
				newCache.absorb(cache);

			// Use the retrieved cache as the new current cache.
			cache = newCache;
		}

		// Update the name of the current cache.
		currentName = key;

		// Register a newly created cache and load its contents.
		if (addCache)
		{
			// currentName is set before the load starts, so the loader's LOADED broadcast for this
			// name takes the current-cache branch of AudioCacheLoaderReceiver.
			registerCache(currentName, cache);
			loadCache(key);
		}
	}

	//endregion Implementation of AudioCacheApi methods

	//region Foreground Support

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// One builder is kept and reused, so text and progress set by one update carry into the
		// next build. startDownload resets the text to empty. setOnlyAlertOnce keeps later updates
		// from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingUrl(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}

	//endregion Foreground Support

	//region Network Receiver Classes

	/**
	 * Class AudioCacheLoaderReceiver handles messages
	 * from the AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		/**
		 * Called by the Android activity manager when an broadcast message
		 * from the AudioCacheLoader is detected. After doing some preliminary
		 * validation checks, this method processes updates on the status of
		 * the load operation.
		 *
		 * @param context The application's context.
		 * @param intent  A {@link Intent android.content.Intent} object that
		 *                contains the broadcast status code in its extended data.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the load succeeded,
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Broadcast that the cache has been loaded.
				String fileName = intent.getStringExtra(INT_EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0)
				{
					// If the merge flag is set, this is not the current cache.
					if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",
							false))
					{
						// If the retrieved cache is available,
						// merge the current cache into it and use it.
						boolean exists = false;
						// A file is merged only when its name differs from the current cache name
						// and the registry holds a cache for it. Otherwise exists stays false and
						// no LOADED broadcast is sent.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentName))
						{
							// Attempt to retrieve the cache from the cache registry.
							AudioCacheMap newCache = cacheRegistry != null ?
									findCache(fileName) :
									null;
							if (newCache != null)
							{
								exists = true;

								// Set the eviction and update listeners.
								newCache.evictionListener = evictionListener;
								newCache.statusListener = statusListener;

								// If the cache to be merged is not the current cache and the current
								// cache exists, merge it into the new one.
								if (newCache != cache && cache != null)
									newCache.absorb(cache);

								// Replace the old cache with the newly loaded cache.
								cache = newCache;

								// Register the merged cache under the current name.
								registerCache(currentName, cache);

								// Delete the loaded file if it was found.
								File file = getFileStreamPath(fileName);
								// After the merge, the source file is deleted, flagged as not
								// found and removed from the registry, so the merged items are
								// reachable only under the current name. The deletion runs
								// asynchronously and its result is ignored.
								final String fileNameString = file.getAbsolutePath();
								if (file.exists()) {
									// Call the deletion task.
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean result) {
										}
									})).execute(fileNameString);
								}

								// Mark the cache as not found.
								markNotFound(AudioCacheService.this,
										fileName);

								// Remove the merged cache from the registry.
								if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(fileName);
							}
						}
						if (exists)
						{
							// Record that changes have been made.
							lastChangedTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
					}
					// If this is the current cache, select it in place.
					else if (fileName.equals(currentName))
					{
						// Selecting with merge folds the cache that was current until now into the
						// one registered under this name.
						selectCache(fileName, true);

						// Cancel queued cache if needed.
						if (fileName.equals(queuedName))
							queuedName = "";

						// Record that changes have been made.
						lastChangedTime = System.currentTimeMillis();

						broadcastLoaded(fileName);

						// After the load of the current cache completes, get ready for the
						// next load.
						loadingName = "";
					}
				}
			}

			// If the load was cancelled by a call to terminate,
			else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(INT_EXTRA_FILENAME);
				// A result for a name other than loadingName is stale and is ignored.
				if (fileName != null && fileName.equals(loadingName))
				{
					// Notify the caller that the operation was cancelled.
					broadcastCancelled(fileName);

					// Get ready for the next load.
					loadingName = "";
				}
			}

			// If the file hasn't been downloaded yet, record this fact.
			else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Get the cache filename.
				String fileName = intent.getStringExtra(INT_EXTRA_FILENAME);

				// If the merge flag is set, this is not the current cache. Simply mark the cache
				// as not found.
				if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",
						false))
					markNotFound(AudioCacheService.this, fileName);

					// If this is the current cache, broadcast an error and get ready for the next load.
				else if (fileName != null && fileName.equals(loadingName))
				{
					// Report the error.
					broadcastError();

					// After the load of the current cache, get ready for the
					// next load.
					loadingName = "";
				}
			}

			// If the load failed for any other cause,
			else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// If the merge flag is set, this is not the current cache. Simply
				// stop processing.
				if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",
						false))
				{
					// If this is the current cache, broadcast an error and get ready for the next load.
					String fileName = intent.getStringExtra(INT_EXTRA_FILENAME);
					// Errors for a merge source are dropped. Only a failure of the load named in
					// loadingName is reported.
					if (fileName != null && fileName.equals(loadingName))
					{
						// Notify the caller that an error occurred.
						broadcastError();

						// After the load of the current cache, get ready for the
						// next load.
						loadingName = "";
					}
				}
			}
		}
	}

	/**
	 * AudioCacheSaverReceiver handles messages
	 * from the AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		/**
		 * Called by the Android activity manager when an broadcast message from the
		 * AudioCacheSaver is detected. After doing some preliminary validation checks, this method
		 * processes updates on the status of the save operation.
		 *
		 * @param context The application's context.
		 * @param intent  A {@link Intent android.content.Intent} object that contains the broadcast status
		 *                code in its extended data.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String fileName;

			// If the current cache was saved successfully,
			if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Broadcast that the cache has been saved.
				fileName = intent.getStringExtra(INT_EXTRA_FILENAME);
				// A SAVED report for a name other than savingName does not mark the cache clean.
				// Any queued load starts only after the save has ended.
				if (fileName != null && fileName.equals(savingName))
				{
					// Record that changes made before the save started have been saved.
					lastSavedTime = saveStartedTime;

					// Broadcast a message that the save succeeded and the cache is ready for use.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_CACHE_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(INT_EXTRA_FILENAME,
							fileName);
					broadcaster.sendBroadcast(localIntent);

					// Get ready for the next save.
					savingName = "";

					// Do a queued load if needed.
					if (queuedName != null && queuedName.length() > 0)
					{
						// Do the load.
						loadCache(queuedName);

						// Deactivate the queued load.
						queuedName = "";
					}
				}
			}

			// If the save was cancelled by a call to terminate,
			else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Broadcast that the operation was cancelled.
				fileName = intent.getStringExtra(INT_EXTRA_FILENAME);
				// Cancellation ends the save slot just like success, so a queued load still
				// proceeds.
				if (fileName != null && fileName.equals(savingName))
				{
					// Notify the caller that the operation was cancelled.
					broadcastCancelled(fileName);

					// Get ready for the next save.
					savingName = "";

					// Do a queued load if needed.
					if (queuedName != null && queuedName.length() > 0)
					{
						// Do the load.
						loadCache(queuedName);

						// Deactivate the queued load.
						queuedName = "";
					}
				}
			}

			// If the save failed for any other cause,
			else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				fileName = intent.getStringExtra(INT_EXTRA_FILENAME);
				// A failed save leaves the cache dirty but frees the slot, and any queued load
				// proceeds.
				if (fileName != null && fileName.equals(savingName))
				{
					// Report the error.
					broadcastError();

					// Get ready for the next save.
					savingName = "";

					// Do a queued load if needed.
					if (queuedName != null && queuedName.length() > 0)
					{
						// Do the load.
						loadCache(queuedName);

						// Deactivate the queued load.
						queuedName = "";
					}
				}
			}
		}
	}

	/**
	 * Class AudioCacheUpdaterReceiver handles messages
	 * from the AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		/**
		 * Called by the Android activity manager when an broadcast message
		 * from the AudioCacheUpdater is detected. After doing some preliminary
		 * validation checks, this method processes updates on the status of
		 * the update operation.
		 *
		 * @param context The application's context.
		 * @param intent  A {@link Intent android.content.Intent} object that
		 *                contains the broadcast status code in its extended data.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the item has been successfully set,
			if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Broadcast a success message.
				String key = intent.getStringExtra(INT_EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					String fileName = intent.getStringExtra("com.example.player.extra.PATH");

					// If autoplay was requested,
					if (intent.getBooleanExtra(INT_EXTRA_AUTOPLAY,
							false))
					{
						// Get the autoplay intent if supplied.
						PendingIntent autoplayIntent =
								intent.getParcelableExtra
										(INT_EXTRA_AUTOPLAY_INTENT);

						// Send the intent to the audio player to play the file.
						if (autoplayIntent != null)
						{
							try
							{
								// If the PendingIntent has been cancelled, autoplay is skipped and
								// the download still counts as complete.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Do nothing.
							}
						}
					}

					// Only a URL that is still pending counts against activeCount. A report for a
					// URL that is not pending just rebroadcasts DOWNLOADED.
					if (isPending(key))
					{
						// Remove from the list of active downloads.
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							// pendingUrls returns to null when empty. isPending and addPendingUrl
							// both handle a null set.
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Broadcast that the file has been downloaded.
						broadcastDownloaded(key, fileName);

						// Blow out of here if we have no more active downloads.
						--activeCount;
						// Clamped at zero so a surplus completion cannot push the count negative.
						// The cache is saved, if dirty, while the service is still in the
						// foreground, and then the notification is removed.
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Save the cache if it has changed.
							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						// Broadcast that the file has been downloaded.
						broadcastDownloaded(key, fileName);
					}
				}
			}

			// If the update was cancelled,
			else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(INT_EXTRA_KEY);

				// If the download is pending, stop tracking it.
				if (key != null && key.length() > 0)
				{
					// CANCELLED and ERROR from the updater only release the pending slot. Nothing
					// is broadcast to listeners.
					if (isPending(key))
					{
						// Remove from the list of active downloads.
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Blow out of here if we have no more active downloads.
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Save the cache if it has changed.
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			// If the item couldn't be set,
			else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(INT_EXTRA_KEY);

				// If the download is pending, stop tracking it.
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Blow out of here if we have no more active downloads.
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Save the cache if it has changed.
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Class FileDownloaderReceiver handles downloads progress messages
	 * from the FileDownloader.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		/**
		 * Called by the Android activity manager when an broadcast message from the
		 * FileDownloader is detected. After doing some preliminary validation checks, this method
		 * processes updates on the status of the file download.
		 *
		 * @param context The application's context.
		 * @param intent  A {@link Intent android.content.Intent} object that contains the broadcast status
		 *                code in its extended data.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName;
			boolean isCurrentCache = false;

			// Find out whether the download belongs to the current cache.
			fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			// Downloads carry the name of the cache that was current when they started. If another
			// cache has been selected since, the result is treated as belonging to that other
			// cache.
			if (fileName != null && fileName.equals(currentName))
				isCurrentCache = true;

			// Update status if a download is starting.
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(INT_EXTRA_FROM_URI);
				// DOWNLOADING sets the status and records the URL as pending even if startDownload
				// did not add it. The foreground count is not changed here.
				if (fromUri != null && fromUri.length() > 0)
				{
					// Change the status for the file to show that the file is downloading.
					if (isCurrentCache || cache.isTracked(fromUri))
					{
						String toPath =
								intent.getStringExtra(INT_EXTRA_TO_PATH);

						cache.setStatus(fromUri,
								CacheItem.CacheStatus.DOWNLOADING);

						// Add the URL to the pending list.
						addPendingUrl(fromUri);

						// Broadcast a message that a file is being downloaded.
						// This may not be heard by any listeners.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_FILE_DOWNLOADING);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(INT_EXTRA_FROM_URI,
								fromUri);
						localIntent.putExtra(INT_EXTRA_TO_PATH,
								toPath);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			}

			// Handle successful completion.
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Find out what path was assigned to the file.
				String fromUri = intent.getStringExtra(INT_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// If the download is for the current cache or the item is tracked,
					if (isCurrentCache || cache.isTracked(fromUri))
					{
						// Change the status for the file
						// to show that the file was successfully cached.
						String toPath = intent.getStringExtra(INT_EXTRA_TO_PATH);
						cache.setPinned(fromUri,
								true);

						cache.setStatus(fromUri,
								CacheItem.CacheStatus.DOWNLOADED);

						// Computed before the URL is removed from pendingUrls below. After that
						// removal isPending would report false, and the active count would not be
						// decremented.
						boolean removePendingUrl = isCurrentCache || isPending(fromUri );

						// If a media player is waiting for the item to be cached before playing it,
						// send an intent to the player to play the file.
						if (intent.getBooleanExtra(INT_EXTRA_AUTOPLAY,
								false))
						{
							// Get the autoplay intent if supplied.
							PendingIntent autoplayIntent =
									intent.getParcelableExtra(INT_EXTRA_AUTOPLAY_INTENT);

							// Send the intent to the audio player to play the file.
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Do nothing.
								}
							}
						}

						// Remove from the list of active downloads.
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Broadcast that the file has been downloaded.
						broadcastDownloaded(fromUri, toPath);

						if (removePendingUrl)
						{
							// Blow out of here if we have no more active downloads.
							--activeCount;
							if (activeCount <= 0)
							{
								activeCount = 0;

								// Save the cache if it has changed.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// If the download belongs to another cache, have the updater record it there.
					if (!isCurrentCache)
					{
						// Results for a cache that is no longer current are forwarded to
						// AudioCacheUpdater, which records them in that cache. The original extras
						// are copied first, so the filename, key and path put afterwards override
						// any copies under the same keys.
						String toPath = intent.getStringExtra(INT_EXTRA_TO_PATH);
						if (fileName != null && fileName.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0)
						{
							Intent updaterIntent =
								new Intent
									(
										"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
										null,
										getApplicationContext(),
										AudioCacheUpdater.class
									);

							//Copy the contents of the intent to the updater.
							if (intent != null)
								updaterIntent.putExtras
													(
														intent.getExtras()
													);

							updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
								fileName);
							updaterIntent.putExtra(INT_EXTRA_KEY,
								fromUri);
							updaterIntent.putExtra("com.example.player.extra.PATH",
								toPath);

							// AudioCacheUpdater reports back through AudioCacheUpdaterReceiver,
							// which finishes the pending bookkeeping for this URL.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// PROGRESS is broadcast while downloading to change the display in the status bar.
			else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(INT_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Send a notification to display progress.
					if (isCurrentCache || cache.isTracked(fromUri))
					{
						// Missing extras default to zero.
						long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra(INT_EXTRA_TO_PATH);

						// Show only the file name.
						if (filePath != null)
						{
							// Keeps only the part after the last '/', or failing that after the
							// last '\\'. Example: "/music/cache/track.mp3" becomes "track.mp3". A
							// path with no separator is shown unchanged.
							int lastSlash = filePath.lastIndexOf('/');
							if (lastSlash < 0)
								lastSlash = filePath.lastIndexOf('\\');
							if (lastSlash >= 0)
								filePath = filePath.substring(lastSlash + 1);
						}
						else
							filePath = "";
						Notification notification = getNotificationBuilder()
								.setContentText(filePath)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the foreground notification id, so progress updates the same
						// notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			}

			// Handle termination.
			else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Change the status for the file
				// to show that the file was not successfully cached.
				String fromUri = intent.getStringExtra(INT_EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isTracked(fromUri))
					{
						cache.setStatus(fromUri,
								CacheItem.CacheStatus.CANCELLED);

						// Only a current-cache or pending download releases an active slot.
						if (isCurrentCache || isPending(fromUri))
						{
							// Remove from the list of active downloads.
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							// Blow out of here if we have no more active downloads.
							--activeCount;
							if (activeCount <= 0)
							{
								activeCount = 0;

								// Save the cache if it has changed.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Change the status for the file
				// to show that the file was not successfully cached.
				String fromUri = intent.getStringExtra(INT_EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isTracked(fromUri))
					{
						cache.setStatus(fromUri,
								CacheItem.CacheStatus.ERROR);

						// If an error message was supplied, broadcast it.
						String errorMessage = intent.getStringExtra(INT_EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(fromUri, errorMessage);
						}
						// If there was no error message, return a generic message.
						else
							broadcastError();

						if (isCurrentCache || isPending(fromUri))
						{
							// Remove from the list of active downloads.
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							// Blow out of here if we have no more active downloads.
							--activeCount;
							if (activeCount <= 0)
							{
								activeCount = 0;

								// Save the cache if it has changed.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	//endregion Network Receiver Classes
}
