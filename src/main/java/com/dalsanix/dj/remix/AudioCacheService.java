/*
 * Keeps one active map of audio items keyed by URL, bound to a named cache file, and drives
 * separate loader, saver, downloader and updater services by starting them with intents and
 * reacting to their local broadcasts. A download started here raises a foreground notification,
 * bumps activeDownloads and records the URL in pendingUrls. The downloader and updater receivers
 * count each outcome back down and, once the count reaches zero, save if anything changed and
 * leave the foreground. Switching files saves the outgoing map, then reuses a map registered under
 * the new name or creates one and asks the loader to fill it. The names in loadingFileName and
 * savingFileName stop duplicate requests, and lastChangeTime compared with lastSaveTime decides
 * whether a save is due. Maps are kept in a process-wide static registry by file name, which the
 * save, load and merge paths all read and write.
 */
package com.dalsanix.dj.remix;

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
 * Bound clients get this instance through a ServiceBinder, and started clients send actions
 * handled in onStartCommand; both paths act on the same currentCache.
 */
public class AudioCacheService extends Service implements CacheListener {

    // Foreground service
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update, so changes to it carry over between them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used for channel creation and for progress updates on the download
     * notification id.
     */
    private NotificationManager notificationManager;

    /**
     * Empty means no file has been chosen yet, which makes setCurrentFile carry the items gathered
     * so far into the first file it is given.
     */
    private String currentFileName = "";
    /**
     * Name of the file with a load request outstanding; loadFile ignores a second request for it
     * until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears it.
     */
    private String loadingFileName;
	/**
	 * Name of the file with a save in flight; saveCache refuses another save for the same name,
	 * and the saver receiver ignores broadcasts for any other name.
	 */
	private String savingFileName;
	/**
	 * When non-empty, the saver receiver starts a load for it as soon as the save in flight ends,
	 * whatever the outcome.
	 */
	private String queuedFileName = "";

    /**
     * Start time of the last save the saver confirmed; compared with lastChangeTime by needsSave.
     */
    private long lastSaveTime;
    /**
     * Taken when a save request is sent and copied into lastSaveTime only on a SAVED broadcast for
     * that file.
     */
    private long saveStartTime;
    /**
     * Moved forward by every item status change and by each completed load or merge.
     */
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * May be the same object as an entry in the static registry, so changes to it are seen by
     * anything that looks the file up by name.
     */
    private AudioCacheMap currentCache;

	/**
	 * URLs with a download counted in activeDownloads; kept null rather than empty, so every
	 * reader checks for null and each removal resets it to null once the set is empty.
	 */
	private Set<String> pendingUrls;

