/*
 * Keeps an in-memory audio cache index (an AudioCacheMap) for the current cache file and drives
 * the background services that download audio, save that index and load it. Requests arrive as
 * start intents or as calls on the bound service. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and downloads tagged with a non-current cache file
 * go to AudioCacheUpdater. Each of these reports back through local broadcasts to the four inner
 * receivers registered in onCreate, which update the map, the pending-download set, the
 * active-download counter and the saving and loading name guards, then rebroadcast the results
 * under AudioCache actions. A static registry maps cache filenames to maps. Every status change
 * stamps lastChangeTime, and the index is saved when that stamp is newer than lastSaveTime: after
 * the last active download ends, and on destroy.
 */
package com.evnetro.alka.yagnik;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi{
	/**
	 * Static registry of maps keyed by cache filename, shared by every instance of the service. It
	 * stays null until the first registerMap call, and getMap handles that null. ConcurrentHashMap
	 * allows concurrent reads and writes without external locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Name of the cache file whose save is running, or empty. startSaver refuses a second save of
	 * the same name until a saver broadcast for that name clears it.
	 */
	private String savingFilename = "";
	/**
	 * Wall-clock milliseconds of the last completed save; hasChanged compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the file whose load is running. loadCache uses it to skip a duplicate start, and the
	 * loader receiver clears it.
	 */
	private String loadingFilename = "";
	/**
	 * A file to load once the running save ends, whether it succeeds, is cancelled or fails; it is
	 * cleared once that load starts.
	 */
	private String queuedFilename = "";

	/**
	 * Number of downloads that bumped the foreground notification. A finish, cancel or error of a
	 * tracked download decrements it, and reaching zero triggers saveIfChanged and leaves the
	 * foreground.
	 */
	private int activeDownloads = 0;
	/**
	 * URIs with a download in flight. Every removal resets the set to null once it is empty, so
	 * each reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private CacheListener listener;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;
	/**
	 * Name under which the current cache is registered. It falls back into save and load requests
	 * that carry no name, and it tags each download.
	 */
	String currentFilename = "";

	@Override
	public IBinder onBind(Intent intent){
		// Every bind passes this service to a new ServiceBinder, giving clients direct calls to
		// the public methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	static int getDefaultCapacity(){
		// Initial capacity for every AudioCacheMap this service creates.
		return 1024;
	}

	public static void registerMap(String filename, AudioCacheMap map){
		// A null or empty name is ignored entirely, so nothing is ever stored under an empty key;
		// a null map unregisters the name instead.
		if(filename != null && filename.length() > 0){
			if(cacheMaps == null){
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(map != null){
				cacheMaps.put(filename, map);
			}else{
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Sets notfound_<filename> to true in this service's private preferences file; apply() writes
	 * it to disk asynchronously. A null or empty name does nothing.
	 */
	private static void markNotFound(Context context, String filename){
		if(filename != null && filename.length() > 0){
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if(sharedPreferences != null){
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null){
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Initialized before any startDownload or delete call consults NetworkUtil.isAvailable.
		NetworkUtil.init(getApplicationContext());

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API level O, so the channel is created only there.
		// The builder uses the same "audio_cache" id. The channel has low importance, no badge,
		// lights or vibration, and is hidden on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer normally already built a map, so it is replaced only when null or
		// the EMPTY sentinel. The status listener is attached here because the statusListener
		// field is declared after cache and is still null when cache's initializer runs.
		if(cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), removalListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a receiver is never
		// registered twice; onDestroy nulls the fields again.
		if(downloaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.evnetro.alka.yagnik.FileDownloader.broadcast"
					+ ".DOWNLOADED");
			filter.addAction("com.evnetro.alka.yagnik.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evnetro.alka.yagnik.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evnetro.alka.yagnik.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evnetro.alka.yagnik.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null){
			IntentFilter filter = new IntentFilter("com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// A newly registered saver receiver cannot owe any save result, so the guard is reset.
			savingFilename = "";
		}

		if(loaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast"
					+ ".LOADED");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if(updaterReceiver == null){
			IntentFilter filter = new IntentFilter("com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast"
					+ ".SAVED");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy(){

		// Receivers are unregistered first, so no broadcast can touch the cache after it is
		// released below.
		if(downloaderReceiver != null){
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null){
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null){
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null){
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is nulled: startSave passes cache to startSaver, which does
		// nothing for a null map.
		saveIfChanged();

		// Detaches both listeners, because the map can stay reachable through the static registry
		// and would otherwise keep calling into this destroyed service.
		if(cache != null){
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Actions are matched by exact string; START and SET_ITEM only get the service running and
		// change nothing.
		String action = intent.getAction();
		if(action.equals("com.evnetro.alka.yagnik.AudioCache.action.START")){

		}else if(action.equals("com.evnetro.alka.yagnik.AudioCache.action.SAVE_CACHE")){
			String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra.FILENAME");
			// An empty or missing name falls back to currentFilename. If both are empty,
			// startSaver ignores the request.
			if((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0){
				filename = currentFilename;
			}
			// Without ONLY_IF_CHANGED the save always starts. With it, the save starts only if a
			// change is newer than the last save, e.g. lastChangeTime 5000 against lastSaveTime
			// 4000 saves, but 4000 against 5000 does not.
			if(!intent.getBooleanExtra("com.evnetro.alka.yagnik.extra.ONLY_IF_CHANGED", false)
					|| hasChanged()){
				startSave(filename);
			}
		}else if(action.equals("com.evnetro.alka.yagnik.AudioCache.action.LOAD_CACHE")){
			String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0){
				filename = currentFilename;
			}
			loadCache(filename);
		}else if(action.equals("com.evnetro.alka.yagnik.AudioCache.action.SET_ITEM")){

		}else if(action.equals("com.evnetro.alka.yagnik.AudioCache.action.DOWNLOAD")){
			startDownload(intent.getStringExtra("com.evnetro.alka.yagnik.extra.FROM_URI"),
					intent.getBooleanExtra("com.evnetro.alka.yagnik.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.evnetro.alka.yagnik.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.evnetro.alka.yagnik.extra.AUTOPLAY_INTENT"));
		}else if(action.equals("com.evnetro.alka.yagnik.AudioCache.action.DELETE")){
			delete(intent.getStringExtra("com.evnetro.alka.yagnik.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the system kills the process, the service is not recreated unless
		// new start intents arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent){
		super.onTaskRemoved(intent);
	}

	/**
	 * Declared above cache, and instance initializers run in textual order, so the map built in
	 * cache's initializer gets this non-null listener. Each removal by the map becomes a DELETED
	 * broadcast, or an ERROR broadcast that names the path.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener(){
		@Override
		public final void onRemoved(String fromUri, String toPath, boolean success){
			if(success){
				broadcastDeleted(fromUri, toPath);
			}else{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The map for currentFilename. switchCurrentFile and merge loads replace it, and onDestroy
	 * nulls it, which is why most accessors check it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), removalListener);

	private CacheListener statusListener = new CacheListener(){
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status){
			// Stamping the time makes hasChanged true until the next completed save, so any status
			// change ends up in a later save.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(fromUri, status);
			if(listener != null){
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	public static AudioCacheMap getMap(String filename){
		// Returns null for an empty name, for a registry not yet created, or for an unregistered
		// name.
		return filename != null && filename.length() > 0 && cacheMaps != null
				? cacheMaps.get(filename) : null;
	}

	private void saveIfChanged(){
		// Saves under currentFilename only when there are changes newer than the last save.
		if(hasChanged()){
			startSave(currentFilename);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FROM_URI", fromUri);
		intent.putExtra("com.evnetro.alka.yagnik.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean hasChanged(){
		// Strict comparison: a change stamped in the same millisecond as the save stamp counts as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder(){
		// Built once and then reused. Progress updates and new downloads mutate this same builder,
		// so startDownload resets the content text before each build. It is ongoing and alerts
		// only once.
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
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

	private void startForegroundNotification(Notification notification){
		// Called once per download that is handed on. Reusing one notification id replaces the
		// single shared notification instead of adding another.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void broadcastStatus(final String fromUri, final CacheItem.Status status){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string.
		intent.putExtra("com.evnetro.alka.yagnik.extra.STATUS", status.name());
		intent.putExtra("com.evnetro.alka.yagnik.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	public void setItemStateWithPriority(String fromUri, int priority, CacheItem.Status status){
		// Does nothing once onDestroy has nulled the cache, as does setItemStatus below.
		if(cache != null){
			cache.setPriorityWithStatus(fromUri, priority, status);
		}
	}

	public void setItemStatus(String fromUri, CacheItem.Status status){
		if(cache != null){
			cache.setStatus(fromUri, status);
		}
	}

	void startSave(String filename){
		startSaver(filename, cache);
	}

	private void startSaver(String filename, AudioCacheMap map){
		// Skips an empty name, a null map and a save already running under the same name. A save
		// under a different name can still start while one runs, and savingFilename then tracks
		// only the newest. The map is registered first so getMap can find it by that name.
		// ContextCompat.startForegroundService uses startForegroundService from API level O and
		// plain startService before that.
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)){
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, map);
			intent.putExtra("com.evnetro.alka.yagnik.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	void broadcastDeleted(String fromUri, String filename){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FROM_URI", fromUri);
		intent.putExtra("com.evnetro.alka.yagnik.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(final String fromUri, final String filename){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FROM_URI", fromUri);
		intent.putExtra("com.evnetro.alka.yagnik.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void switchCurrentFile(final String filename, boolean merge){
		// If no map is registered under the name, a fresh empty map becomes current, is
		// registered, and a load is started; the contents arrive later through the loader
		// receiver. If a map is registered, it is reused with this service's listeners, and when
		// merge is true the previous current map's entries are merged into it.
		AudioCacheMap map = getMap(filename);
		if(map == null){
			cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), removalListener);
			cache.statusListener = statusListener;

			registerMap(filename, cache);
			loadCache(filename);
		}else{
			map.removalListener = removalListener;
			map.statusListener = statusListener;

			if(merge && cache != null && map != cache){
				map.mergeFrom(cache);
			}

			cache = map;
		}
		// Set after the load is started but long before it can finish. That lets the later LOADED
		// broadcast for this name match currentFilename.
		currentFilename = filename;
	}

	/**
	 * Returns true when the download is already pending, already on disk or was handed to
	 * FileDownloader. Returns false when the cache is null, the URI is empty or the network is
	 * unavailable. The foreground notification starts only for a download that is handed on, so
	 * every bump of the counter is matched by that download's result.
	 */
	public boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay,
								 PendingIntent autoplayIntent){
		// A download already in flight counts as success without a second start or a counter bump.
		if(isPendingDownload(fromUri)){
			return true;

		}

		if(cache == null){
			return false;
		}

		if(fromUri == null || fromUri.length() == 0){
			return false;
		}

		// The shortcut applies only when not overwriting and the map holds the entry. An entry
		// whose file has vanished falls through to a fresh download; apart from this shortcut,
		// overwrite changes nothing here.
		if(!overwrite && cache.isCached(fromUri)){
			final String filename = cache.getPath(fromUri);
			if(new File(filename).exists()){
				cache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, filename);
				return true;
			}
		}

		// Without a network, the method returns false with no state changed. The counter and
		// notification are bumped only past this check.
		if(NetworkUtil.isAvailable()){
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			cache.setStatus(fromUri, CacheItem.Status.QUEUED);

			// The folder is created if missing; an existing folder is fine, and the result is not
			// checked.
			new File(cache.getFolder()).mkdirs();

			// A new filename is generated and stored before getPath is read below, so TO_PATH
			// points at it.
			String filename = cache.createFilename(fromUri);
			cache.setFilename(fromUri, filename);

			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.TO_PATH", cache.getPath(fromUri));
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.ACCEPT_HEADER",
					"audio/*");
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.AUTOPLAY", autoplay);
			// Tags the download with the cache file current now. If the current file changes
			// before the download completes, the receiver forwards the result to AudioCacheUpdater
			// instead.
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.AUDIO_CACHE_FILENAME",
					currentFilename);
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.TIMESTAMP",
					System.currentTimeMillis());
			if(autoplayIntent != null){
				downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.AUTOPLAY_INTENT",
						autoplayIntent);
			}
			downloadIntent.putExtra("com.evnetro.alka.yagnik.extra.OVERWRITE", false);

			// text/html is passed to the downloader as the one unacceptable MIME type.
			ArrayList<String> unacceptableTypes = new ArrayList<>();
			unacceptableTypes.add("text/html");

			downloadIntent.putStringArrayListExtra(
					"com.evnetro.alka.yagnik.extra"
							+ ".UNACCEPTABLE_MIME_TYPES",
					unacceptableTypes);

			// Started with plain startService, unlike the saver and updater, which are started as
			// foreground services.
			startService(downloadIntent);

			// Marked pending after the start; the DOWNLOADING broadcast adds it again, which the
			// set ignores.
			addPendingDownload(fromUri);

			return true;
		}

		return false;
	}

	void broadcastError(){
		// Same ERROR action as broadcastErrorMessage, but with no message extra.
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fromUri, String message){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	boolean isPendingDownload(String fromUri){
		// Null-safe for both the set and the URI.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	public final String getCacheFolder(){
		if(cache != null){
			return cache.getFolder();
		}else{
			return "";
		}
	}

	void loadCache(String filename){
		// A second start of the file already loading is skipped. Any other name replaces
		// loadingFilename, so only the newest load is tracked. A queued name equal to this one is
		// dropped because its load is now under way.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)){
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.evnetro.alka.yagnik.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			if(filename.equals(queuedFilename)){
				queuedFilename = "";
			}
		}
	}

	public boolean download(String fromUri){
		return startDownload(fromUri, false, false, null);
	}

	public boolean delete(final String filename){
		// The argument is the cache key, taken from the FROM_URI extra in onStartCommand. The
		// method returns false if the network is unavailable or the key is not cached. Otherwise
		// it returns true, even when the path is empty or the deletion later fails; failures
		// surface only as broadcasts.
		if(cache != null && filename != null && filename.length() > 0 && NetworkUtil.isAvailable()
				&& cache.isCached(filename)){
			final String path = cache.getPath(filename);
			if(path != null && path.length() > 0){
				if(new File(path).exists()){
					// FileDeleteTask is given the path and calls back with the result. On success,
					// the entry stays in the map but is flagged not downloaded with status READY,
					// and DELETED is broadcast.
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
						@Override
						public final void onDeleted(boolean success){
							if(success){
								cache.setDownloaded(filename, false);
								cache.setStatus(filename, CacheItem.Status.READY);
								broadcastDeleted(filename, path);
							}else{
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,
										path));
							}
						}
					});
					deleteTask.execute(path);
				}else{
					// The file is already gone, so the entry is reset the same way but nothing is
					// broadcast.
					cache.setDownloaded(filename, false);
					cache.setStatus(filename, CacheItem.Status.READY);
				}
			}
			return true;
		}else{
			return false;
		}
	}

	public CacheItem getItem(String fromUri){
		if(cache != null){
			return cache.getItem(fromUri);
		}else{
			// Returns CacheItem.empty() rather than null once the cache is released.
			return CacheItem.empty();
		}
	}

	public boolean isDownloaded(String fromUri){
		if(cache != null){
			return cache.hasItem(fromUri);
		}else{
			return false;
		}
	}

	public boolean isCached(String fromUri){
		if(cache != null){
			return cache.isCached(fromUri);
		}else{
			return false;
		}
	}

	public String getItemPath(String fromUri){
		if(cache != null){
			return cache.getPath(fromUri);
		}else{
			return "";
		}
	}

	public String getItemDirectory(String fromUri){
		if(cache != null){
			return cache.getDirectory(fromUri);
		}else{
			return "";
		}
	}

	public void setItemFlag(String fromUri, boolean flag){
		if(cache != null){
			cache.setDownloaded(fromUri, flag);
		}
	}

	public void setItemPriority(String fromUri, int priority){
		if(cache != null){
			cache.setPriority(fromUri, priority);
		}
	}

	void broadcastLoaded(final String filename){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(final String filename){
		Intent intent = new Intent();
		intent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.alka.yagnik.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void addPendingDownload(String fromUri){
		if(pendingDownloads == null){
			// ArraySet ignores duplicate URIs; the set is created lazily on the first add.
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Every outcome is acted on only when its filename matches savingFilename, so results of a
	 * superseded save are dropped. Each outcome clears the guard and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.SAVED".equals(action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				if(filename != null && filename.equals(savingFilename)){
					// Stamped when the result arrives. Any change stamped before now, including
					// one made while the saver ran, stops making hasChanged true.
					lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.evnetro.alka.yagnik.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					// Cleared before the queued load starts, so a later save under the same name
					// is accepted.
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0){
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				if(filename != null && filename.equals(savingFilename)){
					broadcastCancelled(filename);

					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0){
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheSaver.broadcast.ERROR".equals(action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				if(filename != null && filename.equals(savingFilename)){
					broadcastError();

					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0){
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A MERGE_AND_DELETE load folds another cache file into the current
	 * one; a normal load installs the map for currentFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.LOADED".equals(action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				if(filename != null && filename.length() > 0){

					boolean mergeAndDelete = intent.getBooleanExtra("com.evnetro.alka.yagnik.extra"
							+ ".MERGE_AND_DELETE", false);
					if(mergeAndDelete){
						boolean success = false;
						// Nothing happens, and nothing is broadcast, when the loaded file is the
						// current one or has no registered map.
						if(filename != null && filename.length() > 0 &&
								!filename.equals(currentFilename)){
							AudioCacheMap map = AudioCacheService.getMap(filename);
							if(map != null){
								map.removalListener = removalListener;
								map.statusListener = statusListener;
								// Current entries are merged into the loaded map, which then
								// becomes cache and is registered under currentFilename. Example:
								// current "main" with map M and loaded "old" with map O gives
								// O.mergeFrom(M), cache = O, main -> O, and "old" removed from the
								// registry.
								if(map != cache && cache != null){
									map.mergeFrom(cache);
								}
								cache = map;

								AudioCacheService.registerMap(currentFilename, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The old file is deleted with the result
								// ignored, then marked not found and unregistered.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists()){
									FileDeleteTask deleteTask
											= new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
										@Override
										public final void onDeleted(boolean success){

										}
									});
									deleteTask.execute(path);
								}

								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && cacheMaps != null){
									cacheMaps.remove(filename);
								}

								success = true;
							}
						}
						if(success){
							// Stamped so hasChanged turns true and the merged map is saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}else{
						// A load finishing after the current file changed is ignored, but it
						// no longer counts as loading.
						if(filename.equals(currentFilename)){
							// Merging folds entries gathered in the previous map into the loaded
							// one; if both are the same map, no merge happens.
							switchCurrentFile(filename, true);

							if(filename.equals(queuedFilename)){
								queuedFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared last, so the same file can be loaded again later.
							loadingFilename = "";
						}else if(filename.equals(loadingFilename)){
							loadingFilename = "";
						}
					}
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.CANCELLED".equals(
					action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				if(filename != null && filename.equals(loadingFilename)){
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
					action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.evnetro.alka.yagnik.extra"
						+ ".MERGE_AND_DELETE", false);
				if(mergeAndDelete){
					// A missing file in a merge load only records the notfound flag;
					// loadingFilename is left untouched and no error is broadcast.
					markNotFound(AudioCacheService.this, filename);
				}else{
					if(filename != null && filename.equals(loadingFilename)){
						broadcastError();
						loadingFilename = "";
					}
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheLoader.broadcast.ERROR".equals(action)){
				final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.evnetro.alka.yagnik.extra"
						+ ".MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped entirely.
				if(!mergeAndDelete){
					if(filename != null && filename.equals(loadingFilename)){
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, keyed by the KEY extra, for downloads that completed
	 * under a non-current cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra.KEY");
				if(fromUri != null && fromUri.length() > 0){
					final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
							+ ".PATH");
					if(intent.getBooleanExtra("com.evnetro.alka.yagnik.extra.AUTOPLAY", false)){
						PendingIntent pendingIntent = intent.getParcelableExtra(
								"com.evnetro.alka.yagnik.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null){
							// A cancelled PendingIntent is ignored, so autoplay silently does
							// nothing.
							try{
								pendingIntent.send();
							}catch(PendingIntent.CanceledException e){
								//ignored
							}
						}
					}

					// Only a tracked download touches the counter; an untracked one still gets the
					// DOWNLOADED broadcast.
					if(isPendingDownload(fromUri)){
						if(pendingDownloads != null){
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()){
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, filename);

						// The counter is clamped at zero. Example: two downloads give 2, the first
						// finish leaves 1, and the second leaves 0, which saves if changed and
						// removes the notification (true).
						activeDownloads--;
						if(activeDownloads <= 0){
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}else{
						broadcastDownloaded(fromUri, filename);
					}
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".KEY");

				if(fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)){

					if(pendingDownloads != null){
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()){
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if(activeDownloads <= 0){
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}else if("com.evnetro.alka.yagnik.AudioCacheUpdater.broadcast.ERROR"
					.equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".KEY");

				if(fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)){

					if(pendingDownloads != null){
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()){
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if(activeDownloads <= 0){
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
					+ ".AUDIO_CACHE_FILENAME");

			// True when the download was tagged with the cache file that is still current.
			// Otherwise, events are handled only for URIs the current map already holds.
			final boolean isCurrentFile = filename != null && filename.equals(currentFilename);

			if("com.evnetro.alka.yagnik.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(isCurrentFile || cache.hasItem(fromUri)){
						final String path = intent.getStringExtra(
								"com.evnetro.alka.yagnik.extra.TO_PATH");

						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

						// Adding an already pending URI has no effect because the set ignores
						// duplicates.
						addPendingDownload(fromUri);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.evnetro.alka.yagnik.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.evnetro.alka.yagnik.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.evnetro.alka.yagnik.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if("com.evnetro.alka.yagnik.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(isCurrentFile || cache.hasItem(fromUri)){
						final String path = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
								+ ".TO_PATH");

						cache.setDownloaded(fromUri, true);

						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if(intent.getBooleanExtra("com.evnetro.alka.yagnik.extra.AUTOPLAY",
								false)){
							PendingIntent pendingIntent = intent.getParcelableExtra(
									"com.evnetro.alka.yagnik.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null){
								try{
									pendingIntent.send();
								}catch(PendingIntent.CanceledException e){
									//ignored
								}
							}
						}

						// Read before the URI is removed below; afterwards isPendingDownload would
						// be false and the counter would not drop.
						final boolean isPendingDownload = isCurrentFile || isPendingDownload(fromUri);

						if(pendingDownloads != null){
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()){
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						if(isPendingDownload){
							activeDownloads--;
							if(activeDownloads <= 0){
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged with another cache file is forwarded to AudioCacheUpdater
					// as SET_DOWNLOADED, with all original extras plus the cache filename, KEY and
					// PATH. The result returns through AudioCacheUpdaterReceiver.
					if(!isCurrentFile){
						final String path = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
								+ ".TO_PATH");
						if(filename != null && filename.length() > 0 && fromUri != null
								&& fromUri.length() > 0 && path != null && path.length() > 0){

							Intent updateIntent = new Intent("com.evnetro.alka.yagnik"
									+ ".AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(
									"com.evnetro.alka.yagnik.extra.AUDIO_CACHE_FILENAME",
									filename);
							updateIntent.putExtra("com.evnetro.alka.yagnik.extra.KEY", fromUri);
							updateIntent.putExtra("com.evnetro.alka.yagnik.extra.PATH", path);

							// Started as a foreground service through ContextCompat, like the
							// saver.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}else if("com.evnetro.alka.yagnik.FileDownloader.broadcast.PROGRESS"
					.equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(isCurrentFile || cache.hasItem(fromUri)){
						long downloaded = intent.getLongExtra("com.evnetro.alka.yagnik.extra"
								+ ".PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.evnetro.alka.yagnik.extra"
								+ ".TOTAL_BYTES", 0);
						String displayName = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
								+ ".TO_PATH");
						// Keeps what follows the last '/', or the last '\\' if there is no '/'.
						// For example, "/sdcard/audio/song.mp3" becomes "song.mp3", and a name
						// with no separator is kept whole.
						if(displayName == null){
							displayName = "";
						}else{
							int index = displayName.lastIndexOf('/');
							if(index < 0){
								index = displayName.lastIndexOf('\\');
							}
							if(index >= 0){
								displayName = displayName.substring(index + 1);
							}
						}

						// Byte counts are cast to int for setProgress, and missing extras default
						// to 0. Reusing the foreground id updates the shared notification in
						// place.
						Notification notification = getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int) total, (int) downloaded, false)
								.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}else if("com.evnetro.alka.yagnik.FileDownloader.broadcast.CANCELLED"
					.equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(isCurrentFile || cache.hasItem(fromUri)){
						// The status is set for any handled URI, but the counter changes only for
						// the current file or a tracked download.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

						if(isCurrentFile || isPendingDownload(fromUri)){
							if(pendingDownloads != null){
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()){
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if(activeDownloads <= 0){
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}else if("com.evnetro.alka.yagnik.FileDownloader.broadcast.ERROR".equals(action)){
				final String fromUri = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
						+ ".FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(isCurrentFile || cache.hasItem(fromUri)){
						cache.setStatus(fromUri, CacheItem.Status.ERROR);

						String message = intent.getStringExtra("com.evnetro.alka.yagnik.extra"
								+ ".ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise the
						// generic error is broadcast.
						if(message != null && message.length() > 0){
							broadcastErrorMessage(fromUri, message);
						}else{
							broadcastError();
						}

						if(isCurrentFile || isPendingDownload(fromUri)){
							if(pendingDownloads != null){
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()){
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if(activeDownloads <= 0){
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

}
