package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into an AudioCacheMap on a worker thread and registers it. Every reply copies
 * the request's extras so receivers can match it to their request.
 */
public class AudioCacheLoader extends IntentService {

	private static final String ACTION_PREFIX = "com.dalsanix.dj.remix.AudioCacheLoader.";
	private static final String EXTRA_FILENAME = "com.dalsanix.dj.remix.extra.FILENAME";

	private Cancelable cacheTask;
	private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
		super("AudioCacheLoader");
    }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}


    @Override
    public void onDestroy() {
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

		String strFileName = intent.getStringExtra(EXTRA_FILENAME);

		// The task is kept in a field so that a cancel request
		// arriving in onStartCommand can reach it
		if (strFileName != null && strFileName.length() > 0) {
			// The task is created fresh for each request, so a cancel only affects the one
			// running.
			Cancelable task = cacheTask = new CancelFlag();

			try {
				AudioCacheMap cache =
					new AudioCacheMap(AudioCacheService.getDefaultCapacity(),
									  null);
				cache.load(this, strFileName, task);

				// This is checked before registering, so a cancelled load is never registered. The
				// local is read, since onDestroy may clear the field meanwhile.
				if (task.isCancelled()) {
					Intent toBroadcast = new Intent();

					toBroadcast.
						setAction(ACTION_PREFIX
								  + "broadcast.CANCELLED");

					toBroadcast.
						addCategory(Intent.CATEGORY_DEFAULT);

					if (intent != null) {
						// Forward any extras that came in
						toBroadcast.putExtras(intent.getExtras());
					}

					// This is added after the forwarded extras, so it overrides any FILENAME
					// already among them.
					toBroadcast.putExtra(EXTRA_FILENAME, strFileName);

					broadcaster.sendBroadcast(toBroadcast);
					return;
				}

				// At this point, we know that the task has not been
				// canceled and will be fully captured
				AudioCacheService.registerCache(strFileName, cache);

				Intent toBroadcast = new Intent();
				toBroadcast.setAction(ACTION_PREFIX
									  + "broadcast.LOADED");

				toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null) {
					toBroadcast.putExtras(intent.getExtras());
				}


				broadcaster.sendBroadcast(toBroadcast);
				return;


			} catch (FileNotFoundException e) {
				Intent toBroadcast = new Intent();
				toBroadcast.setAction(ACTION_PREFIX
									  + "broadcast.FILE_NOT_FOUND");

				toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null) {
					toBroadcast.putExtras(intent.getExtras());
				}

				broadcaster.sendBroadcast(toBroadcast);
				return;
			} catch (IOException e) {
				// An IOException falls through to the general ERROR broadcast, as does a missing
				// or empty name.
				e.printStackTrace();
			}
		}

		// If we reached here for any reason, then broadcast a general error
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(ACTION_PREFIX +
							  "broadcast.ERROR");
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent == null) {
			broadcaster.sendBroadcast(toBroadcast);
			return;
		}

		toBroadcast.putExtras(intent);
		broadcaster.sendBroadcast(toBroadcast);
    }

	/**
	 * CANCEL is handled here on the main thread so it reaches a load already running. super still
	 * queues it, and a queued CANCEL without a filename ends in the ERROR broadcast.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final String action = intent.getAction();

		if (action != null &&
			action.
			equals(ACTION_PREFIX + "action.CANCEL")) {

			// Try to cancel the task, if it exists
			if (cacheTask != null) {
				cacheTask.cancel();
			}

			// onDestroy then cancels the task again and clears the field.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}



}
