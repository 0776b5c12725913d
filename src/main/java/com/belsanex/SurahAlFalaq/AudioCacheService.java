/*
 * Keeps the app's audio cache map in a service and hands the slow work to other services:
 * downloads go to FileDownloader, saving to AudioCacheSaver, loading to AudioCacheLoader, and file
 * removal to DeleteTask. Requests come in as start-command actions or as direct calls on the bound
 * instance, which forwards CacheStore queries to the current map. Results come back as broadcasts
 * caught by three inner receivers registered in onCreate; these update item states and send this
 * service's own broadcasts. Save and load are each tracked by a pending name, so only the reply
 * for the current request is acted on, and switchCache chains a save of the current cache before
 * the queued load. Status changes the map reports are sent out as STATUS_CHANGE broadcasts and
 * passed to the optional external listener.
 */
package com.belsanex.SurahAlFalaq;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to the map in the cache field and falls back to a neutral value
 * when that field is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
	
	/**
	 * Handles replies from AudioCacheLoader. A reply is acted on only if its filename matches
	 * pendingLoadName, so late replies for an older or unknown request are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					currentFileName = filename;
					// The whole map is replaced by the one carried in the reply, so the relay
					// listener set on the previous object in onCreate has to be attached again
					// below.
					AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					AudioCacheService.this.cache = cache;
					// Clearing the queue here stops a later save reply from loading the same file
					// a second time.
					if (filename.equals(queuedFileName)) queuedFileName = "";
					AudioCacheService.this.cache.setListener(new CacheStore.CacheListener() {
						@Override
						public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
							broadcastStatus(fileName, status);
							if (statusListener != null) {
								statusListener.onStatusChanged(fileName, status);
							}
						}
					});
					broadcastLoaded(filename);
					// Resetting the pending name lets startLoad accept this same filename again
					// later.
					loading = false;
					pendingLoadName = "";
				}
			} else if ("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// On cancel or error the current map and currentFileName stay unchanged; only the
				// pending state is cleared.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					broadcastCancelled(filename);
					loading = false;
					pendingLoadName = "";
				}
			} else if ("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					broadcastError();
					loading = false;
					pendingLoadName = "";
				}
			}
		}
	}
	
	/**
	 * Handles replies from AudioCacheSaver. Whether the save succeeds, is cancelled or fails, a
	 * queued load is started afterwards, so a switch still goes ahead when the save fails.
	 * Example: current "a.dat", switchCache("b.dat") queues "b.dat" and saves "a.dat"; any reply
	 * for "a.dat" then calls startLoad("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastSaved(filename);
					saving = false;
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						// The queue is cleared here even if startLoad refused the name because
						// that load was already pending.
						queuedFileName = "";
					}
				}
			} else if ("com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastCancelled(filename);
					saving = false;
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastError();
					saving = false;
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies from FileDownloader. The source URI is the key of the item in the map
	 * (download sends the item key as EXTRA_FROM_URI), and replies for URIs the map does not hold
	 * are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Sets both the downloaded flag and the state; the autoplay flag is passed
					// back out unchanged from the downloader's reply.
					cache.setItemDownloaded(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					// A cancelled download only changes the item state; this receiver sends no
					// service-level broadcast for it.
					cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A blank or absent message falls back to the error broadcast with no message.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM only return without doing
	 * any work.
	 */
	public static final String ACTION_START = "com.belsanex.SurahAlFalaq.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.belsanex.SurahAlFalaq.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.belsanex.SurahAlFalaq.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.belsanex.SurahAlFalaq.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "com.belsanex.SurahAlFalaq.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.belsanex.SurahAlFalaq.AudioCache.action.LOAD_CACHE";
	
	/**
	 * Broadcasts sent by this service, each with CATEGORY_DEFAULT added.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_LOADED = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.belsanex.SurahAlFalaq.AudioCache.broadcast.SAVED";
	
	/**
	 * Cache file used for save and load when the start intent gives no filename.
	 */
	public static final String DEFAULT_CACHE_FILE_NAME = "com.belsanex.SurahAlFalaq_cache.dat";
	
	/**
	 * Extra keys shared with the intents of the downloader, saver and loader services and with
	 * this service's broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.belsanex.SurahAlFalaq.extra.FROM_URI";		
	public static final String EXTRA_TO_PATH = "com.belsanex.SurahAlFalaq.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.belsanex.SurahAlFalaq.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.belsanex.SurahAlFalaq.extra.STATUS";
	public static final String EXTRA_FILE = "com.belsanex.SurahAlFalaq.extra.FILE";
	public static final String EXTRA_OVERWRITE = "com.belsanex.SurahAlFalaq.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.belsanex.SurahAlFalaq.extra.AUTOPLAY";
	public static final String EXTRA_ACCEPT_HEADER = "com.belsanex.SurahAlFalaq.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belsanex.SurahAlFalaq.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_FILENAME = "com.belsanex.SurahAlFalaq.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.belsanex.SurahAlFalaq.extra.AUDIO_CACHE";

	/**
	 * The active map. It is replaced on each successful load and set to null in onDestroy, which
	 * is why every forwarding method checks it.
	 */
	private CacheStore cache = new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * External listener, called after each status broadcast.
	 */
	private CacheStore.CacheListener statusListener;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();
	
	/**
	 * Name of the cache file the map was last loaded from. While it is empty, switchCache loads
	 * directly without saving first.
	 */
	private String currentFileName = "";
	
	/**
	 * Cache file to load once the pending save ends; empty means nothing is queued.
	 */
	private String queuedFileName = "";
	
	private boolean saving;
	
	/**
	 * Stays null until onCreate sets it to empty; comparing a name against it with equals then
	 * returns false, so nothing is blocked.
	 */
	private String pendingSaveName;
	
	private boolean loading;
	
	private String pendingLoadName;
	
	/**
	 * On API 33 and later, receivers must state whether they are exported; RECEIVER_NOT_EXPORTED
	 * keeps broadcasts from other apps out. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Does nothing for a null or empty name, when the map is null, or when a save under the same
	 * name is already pending. The cast holds because the field only ever receives AudioCacheMap
	 * instances or null, and null is excluded by the guard.
	 */
	private void startSave(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingSaveName)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			serviceIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
			serviceIntent.putExtra(EXTRA_FILENAME, fileName);
			// The flag and pending name are set before the service starts, so the saver reply can
			// be matched against them.
			saving = true;
			pendingSaveName = fileName;
			startService(serviceIntent);
		}
	}
	
	/**
	 * This and the other CacheStore overrides return an empty item, an empty string, false or NONE
	 * when the map is null.
	 */
	@Override
	public final CacheItem getItem(final String fileName) {
		if (cache != null) {
			return cache.getItem(fileName);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		if (cache != null) {
			return cache.getCacheDirPath();
		}
		return "";
	}

	@Override
	public final void setListener(CacheStore.CacheListener l) {
		statusListener = l;
	}

	@Override
	public final void setItemSize(String fileName, int size) {
		if (cache != null) {
			cache.setItemSize(fileName, size);
		}
	}

	@Override
	public final void setItemStatusAndSize(final String fileName, final int size, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatusAndSize(fileName, size, status);
		}
	}

	@Override
	public final void setItemStatus(String fileName, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatus(fileName, status);
		}
	}

	@Override
	public final void setItemPath(String fileName, String path) {
		if (cache != null) {
			cache.setItemPath(fileName, path);
		}
	}

	@Override
	public final void setItemDownloaded(String fileName, boolean downloaded) {
		if (cache != null) {
			cache.setItemDownloaded(fileName, downloaded);
		}
	}

	/**
	 * Returns false without doing anything when the map is null, the key is empty, or storage is
	 * unavailable. Example: overwrite false, item cached and file on disk gives state READY, an
	 * ALREADY_IN_CACHE broadcast and true with no download; if the item is cached but the file is
	 * gone, it falls through and downloads again.
	 */
	public final boolean download(final String fileName, boolean overwrite, boolean autoplay) {
		if (cache == null || fileName == null || fileName.length() <= 0) return false;
		if (!overwrite && cache.isCached(fileName)) {
			final String path = cache.getPath(fileName);
			final File file = new File(path);
			if (file.exists()) {
				cache.setItemStatus(fileName, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fileName);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		if (!CachePolicy.isStorageAvailable()) return false;
		// QUEUED stays in place until the downloader reports DOWNLOADING through the receiver
		// above.
		cache.setItemStatus(fileName, CacheItem.CacheState.QUEUED);
		File cacheDir = new File(cache.getCacheDirPath());
		// The result of mkdirs is not checked; a directory that already exists is fine here.
		cacheDir.mkdirs();
		final String path = cache.createPath(fileName);
		cache.setItemPath(fileName, path);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(EXTRA_FROM_URI, fileName);
		// The target path is read back from the map after setItemPath, so the downloader writes to
		// the path stored for the item.
		downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fileName));
		downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The caller's overwrite flag only decides whether the cache check above is skipped; the
		// downloader always receives false.
		downloadIntent.putExtra(EXTRA_OVERWRITE, false);
		// Audio is requested through the Accept header, and an HTML reply is listed as
		// unacceptable.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
		startService(downloadIntent);
		return true;
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	final void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	/**
	 * Error broadcast with no message; the file extra is left blank.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * The state goes out as the enum constant's name string, so a receiver has to convert it back
	 * itself.
	 */
	final void broadcastStatus(String fileName, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String fileName) {
		if (cache != null) {
			return cache.hasItem(fileName);
		}
		return false;
	}

	@Override
	public final boolean isCached(String fileName) {
		if (cache != null) {
			return cache.isCached(fileName);
		}
		return false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fileName) {
		if (cache != null) {
			return cache.getStatus(fileName);
		}
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getPath(String fileName) {
		if (cache != null) {
			return cache.getPath(fileName);
		}
		return "";
	}

	@Override
	public final String getFileName(String fullPath) {
		if (cache != null) {
			return cache.getFileName(fullPath);
		}
		return "";
	}

	@Override
	public final String createPath(String fileName) {
		if (cache != null) {
			return cache.createPath(fileName);
		}
		return "";
	}

	/**
	 * Uses the same guard as startSave. It does not check whether a save is running; switchCache
	 * handles that by queuing the name and letting the saver receiver call this method.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingLoadName)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra(EXTRA_FILENAME, fileName);
			loading = true;
			pendingLoadName = fileName;
			startService(serviceIntent);
			// Clearing a matching queued name stops the saver receiver from starting the same load
			// again.
			if (fileName.equals(queuedFileName)) queuedFileName = "";
		}
	}
	
	// Saves the current cache first; the queued one is loaded once saving ends.
	public final void switchCache(String fileName) {
		// fileName must not be null, since length is called on it. Example: with no current file,
		// "b.dat" loads at once; with current "a.dat", it is queued behind a save of "a.dat"; with
		// current "b.dat", any queued name is dropped and nothing starts.
		if (fileName.length() > 0) {
			if (currentFileName == null || currentFileName.length() == 0) {
				startLoad(fileName);
			} else {
				if (!fileName.equals(currentFileName)) {
					queuedFileName = fileName;
					startSave(currentFileName);
				} else {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Only a DOWNLOADING item gets a cancel request. QUEUED and all other states return with no
	 * action; the downloader's CANCELLED reply later sets the item state through the receiver.
	 */
	public final void cancelDownload(String fileName) {
		if (cache == null || fileName == null || fileName.length() <= 0) {
			return;
		}

		CacheItem.CacheState status = cache.getStatus(fileName);

		if (status == CacheItem.CacheState.QUEUED) {
			return;
		}

		if (status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.belsanex.SurahAlFalaq.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fileName);
			startService(intent);
		}
	}

	/**
	 * Returns false when storage is unavailable or the item is not cached; otherwise it returns
	 * true at once, even though the file is removed in the background and may fail. The outcome
	 * arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String fileName) {
		if (cache == null || fileName == null || fileName.length() <= 0 || !CachePolicy.isStorageAvailable() || !cache.isCached(fileName)) {
			return false;
		}

		final String path = cache.getPath(fileName);
		// With no stored path there is nothing to remove, so the item state is left as it is.
		if (path == null || path.length() <= 0) {
			return true;
		}

		File file = new File(path);

		if (file.exists()) {
			new DeleteTask(new DeleteTask.DeleteCallback() {
				@Override
				public final void onComplete(final boolean success) {
					if (success) {
						// The item stays in the map as READY and not downloaded, so a later
						// download() fetches it again.
						cache.setItemDownloaded(fileName, false);
						cache.setItemStatus(fileName, CacheItem.CacheState.READY);
						broadcastDeleted(fileName, path);
					} else {
						// The error text comes from a string resource with the path filled in, and
						// it is sent with the item key.
						final String message = getString(R.string.unable_to_delete_file, path);
						broadcastError(fileName, message);
					}
				}
			}).execute(path);
		} else {
			// The file is already gone, so the state is reset at once and no DELETED broadcast is
			// sent.
			cache.setItemDownloaded(fileName, false);
			cache.setItemStatus(fileName, CacheItem.CacheState.READY);
		}
		return true;
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastError(String fileName, final String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileName, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * The binder exposes this instance, so bound clients can call download, switchCache and the
	 * CacheStore methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Replaces a null or EMPTY map, attaches the status relay, registers each receiver only once,
	 * and resets the pending save and load state so the first request is not blocked.
	 */
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
				broadcastStatus(fileName, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(fileName, status);
				}
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belsanex.SurahAlFalaq.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				pendingSaveName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				pendingLoadName = "";
			}
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Pending names are cleared before startSave so its guard cannot reject currentFileName;
	 * startSave does nothing if no cache was ever loaded. It must run before the map is nulled
	 * below, because it parcels the map into the saver intent.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			pendingLoadName = "";
		}
		startSave(currentFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// After this, every forwarding method returns its fallback value.
		cache = null;
	}

	/**
	 * A missing filename for save or load falls back to DEFAULT_CACHE_FILE_NAME. The boolean
	 * results of download and deleteItem are ignored here. START_NOT_STICKY means the system does
	 * not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) return START_NOT_STICKY;
		if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) filename = DEFAULT_CACHE_FILE_NAME;
			startSave(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) filename = DEFAULT_CACHE_FILE_NAME;
			startLoad(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			return START_NOT_STICKY;
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fileName, overwrite, autoPlay);
		}
		else if (action.equals(ACTION_DELETE)) {
			final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fileName);
		}
		return START_NOT_STICKY;
	}

}