    /**
     * Shared by all instances in the process and created on first registration; the
     * ConcurrentHashMap refuses null keys and values, which registerCache filters out beforehand.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024; }

    /**
     * Records a "notfound_" flag per file name in the service's private preferences so
     * mergeAndDelete stops asking the loader for that file; null or empty names are ignored, and
     * apply writes the change without waiting for the disk.
     */
    private static void markNotFound(final Context context, String fileName) {
    	if (fileName == null || fileName.length() <= 0)
    		return;
    	SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putBoolean("notfound_".concat(fileName), true);
				editor.apply();
			}
		}
    }

    /**
     * Returns false for a null or empty name and for any name that was never flagged.
     */
    private static boolean isNotFound(final Context context, String fileName) {
    	if (fileName == null || fileName.length() <= 0)
    		return false;
		boolean notfound = false;
		SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sharedPref != null)
			notfound = sharedPref.getBoolean("notfound_".concat(fileName), false);
		return notfound;
    }

	/**
	 * A null cache removes the entry under that name instead of storing it; a null or empty name
	 * leaves the registry untouched.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
    	if (fileName == null || fileName.length() <= 0)
    		return;
    	if (caches == null)
    		caches = new ConcurrentHashMap<>();
    	if (caches != null) {
			if (cache == null)
				caches.remove(fileName);
			else
				caches.put(fileName, cache);
		}
	}

	/**
	 * Returns null before anything has been registered and for names with no entry.
	 */
	public static AudioCacheMap getCache(String fileName) {
    	if (fileName == null || fileName.length() <= 0 || caches == null)
			return null;
    	return caches.get(fileName);
	}

    /**
     * Reports each delete done by the map itself: success becomes a DELETED broadcast with key and
     * path, failure an ERROR broadcast carrying the formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    	@Override
		public final void onDelete(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

    /**
     * The map exists from construction on, so currentCache is not null before onCreate; onCreate
     * replaces it only when it is null or the shared empty map.
     */
    public AudioCacheService() {
		currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
	}

    /**
     * Every receiver registration and outgoing broadcast goes through this LocalBroadcastManager,
     * so the messages stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles the saver's three outcomes, and only for the name in savingFileName, so a late
     * broadcast from an older save is ignored; each outcome clears savingFileName so a new save of
     * that file can start, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalsanix.dj.remix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Using the start time keeps changes made during the save counted: a save sent
                    // at 1000 with a change at 1500 confirmed at 2000 leaves lastSaveTime 1000
                    // below lastChangeTime 1500.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
					// A queued load waits until here so it never starts while its save is still
					// writing.
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
                }
            } else if ("com.dalsanix.dj.remix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
                }
            } else if ("com.dalsanix.dj.remix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
                }
            }
        }
    }

    /**
     * Makes file the active cache. If nothing is registered under that name, a new cache (holding
     * the outgoing items when saveFirst) is registered at once and a load is started; otherwise the
     * registered map is reused and rebound to this service's callbacks.
     */
    private void switchToFile(String file, boolean saveFirst) {
    	// A registered map is reused as is, so a file already known in this process is not read
    	// again.
    	AudioCacheMap newCache = getCache(file);
		if (newCache == null) {
			AudioCacheMap oldCache = currentCache;
			// The old map object stays untouched; only its items are copied when saveFirst is set.
			currentCache = new AudioCacheMap(AudioCacheService.this.getDefaultCapacity(), deleteCallback);
			if (saveFirst && oldCache != null)
				currentCache.mergeFrom(oldCache);
			// Without this listener, status changes on the new map would not reach lastChangeTime
			// or the STATUS_CHANGE broadcast.
			currentCache.statusListener = statusListener;
			// Registering before the load starts lets the LOADED handler's own call to
			// switchToFile find this same map by name and take the reuse branch.
			registerCache(file, currentCache);

            loadFile(file);
        }
        else
        {
            // A map taken from the registry gets this service's callbacks so its deletes and
            // status changes are reported here.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
			// The identity check keeps a map from merging into itself when the requested file is
			// already the active one.
			if (saveFirst)
				if (currentCache != null && newCache != currentCache)
					newCache.mergeFrom(currentCache);		// copy all items over into the new cache
            currentCache = newCache;
		}

        // Set after both branches, so a later LOADED broadcast for this name passes the
        // current-file check in the loader receiver.
        currentFileName = file;
    }

    /**
     * LOADED broadcasts take one of two paths: with MERGE_AND_DELETE the loaded file is folded
     * into the active cache and then removed; otherwise the load is accepted only for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
            	if (fileName != null && fileName.length() > 0) {
            		// Set on requests started by mergeAndDelete; such loads never touch
            		// loadingFileName.
            		final boolean isMergeAndDelete = intent.getBooleanExtra("com.dalsanix.dj.remix.extra.MERGE_AND_DELETE", false);
					if (isMergeAndDelete) {
						// Merging the current file into itself is skipped, and the method still
						// returns below.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap mapToMerge = getCache(fileName);
							if (mapToMerge != null) {
								if (mapToMerge != null) {
									mapToMerge.deleteCallback = deleteCallback;
									mapToMerge.statusListener = statusListener;
									// The loaded map receives the active items, so entries from
									// both sources end up in one map.
									if (mapToMerge != currentCache && currentCache != null) {
										mapToMerge.mergeFrom(currentCache);		// copy all items over into the new cache
									}
									currentCache = mapToMerge;
									// The merged map now stands under the current file name, so
									// later saves write it there.
									registerCache(currentFileName, currentCache);
								}
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs through FileDeleteTask, whose
                                // result is not acted on.
                                File f = getFileStreamPath(fileName);
								String fileToDelete = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onDeleteResult(boolean result) {
										}
									});
									task.execute(fileToDelete);
                                }
								// Flagging the name makes later mergeAndDelete calls for it return
								// at once instead of reloading a deleted file.
								markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
									// Dropping the source name leaves the merged map reachable
									// only under currentFileName.
									if (caches != null)
										caches.remove(fileName);
								}
								// Counting the merge as a change makes needsSave true, so the
								// merged contents reach disk on the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
						// Merge requests end here whether or not a merge took place, so they never
						// reach the current-file handling.
						return;
					}

                	// A load that finishes after the user moved to another file is dropped, and
                	// loadingFileName stays set in that case.
                	if (fileName.equals(currentFileName))
                	{
						// Because the map was registered when the load started, this call normally
						// takes the reuse branch and only rebinds the callbacks.
						switchToFile(fileName, true);

						if (fileName.equals(queuedFileName))
							queuedFileName = "";

						// The freshly loaded contents count as a change relative to the last
						// confirmed save.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);

						loadingFileName = "";
                	}
            	}
            } else if ("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
              		loadingFileName = "";
                }
            } else if ("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
				// A missing source file for a merge is flagged so it is not requested again, and
				// no error is broadcast.
				if (intent.getBooleanExtra("com.dalsanix.dj.remix.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				// A missing file for an ordinary load is reported as a generic error.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
            } else if ("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
				// Merge failures are dropped without flagging the file, so a later mergeAndDelete
				// may try it again.
				if (intent.getBooleanExtra("com.dalsanix.dj.remix.extra.MERGE_AND_DELETE", false)) {
					return;
				}
                if (fileName != null && fileName.equals(loadingFileName))
                {
					broadcastError();
					loadingFileName = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into cache state and counter changes; the state handling applies
     * when the broadcast names the current cache file or the URL is already tracked in the current
     * map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The downloader echoes back the cache file name that download() put in the request.
            final String fileForCache = intent.getStringExtra("com.dalsanix.dj.remix.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFileForCache = (fileForCache != null && fileForCache.equals(currentFileName));

            if ("com.dalsanix.dj.remix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI");
                // Downloads started elsewhere are tracked too, so their later outcome counts
                // against activeDownloads through isDownloading.
                if (url != null && url.length() > 0 && (isCurrentFileForCache || currentCache.contains(url))) {
                    final String path = intent.getStringExtra("com.dalsanix.dj.remix.extra.TO_PATH");
                    currentCache.setState(url, CacheItem.ItemState.DOWNLOADING);
					trackPendingUrl(url);
					broadcastDownloading(url, path);
                }
            }
            if ("com.dalsanix.dj.remix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI");
				// An empty URL stops here, before both the state update and the hand-off to the
				// updater below.
				if (url == null || url.length() <= 0)
					return;
                if (isCurrentFileForCache || currentCache.contains(url)) {
                    final String path = intent.getStringExtra("com.dalsanix.dj.remix.extra.TO_PATH");
                    // The downloaded flag is set before the state, so a listener reacting to the
                    // DOWNLOADED state finds the flag already set.
                    currentCache.setDownloaded(url, true);
                    currentCache.setState(url, CacheItem.ItemState.DOWNLOADED);
                    // The PendingIntent carried from download() is fired once the file is in
                    // place; a cancelled one is ignored.
                    if (intent.getBooleanExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
					// Must be computed before the URL is removed from pendingUrls, since
					// isDownloading reads that set and would then always return false.
					boolean decDownloadCount = isCurrentFileForCache || isDownloading(url);
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
					broadcastDownloaded(url, path);
                    if (decDownloadCount)
                    {
                        // Counting stops at zero; the last finished download saves changed state
                        // and removes the notification through stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
				// A download completed for another cache file is passed to AudioCacheUpdater with
				// that file name, key and path; this runs even when the block above also handled
				// the URL through the current map.
				if (!isCurrentFileForCache) {
					final String path = intent.getStringExtra("com.dalsanix.dj.remix.extra.TO_PATH");
					if (fileForCache != null && !fileForCache.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty())
					{
						Intent downloadedIntent = new Intent("com.dalsanix.dj.remix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							downloadedIntent.putExtras(intent.getExtras());
						downloadedIntent.putExtra("com.dalsanix.dj.remix.extra.AUDIO_CACHE_FILENAME", fileForCache);
						downloadedIntent.putExtra("com.dalsanix.dj.remix.extra.KEY", url);
						downloadedIntent.putExtra("com.dalsanix.dj.remix.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
					}
				}
            } else if ("com.dalsanix.dj.remix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFileForCache || currentCache.contains(url))) {
                    final long downloadedBytes = intent.getLongExtra("com.dalsanix.dj.remix.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.dalsanix.dj.remix.extra.TOTAL_BYTES", 0);
					final String path = intent.getStringExtra("com.dalsanix.dj.remix.extra.TO_PATH");
					String fileName = "";
					// Shows the last path segment, for example "/music/cache/track.mp3" becomes
					// "track.mp3"; a path without '/' or '\\' is shown whole.
					if (path != null) {
						fileName = path;
						int lastslash = fileName.lastIndexOf('/');
						if (lastslash < 0)
							lastslash = fileName.lastIndexOf('\\');
						if (lastslash >= 0) {
							lastslash++;
							fileName = fileName.substring(lastslash);
						}
					}

					// The shared builder keeps its title and flags, and setProgress takes the
					// maximum first and the current value second, without an indeterminate bar.
					Notification notification =
							getNotificationBuilder()
									.setContentText(fileName)
									.setProgress((int)totalBytes, (int)downloadedBytes, false)
									.build();
					// Uses the foreground notification's id, so the progress replaces that
					// notification rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dalsanix.dj.remix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFileForCache || currentCache.contains(url))) {
                    // The item records CANCELLED before the counter and pending set are updated,
                    // matching the order used for errors.
                    currentCache.setState(url, CacheItem.ItemState.CANCELLED);
                    boolean decDownloadCount = isCurrentFileForCache || isDownloading(url);
					if (pendingUrls != null)
					{
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					if (decDownloadCount)
					{
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
                }
            } else if ("com.dalsanix.dj.remix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFileForCache || currentCache.contains(url))) {
                    currentCache.setState(url, CacheItem.ItemState.ERROR);
                    final String error = intent.getStringExtra("com.dalsanix.dj.remix.extra.ERROR_MESSAGE");
                    // A downloader message goes out in the FILE extra; without one, a generic
                    // ERROR broadcast is sent.
                    if (error != null && error.length() > 0)
                        broadcastErrorMessage(error);
                    else
                        broadcastError();
					boolean decDownloadCount = isCurrentFileForCache || isDownloading(url);
					if (pendingUrls != null)
					{
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					if (decDownloadCount)
					{
						activeDownloads--;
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
     * Handles results of updates forwarded to AudioCacheUpdater; the counter is lowered only for
     * URLs still in pendingUrls, so an update for a download not counted here leaves it alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.KEY");
                if (url != null && url.length() > 0) {
					final String path = intent.getStringExtra("com.dalsanix.dj.remix.extra.PATH");
					if (intent.getBooleanExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// the autoplay target is gone; nothing to start
							}
						}
					}
					// Only a URL counted as pending here lowers activeDownloads; either way a
					// DOWNLOADED broadcast goes out.
					if (isDownloading(url)) {
						if (pendingUrls != null)
						{
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(url, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else broadcastDownloaded(url, path);
                }
            } else if ("com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.KEY");
                // Cancelled or failed updates send no broadcast of their own; they only release
                // the pending entry and the count.
                if (url != null && url.length() > 0 && isDownloading(url)) {
					if (pendingUrls != null)
					{
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
            } else if ("com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.dalsanix.dj.remix.extra.KEY");
				if (url != null && url.length() > 0 && isDownloading(url)) {
					if (pendingUrls != null)
					{
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
        }
    }

    /**
     * Attached to whichever map is current; each change stamps lastChangeTime, which makes
     * needsSave true, then broadcasts the change and passes it to the optional listener.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.ItemState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);

        	// Read into a local once, so the null check and the call use the same reference.
        	CacheListener.StatusListener listener = AudioCacheService.this.listener;
        	if (listener != null)
        	{
        		listener.onStatusChanged(key, status);
        	}
		}
	};

    /**
     * Optional second receiver of status changes; null means changes are only broadcast.
     */
    private CacheListener.StatusListener listener;

    /**
     * Each bind gets a fresh ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // setup my binder and pass back.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager must exist before any receiver registers, and the notification channel
     * is created before any notification that uses "audio_cache" is built.
     */
    @Override
	public void onCreate() {
		super.onCreate();
		ConnectivityUtils.init(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from API 26 on; this one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
		    mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    mChannel.setShowBadge(false);
		    mChannel.enableLights(false);
		    mChannel.enableVibration(false);
		    notificationManager.createNotificationChannel(mChannel);
        }

		// The map made in the constructor is kept; only a null or shared empty map is replaced.
		if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        currentCache.statusListener = statusListener;

		// Each receiver is registered only if its field is null, so a second onCreate on the same
		// instance does not register it twice.
		if (downloaderReceiver == null) {
	        final IntentFilter intentFilter = new IntentFilter("com.dalsanix.dj.remix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalsanix.dj.remix.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.dalsanix.dj.remix.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.dalsanix.dj.remix.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.dalsanix.dj.remix.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        	}
		}

		if (saverReceiver == null) {
	        final IntentFilter intentFilter = new IntentFilter("com.dalsanix.dj.remix.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	broadcastManager.registerReceiver(saverReceiver, intentFilter);
	        	// Clearing the in-flight name lets the first save after start go through.
	        	savingFileName = "";
        	}
		}

		if (loaderReceiver == null) {
	        final IntentFilter intentFilter = new IntentFilter("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.CANCELLED");
	        intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	broadcastManager.registerReceiver(loaderReceiver, intentFilter);
	        	loadingFileName = "";
        	}
		}

		if (updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalsanix.dj.remix.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
    }

    /**
     * Receivers are removed before the final save, and savingFileName is cleared first so that
     * save is not refused as a duplicate; the map stays in the static registry, so its callbacks
     * are detached to stop it from calling into this destroyed service.
     */
    @Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
           	broadcastManager.unregisterReceiver(downloaderReceiver);
           	downloaderReceiver = null;
       	}
		if (saverReceiver != null) {
           	broadcastManager.unregisterReceiver(saverReceiver);
           	saverReceiver = null;
           	savingFileName = "";
       	}
		if (loaderReceiver != null) {
           	broadcastManager.unregisterReceiver(loaderReceiver);
           	loaderReceiver = null;
           	loadingFileName = "";
       	}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
		currentCache = null;
		super.onDestroy();
	}

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    /**
     * START needs no work beyond starting the service, SET_ITEM is accepted and ignored, and
     * unknown actions fall through; START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.dalsanix.dj.remix.AudioCache.action.START")) {
            if (action.equals("com.dalsanix.dj.remix.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file, and stays empty when
                // there is no current file, in which case saveCache does nothing.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                // Without ONLY_IF_CHANGED the save is unconditional; the active map is written
                // under fileName even when that differs from currentFileName.
                if (!intent.getBooleanExtra("com.dalsanix.dj.remix.extra.ONLY_IF_CHANGED", false) || needsSave())
                    persistCache(fileName);
            } else if (action.equals("com.dalsanix.dj.remix.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.dalsanix.dj.remix.extra.FILENAME");
                loadFile((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0
                        ? currentFileName : fileName);
            } else if (!action.equals("com.dalsanix.dj.remix.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI"),
                            intent.getBooleanExtra("com.dalsanix.dj.remix.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.dalsanix.dj.remix.AudioCache.action.DELETE")) {
                    deleteFromCache(intent.getStringExtra("com.dalsanix.dj.remix.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * lastSaveTime is set only when the saver confirms a save, to the time that save started, so a
     * save that is in flight or failed, or a change made while it ran, still counts as needed.
     */
    private boolean needsSave() {
		return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always targets the current file and map, and does nothing while no change is newer than the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (needsSave())
        {
            saveCache(currentFileName, currentCache);
         }
    }

    /**
     * Registering first makes sure the outgoing map is the one stored under its name before the
     * save request goes out.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, currentCache);
        persistCache(currentFileName);
    }

    private void persistCache(String file) {
        saveCache(file, currentCache);
    }

    /**
     * Only the file name travels in the intent; the map is placed in the static registry under
     * that name just before, and a save already in flight for the same name is refused.
     */
    private void saveCache(String file, AudioCacheMap cache) {
        if (file == null || file.length() <= 0 || cache == null)
            return;
        if (file.equals(savingFileName))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(file, cache);

		saverIntent.putExtra("com.dalsanix.dj.remix.extra.FILENAME", file);
        savingFileName = file;
        saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * A second request for a file already loading is ignored, and a queued request for the same
	 * file is cleared because this load covers it.
	 */
	final void loadFile(String file) {
		if (file == null || file.length() <= 0 || file.equals(loadingFileName))
			return;
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra("com.dalsanix.dj.remix.extra.FILENAME", file);
        loadingFileName = file;
		startService(loaderIntent);

		if (file.equals(queuedFileName))
        	queuedFileName = "";
    }

    /**
     * The state travels as the enum constant name, and the URL goes in the FILE extra rather than
     * FROM_URI.
     */
    private void broadcastStatusChange(String url, CacheItem.ItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.STATUS", status.name());
        intent.putExtra("com.dalsanix.dj.remix.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", url);
        intent.putExtra("com.dalsanix.dj.remix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", url);
        intent.putExtra("com.dalsanix.dj.remix.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", url);
        intent.putExtra("com.dalsanix.dj.remix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
	}

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", url);
        intent.putExtra("com.dalsanix.dj.remix.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Sends an empty FILE extra, which tells receivers no detail is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * This variant puts the message text in FILE, while the two-argument one puts it in
     * ERROR_MESSAGE and puts the key in FILE, so receivers must look at both.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalsanix.dj.remix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalsanix.dj.remix.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

///////// Foreground service //////
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The ArraySet ignores a URL that is already present, so the DOWNLOADING broadcast and
	 * download() may both add it.
	 */
	private void trackPendingUrl(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}

	/**
	 * Built once with the channel id from onCreate; setOnlyAlertOnce keeps each progress update
	 * from alerting again, and setOngoing keeps the user from swiping it away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}
///////// End Foreground service /////

    public final void setCurrentFile(String file) {
    	if (file.length() <= 0)
    		return;
        if (currentCache != null) {
		    if (file.equals(currentFileName))
			    return;
			if (currentFileName == null || currentFileName.length() <= 0) {
				switchToFile(file, true);
				return;
			}
			saveCurrentCache();
		}
		// Also reached when currentCache is null, in which case switchToFile has nothing to merge.
		switchToFile(file, false);
    }

    public final boolean isTracked(String url) {
        return (currentCache == null ? false : currentCache.contains(url));
    }

    public final boolean isDownloaded(String url) {
        return (currentCache == null ? false : currentCache.isDownloaded(url));
    }

    /**
     * False for a null URL and whenever no download is pending.
     */
    final boolean isDownloading(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading, already on disk, or a download has just
     * started; returns false with no map, an empty URL or no connectivity.
     */
    public final boolean download(String url, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {

		if (isDownloading(url))
			return true;

        if (currentCache != null && url != null && url.length() > 0) {
            // A URL flagged as downloaded whose file is gone from disk goes on to a fresh download
            // instead of counting as cached.
            if (!overwriteExisting && currentCache.isDownloaded(url)) {
                final String path = currentCache.getPath(url);
                if (new File(path).exists()) {
                    currentCache.setState(url, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // With no connectivity nothing is queued and the item's state is left as it was.
            if (ConnectivityUtils.isAvailable()) {
                currentCache.setState(url, CacheItem.ItemState.QUEUED);
                File cacheDirectory = new File(currentCache.getDirectory());
                cacheDirectory.mkdirs();
                // The file name is stored on the item before getPath is read below, so TO_PATH
                // points at the name chosen here.
                String urlAsFilename = currentCache.toFileName(url);
                currentCache.setFileName(url, urlAsFilename);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);

                fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", url);
                fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.TO_PATH", currentCache.getPath(url));
                fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", autoplay);
                // Ties every later downloader broadcast back to this cache file, which is how
                // FileDownloaderReceiver tells current downloads from ones started under another
                // file.
                fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT", autoplayIntent);

				fileDownloaderIntent.putExtra("com.dalsanix.dj.remix.extra.OVERWRITE", overwriteExisting);

				// Lists "text/html" as a type the downloader should not accept as audio.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra("com.dalsanix.dj.remix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// The foreground notification goes up and the counter goes up only for a download
				// that starts, so each one is counted down by its downloaded, cancelled or error event.
				Notification notification =
						getNotificationBuilder()
								.setContentText("")
								.build();

				showForegroundNotification(notification);

                startService(fileDownloaderIntent);

				// The URL is tracked only after the request has been sent, and only on this path.
				trackPendingUrl(url);

                return true;
            }
        }
        return false;
    }

    /**
     * Each setter below does nothing while there is no current map.
     */
    public final void setItemProgress(String url, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }

    public final void updateItem(String url, int downloaded, CacheItem.ItemState status) {
        if (currentCache != null) {
            currentCache.update(url, downloaded, status);
        }
    }

    public final void setItemState(String url, CacheItem.ItemState status) {
        if (currentCache != null) {
            currentCache.setState(url, status);
        }
    }

    public final void setItemFlag(String url, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(url, flag);
        }
    }

    /**
     * With no current map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String url) {
    	return (currentCache != null ? currentCache.getItem(url) : CacheItem.empty());
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the state changes later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.ItemState itemStatus = currentCache.getState(url);
            if (itemStatus == CacheItem.ItemState.QUEUED || itemStatus == CacheItem.ItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dalsanix.dj.remix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", url);
                cancelIntent.putExtra("com.dalsanix.dj.remix.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dalsanix.dj.remix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the guards pass, before the asynchronous delete has finished and even
     * when the stored path is empty.
     */
    public final boolean deleteFromCache(final String url) {
        if (currentCache != null && url != null && url.length() > 0 && ConnectivityUtils.isAvailable() && currentCache.isDownloaded(url)) {
			final String fileToDelete = currentCache.getPath(url);
			if (fileToDelete != null && fileToDelete.length() > 0) {
				if (new File(fileToDelete).exists()) {
					// The map is captured so the callback updates the map that held the item even
					// if the active cache changes before the delete completes.
					final AudioCacheMap cache = currentCache;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public final void onDeleteResult(boolean result) {
							if (result) {
								cache.setDownloaded(url, false);
								cache.setState(url, CacheItem.ItemState.READY);
								broadcastDeleted(url, fileToDelete);
							} else
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileToDelete));
						}
					});
					task.execute(fileToDelete);
				} else {
					currentCache.setDownloaded(url, false);
					currentCache.setState(url, CacheItem.ItemState.READY);
				}
			}
			return true;
        }
        return false;
    }

	/**
	 * Returns an empty string with no current map; otherwise the map's key for that path.
	 */
	public final String getFileKey(String filePath) {
		return (currentCache == null ? "" : currentCache.getKey(filePath));
	}

    public final String getFilePath(String key) {
        return (currentCache == null ? "" : currentCache.getPath(key));
    }

    /**
     * Names flagged as not found and the current file are skipped; the loader's reply is handled
     * by the merge branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String file) {
    	if (file.length() > 0) {
    		if (isNotFound(this, file))
    			return;
			if (file.equals(currentFileName))
				return;

			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra("com.dalsanix.dj.remix.extra.FILENAME", file);
			loaderIntent.putExtra("com.dalsanix.dj.remix.extra.MERGE_AND_DELETE", true);
			// loadingFileName is not set here, so merge loads neither block nor get blocked by an
			// ordinary load.
			startService(loaderIntent);
		}
    }

    public final String getCacheDirectory() {
        return (currentCache == null ? "" : currentCache.getDirectory());
    }
}
