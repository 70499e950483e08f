/*
 * Runs the audio cache as an Android service that keeps one AudioCacheMap of entries for the
 * current cache file. It hands the actual work to other services through intents: FileDownloader
 * fetches files, AudioCacheLoader and AudioCacheSaver read and write maps, and AudioCacheUpdater
 * updates the map of another cache file. Four inner receivers take their local broadcasts, update
 * the map, and re-broadcast the outcome as AudioCache.broadcast.* actions. The shared state is
 * currentFile, cacheMap, the loadingFile and savingFile guards, a pending set and a counter that
 * decide when the foreground notification ends, and a pair of timestamps that decide whether a
 * save is needed. onCreate must run before any broadcast or download, since it sets
 * broadcastManager and registers the receivers.
 */
package com.mivorio.dev385961.app363321;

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

/**
 * Started service, bound service and broadcast hub in one object. onCreate registers the four
 * receivers and onDestroy unregisters them, then saves unsaved changes before dropping the map.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

	/**
	 * Registered in onCreate for AudioCacheLoader results and set back to null in onDestroy, so a
	 * non-null value means it is registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose load is in flight; startLoad refuses a second request for the
	 * same name until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears it.
	 */
	private String loadingFile;

	/**
	 * Registered in onCreate for AudioCacheSaver results; null once onDestroy has unregistered it.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file being saved; startSaver skips a request for the same name until a
	 * SAVED, CANCELLED or ERROR broadcast for it resets this to empty.
	 */
	private String savingFile;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Receives AudioCacheUpdater results for downloads that belong to another cache file than
	 * currentFile.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name under which cacheMap is registered; empty until setCurrent runs. Downloads carry it so
	 * their broadcasts can be matched back to this map.
	 */
	String currentFile = "";
	/**
	 * Cleared by startLoad and by a plain LOADED for the same name; when non-empty, each outcome
	 * of a save starts a load of this name.
	 */
	private String pendingFile = "";

	/**
	 * Stamped on every status change and on every processed load; compared with lastSaveMillis to
	 * decide whether the map needs saving.
	 */
	private long lastChangeMillis;
	private long lastSaveMillis;
	/**
	 * Start time of the save in flight; a SAVED broadcast copies it into lastSaveMillis.
	 */
	private long saveStartMillis;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Downloads that still count toward the foreground notification. download raises it and each
	 * finished, cancelled or failed pending download lowers it; it is clamped at zero, and
	 * reaching zero saves and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Source URIs with a download in flight. Created lazily and set back to null when it empties,
	 * so null means none.
	 */
	private Set<String> pendingDownloads;

	private StatusListener statusListener;
	/**
	 * Static registry from cache file name to map, shared across instances and with code that
	 * calls getMap; created lazily on the first registerMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Set in onCreate; every broadcast helper sends through it, so calling them earlier fails on
	 * the null field.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Given to each map so that a finished entry deletion becomes a DELETED broadcast, or an ERROR
	 * broadcast with a message naming the path.
	 */
	private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener() {
		@Override
		public final void onDelete(String audiofile, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(audiofile, path);
			} else {
				broadcastErrorMessage(audiofile, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Created with the service object; its statusListener is only attached in onCreate or
	 * setCurrent.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Attached to the current map. Each change stamps lastChangeMillis so that saveIfChanged sees
	 * unsaved work, broadcasts STATUS_CHANGE with the state's enum name, then calls statusListener
	 * when one is set.
	 */
	private StatusListener statusForwarder = new StatusListener() {
		@Override
		public void onStatusChanged(String audiofile, CacheItem.CacheItemState newStatus) {
			lastChangeMillis = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev385961.app363321.extra.STATUS", newStatus.name());
			intent.putExtra("com.mivorio.dev385961.app363321.extra.FILE", audiofile);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(audiofile, newStatus);
			}
		}
	};

	/**
	 * A null map removes the entry for the name, and a null or empty name is ignored. Because of
	 * this, a caller can unregister a name by passing null.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}

		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * The name must be non-null; an empty name returns false. It reads the flag that markNotFound
	 * writes to the private "AudioCacheService" preferences.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() <= 0) {
			return false;
		}

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}

		// The key is the name with a "notfound_" prefix, so "a.map" is read from "notfound_a.map";
		// names never marked read as false.
		return prefs.getBoolean("notfound_" + filename, false);
	}

	/**
	 * Only sets the flag to true; apply() queues the write to disk asynchronously and does not
	 * return its result.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putBoolean("notfound_" + filename, true);
			edit.apply();
		}
	}

	/**
	 * Example: a save starts at 1000, a status change stamps 1200, then SAVED sets lastSaveMillis
	 * to 1000. Since 1200 > 1000, changes are still pending.
	 */
	private boolean hasPendingChanges() {
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * Always saves under currentFile. startSaver ignores the call if that name is empty or a save
	 * of it is already running.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Built once and reused. download resets its text and DOWNLOADING/PROGRESS handling updates
	 * its text and bar, all under the "audio_cache" channel that onCreate creates on Android O and
	 * later.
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
	 * Adding a name already present has no effect, since the collection is a set.
	 */
	private void addPending(String file) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(file);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that are not tied to one
	 * entry.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name, which need not be currentFile, and registers the
	 * map under that name as a side effect.
	 */
	final void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * This and the other map delegates do nothing, or return a default, once onDestroy has set
	 * cacheMap to null.
	 */
	public final void setStatus(String audiofile, CacheItem.CacheItemState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(audiofile, state);
		}
	}

	final void broadcastDownloaded(String audiofile, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audiofile);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * If no map is registered under the name, a fresh map is created, registered and filled by
	 * starting a load; the previous map is dropped without merging. Otherwise the registered map
	 * is adopted with both listeners attached, and with merge the previous map's entries go into
	 * it first. A later LOADED for this name calls back here with merge set, taking the second
	 * branch.
	 */
	final void setCurrent(String audiofile, boolean merge) {
		AudioCacheMap currentMap = getMap(audiofile);
		if (currentMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusForwarder;
			registerMap(audiofile, cacheMap);

			startLoad(audiofile);
		} else {
			currentMap.deleteListener = deleteListener;
			currentMap.statusListener = statusForwarder;

			if (merge && cacheMap != null && currentMap != cacheMap) {
				// Take in updates from existing map
				currentMap.mergeFrom(cacheMap);
			}

			cacheMap = currentMap;
		}

		currentFile = audiofile;
	}

	/**
	 * Ignores null or empty names and a repeat of the load already running. loadingFile is set
	 * before the service starts so that an early result matches it.
	 */
	final void startLoad(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FILENAME", filename);

		loadingFile = filename;
		startService(intent);

		// A load started directly satisfies any deferred load of the same name, so it is not
		// started a second time after a save.
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	public final void setProgress(String file, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(file, progress);
		}
	}

	final void broadcastDeleted(String audiofile, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audiofile);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setPinned(String audiofile, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(audiofile, pinned);
		}
	}

	/**
	 * A null name or a null set means the entry is not pending.
	 */
	final boolean isPending(String audiofile) {
		return pendingDownloads != null && audiofile != null && pendingDownloads.contains(audiofile);
	}

	/**
	 * Same as download without forcing, autoplay or an autoplay intent.
	 */
	public final boolean enqueueDownload(String audioFile) {
		return download(audioFile, false, false, null);
	}

	/**
	 * Returns true when the file is already pending (nothing else happens), when a cached copy
	 * still exists on disk, or when FileDownloader was started. Returns false with no map, a null
	 * or empty name, or when NetworkUtils.isDownloadAllowed() refuses.
	 */
	public final boolean download(final String audiofile, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(audiofile)) {
			return true;
		}

		if (cacheMap != null && audiofile != null && audiofile.length() > 0) {
			// forceDownload skips this check. An entry whose file has gone from disk falls through
			// to a fresh download.
			if (!forceDownload && cacheMap.hasFile(audiofile)) {
				// Use the cached file if it is still on disk
				String confirmedPath = cacheMap.getFilePath(audiofile);
				File localFile = new File(confirmedPath);
				if (localFile.exists()) {
					// The entry is marked READY and ALREADY_IN_CACHE is broadcast instead of
					// downloading again.
					cacheMap.setStatus(audiofile, CacheItem.CacheItemState.READY);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audiofile);
					intent.putExtra("com.mivorio.dev385961.app363321.extra.TO_PATH", confirmedPath);
					broadcastManager.sendBroadcast(intent);

					return true;
				}
			}

			if (NetworkUtils.isDownloadAllowed()) {
				// The status changes first, so listeners see QUEUED before the downloader starts.
				cacheMap.setStatus(audiofile, CacheItem.CacheItemState.QUEUED);

				// Make sure the cache directory exists
				File cacheDirectory = new File(cacheMap.getDirectory());
				cacheDirectory.mkdirs();

				// The new path is stored in the map before the intent is built, so getFilePath
				// below returns it.
				String path = cacheMap.createFilePath(audiofile);
				cacheMap.setPath(audiofile, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audiofile);
				intent.putExtra("com.mivorio.dev385961.app363321.extra.TO_PATH", cacheMap.getFilePath(audiofile));
				intent.putExtra("com.mivorio.dev385961.app363321.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY", autoplay);
				// The downloader echoes this name back, and FileDownloaderReceiver compares it
				// with currentFile to tell whether a result belongs to this map.
				intent.putExtra("com.mivorio.dev385961.app363321.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev385961.app363321.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// OVERWRITE is false here even when forceDownload is true, and text/html responses
				// are listed as unacceptable.
				intent.putExtra("com.mivorio.dev385961.app363321.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev385961.app363321.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				// Only a started download is counted and shows the ongoing notification; each
				// one is lowered again when the downloader answers.
				Notification notification = getNotificationBuilder().setContentText("").build();

				// The counter rises before startForeground and the name is added to
				// pendingDownloads after startService; each DOWNLOADED, CANCELLED or ERROR for a
				// pending name lowers the counter again.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);

				startService(intent);
				addPending(audiofile);

				return true;
			}
		}

		return false;
	}

	/**
	 * Ignores null or empty names, a null map, or a name already being saved.
	 */
	private void startSaver(final String filename, final AudioCacheMap map) {
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts, so the saver can look it
		// up with getMap.
		registerMap(filename, map);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FILENAME", filename);

		savingFile = filename;
		// Recorded here so that SAVED can mark changes up to the start of this save as written.
		saveStartMillis = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Returns false when there is no map, the name is null or empty, or the map has no file for
	 * it. Returns true when the stored path is empty, without changing anything.
	 */
	public final boolean deleteCached(final String audiofile) {
		if (cacheMap == null || audiofile == null || audiofile.length() <= 0 || !cacheMap.hasFile(audiofile)) {
			return false;
		}

		final String filePath = cacheMap.getFilePath(audiofile);
		if (filePath == null || filePath.length() <= 0) {
			return true;
		}

		File localFile = new File(filePath);
		if (localFile.exists()) {
			// The map is captured locally so that the asynchronous callback updates the map it
			// started with, even if cacheMap is replaced or cleared meanwhile.
			final AudioCacheMap map = cacheMap;
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				@Override
				public final void onResult(boolean deleted) {
					if (deleted) {
						map.setPinned(audiofile, false);
						// On success the entry is unpinned and reset to READY before DELETED is
						// broadcast.
						map.setStatus(audiofile, CacheItem.CacheItemState.READY);

						broadcastDeleted(audiofile, filePath);
					} else {
						broadcastErrorMessage(audiofile, getString(R.string.unable_to_delete_file, filePath));
					}
				}
			});
			task.execute(filePath);
		} else {
			// A file already missing from disk gets the same unpin and READY reset, but no DELETED
			// broadcast.
			cacheMap.setPinned(audiofile, false);
			cacheMap.setStatus(audiofile, CacheItem.CacheItemState.READY);
		}

		return true;
	}

	/**
	 * Static lookup in the shared registry; returns null for a null or empty name or before any
	 * map was registered.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * Without a map it returns CacheItem.empty() instead of null, so callers need no null check.
	 */
	public final CacheItem getItem(String audiofile) {
		if (cacheMap != null) {
			return cacheMap.getItem(audiofile);
		}

		return CacheItem.empty();
	}

	public final boolean isCached(final String audiofile) {
		if (cacheMap != null) {
			return cacheMap.isCached(audiofile);
		}
		return false;
	}

	public final boolean hasFile(String audiofile) {
		if (cacheMap != null) {
			return cacheMap.hasFile(audiofile);
		}

		return false;
	}

	/**
	 * The full path of a cache file given by its name, as CacheItem.fileName holds it.
	 */
	public final String getCachePath(String fileName) {
		// Uses the static directory, so it works even when cacheMap is null.
		return new File(AudioCacheMap.getDirectory(), fileName).getPath();
	}

	/**
	 * An empty string, not null, means no map.
	 */
	public final String getFilePath(String audiofile) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(audiofile);
		}

		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev385961.app363321.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, since the receivers below register through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache"
					, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The EMPTY sentinel is replaced by a fresh map so that listeners are never attached to
		// the shared empty instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusForwarder;

		if (downloaderReceiver == null) {
			// Setup receiver for FileDownloader broadcasts
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev385961.app363321.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev385961.app363321.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev385961.app363321.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev385961.app363321.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev385961.app363321.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			// Setup receiver for AudioCacheSaver broadcasts
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev385961.app363321.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A fresh registration starts with no save in flight; loadingFile is reset the
				// same way below.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			// Setup receiver for AudioCacheLoader broadcasts
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			// Setup receiver for AudioCacheUpdater broadcasts
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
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

		// Check if we need to save the cache map first
		saveIfChanged();

		// Listeners are detached so the map, which stays in the static registry, no longer calls
		// back into this service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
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
		// Intent and action must be non-null. START_NOT_STICKY means the system does not restart
		// the service with a null intent after it is killed.
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.mivorio.dev385961.app363321.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev385961.app363321.AudioCache.action.SAVE_CACHE")) {
			String saveNamedFile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to currentFile; LOAD_CACHE below does
			// the same.
			if ((saveNamedFile == null || saveNamedFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
				saveNamedFile = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when changes are pending; without it, it
			// always runs.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveFile(saveNamedFile);
			}

		} else if (action.equals("com.mivorio.dev385961.app363321.AudioCache.action.LOAD_CACHE")) {
			String loadNamedFile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
			if ((loadNamedFile == null || loadNamedFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
				loadNamedFile = currentFile;
			}
			startLoad(loadNamedFile);

		} else if (action.equals("com.mivorio.dev385961.app363321.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev385961.app363321.AudioCache.action.DOWNLOAD")) {
			String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
			// The OVERWRITE extra is passed on as forceDownload, so true skips the on-disk cache
			// check.
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY_INTENT");
			download(audiofile, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.mivorio.dev385961.app363321.AudioCache.action.DELETE")) {
			String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
			deleteCached(audiofile);
		}

		// START_NOT_STICKY is returned for every action, including unknown ones, which are
		// ignored.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Results for another cache file are still applied to the current map when it holds the entry
	 * (isCached). The DOWNLOADING branch does not return, but the later branches test other
	 * actions, so only one of them acts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.AUDIO_CACHE_FILENAME");
			boolean isForCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

			if ("com.mivorio.dev385961.app363321.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
				if (audiofile != null && audiofile.length() > 0 && (isForCurrentFile || cacheMap.isCached(audiofile))) {
					String path = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.TO_PATH");

					cacheMap.setStatus(audiofile, CacheItem.CacheItemState.DOWNLOADING);
					// Marks the name pending, so a further download call for it returns early.
					addPending(audiofile);

					Intent cacheDownloading = new Intent();
					cacheDownloading.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.DOWNLOADING");
					cacheDownloading.addCategory(Intent.CATEGORY_DEFAULT);
					cacheDownloading.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audiofile);
					cacheDownloading.putExtra("com.mivorio.dev385961.app363321.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(cacheDownloading);
				}
			}

			if ("com.mivorio.dev385961.app363321.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
				if (audiofile != null && audiofile.length() > 0) {
					// Map updates run for the current file, or for another file whose entry this
					// map also has; the updater hand-off further down can run as well for the
					// latter.
					boolean forCacheMap = isForCurrentFile || cacheMap.isCached(audiofile);
					if (forCacheMap) {
						String path = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.TO_PATH");

						// Pin this download
						cacheMap.setPinned(audiofile, true);
						cacheMap.setStatus(audiofile, CacheItem.CacheItemState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						// If it is for current item or it's in the pending list remove from pending etc
						boolean isPending = isForCurrentFile || isPending(audiofile);
						if (pendingDownloads != null) {
							pendingDownloads.remove(audiofile);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(audiofile, path);

						// Example: two downloads are started, so the count is 2; the first
						// DOWNLOADED makes it 1, and the second makes it 0, which saves the map
						// and removes the notification.
						if (isPending) {
							--activeDownloads;

							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Results for another cache file go to AudioCacheUpdater with every original
					// extra plus KEY and PATH; its answers arrive at AudioCacheUpdaterReceiver.
					if (!isForCurrentFile) {
						String path = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 && audiofile != null && audiofile.length() > 0 && path != null && path.length() > 0) {
							Intent updateDownloaded = new Intent("com.mivorio.dev385961.app363321.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updateDownloaded.putExtras(intent.getExtras());
							updateDownloaded.putExtra("com.mivorio.dev385961.app363321.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateDownloaded.putExtra("com.mivorio.dev385961.app363321.extra.KEY", audiofile);
							updateDownloaded.putExtra("com.mivorio.dev385961.app363321.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateDownloaded);
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev385961.app363321.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
				if (audiofile != null && audiofile.length() > 0 && (isForCurrentFile || cacheMap.isCached(audiofile))) {
					// Progress and total are sent in bytes
					long progress = intent.getLongExtra("com.mivorio.dev385961.app363321.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev385961.app363321.extra.TOTAL_BYTES", 0);

					String status;
					String path = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.TO_PATH");
					if (path != null) {
						// Only the file name is shown: "/a/b/song.mp3" becomes "song.mp3", a
						// backslash is tried when there is no slash, and a path with neither is
						// shown whole.
						int slashPos = path.lastIndexOf('/');
						if (slashPos < 0) {
							slashPos = path.lastIndexOf('\\');
						}

						status = (slashPos >= 0) ? path.substring(slashPos + 1) : path;
					} else {
						status = "";
					}

					// Posting with the same id as startForeground updates the ongoing notification
					// rather than adding another.
					Notification notification = getNotificationBuilder().setContentText(status)
							.setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

				return;
			}

			if ("com.mivorio.dev385961.app363321.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
				if (audiofile != null && audiofile.length() > 0 && (isForCurrentFile || cacheMap.isCached(audiofile))) {
					cacheMap.setStatus(audiofile, CacheItem.CacheItemState.CANCELLED);

					// Same pending and counter bookkeeping as DOWNLOADED, without a broadcast,
					// after the entry is marked CANCELLED.
					if (isForCurrentFile || isPending(audiofile)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audiofile);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev385961.app363321.FileDownloader.broadcast.ERROR".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FROM_URI");
				if (audiofile != null && audiofile.length() > 0 && (isForCurrentFile || cacheMap.isCached(audiofile))) {
					cacheMap.setStatus(audiofile, CacheItem.CacheItemState.ERROR);

					String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.ERROR_MESSAGE");
					// Without a message the generic ERROR with an empty FILE is sent; otherwise
					// ERROR names the entry and carries the message.
					if (errorMessage == null || errorMessage.length() <= 0) {
						broadcastError();
					} else {
						Intent cacheError = new Intent();
						cacheError.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.ERROR");
						cacheError.addCategory(Intent.CATEGORY_DEFAULT);
						cacheError.putExtra("com.mivorio.dev385961.app363321.extra.ERROR_MESSAGE", errorMessage);
						cacheError.putExtra("com.mivorio.dev385961.app363321.extra.FILE", audiofile);
						broadcastManager.sendBroadcast(cacheError);
					}

					if (isForCurrentFile || isPending(audiofile)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audiofile);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each branch ignores broadcasts whose FILENAME differs from savingFile. After any outcome it
	 * clears savingFile and starts the deferred load, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev385961.app363321.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only SAVED moves lastSaveMillis, to when the save started, so a change made
					// while the saver wrote stays pending; after CANCELLED or ERROR the changes stay
					// pending too, so the next saveIfChanged tries again.
					lastSaveMillis = saveStartMillis;

					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev385961.app363321.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev385961.app363321.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);

					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {

					// A cancelled save is reported as CANCELLED with the file name, but
					// lastSaveMillis is left unchanged.
					broadcastCancelled(filename);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * A plain LOADED is acted on only for currentFile. A MERGE_AND_DELETE LOADED is acted on only
	 * for a different name that has a registered map, which is merged with the current map and
	 * becomes the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean processed = false;
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap oldMap = getMap(filename);
							if (oldMap != null) {
								// The merged map is taken as current and registered under
								// currentFile, so it will be saved under the current name.
								if (oldMap != null) {
									oldMap.deleteListener = deleteListener;
									oldMap.statusListener = statusForwarder;
									if (oldMap != cacheMap && cacheMap != null) {
										// Take in updates from existing map
										oldMap.mergeFrom(cacheMap);
									}

									cacheMap = oldMap;
									registerMap(currentFile, cacheMap);
								}

								// Also delete old map file
								File oldMapFile = getFileStreamPath(filename);
								final String oldMapPath = oldMapFile.getAbsolutePath();
								if (oldMapFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onResult(boolean success) {
											/* NOP */
										}
									});
									task.execute(oldMapPath);
								}

								// Mark the old file as not found and drop its registered map
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								processed = true;
							}
						}
					} else {
						// Is this the current map?
						if (filename.equals(currentFile)) {
							// Adopts the map now registered under this name; if that is not the
							// current map, the current map's entries are merged into it.
							setCurrent(filename, true);

							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}

							processed = true;
						}
					}

					if (processed) {
						// The loaded or merged content counts as an unsaved change, so the next
						// saveIfChanged writes it.
						lastChangeMillis = System.currentTimeMillis();

						broadcastLoaded(filename);
					}

					// Mark loading as complete
					if (processed && !mergeAndDelete) {
						loadingFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.MERGE_AND_DELETE", false);
				// A missing file for a merge load only sets the not-found flag; for a plain load
				// that matches loadingFile, it sends a generic ERROR and clears the guard.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped; only a plain load matching loadingFile
				// reports an error.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results for downloads that belonged to another cache file. Each outcome releases a
	 * pending name and lowers the download counter exactly as FileDownloaderReceiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.KEY");
				if (audiofile != null && audiofile.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.PATH");

					// Autoplay fires here, after the other file's map has been updated; a
					// cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}

					// DOWNLOADED is broadcast either way; only a pending name also lowers the
					// counter and may save and leave the foreground.
					if (isPending(audiofile)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audiofile);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(audiofile, path);

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(audiofile, path);
					}
				}

				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.KEY");
				if (audiofile != null && audiofile.length() > 0) {
					// A cancelled update releases a pending name without any broadcast; the ERROR
					// branch below does the same.
					if (isPending(audiofile)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audiofile);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev385961.app363321.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String audiofile = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.KEY");
				if (audiofile != null && audiofile.length() > 0) {
					if (isPending(audiofile)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audiofile);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
