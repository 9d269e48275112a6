/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. The static currentPlaylist carries state between requests: a successful load or
 * expand replaces it, and EXPAND and SAVE read it. A CANCEL intent is handled first in
 * onStartCommand on the main thread, where it flags the running loader or expander before the
 * worker sees it.
 */
package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605071_PlaylistManager extends IntentService {

	/**
	 * Prefix for every extra key, shared by request intents and outgoing broadcasts, e.g.
	 * EXTRA_PREFIX + "FILENAME".
	 */
	private static final String EXTRA_PREFIX = "com.dalsanix.dj.remix.PlaylistManager.extra.";
	/**
	 * Preferences file that holds the last status as an enum name under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.dalsanix.dj.remix.Audio605071.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance; it is the only way an expanded or saved
	 * playlist reaches a later request.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Sets MAX_AGE_MILLISECS to 0, and loadPlaylist only checks age when it is above 0, so loads
	 * started this way never come back STALE.
	 */
	static Intent createLoadIntent(Context context, String strFileName) {

		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
									   null, context,
									   Audio605071_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", strFileName);
		loadIntent.putExtra(EXTRA_PREFIX +
							"MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.FileStore loader;
	private volatile Playlist.Builder expander;
	// Assume that this will be set from another thread and that we've
	// made it volatile appropriately
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * broadcastError copies this field into its STATUS extra, so setStatus has to run before any
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the loaded playlist, or null when the file is stale, the read failed or was
	 * cancelled, or an exception occurred; each of those outcomes leaves its own status, except a
	 * cancel, which keeps LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String strFileName, long lMaxAgeMilliSecs) {

		Playlist result = null;
		loader = new Playlist.FileStore();

		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before the read, so the read's own duration does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.read(this, strFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds the limit and the result is STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					long age = now - loader.timestamp;

					if (lMaxAgeMilliSecs > 0 &&
						(age < 0 || age > lMaxAgeMilliSecs)) {

						setStatus(PlaylistStatus.STALE);
						return result;
					}

					result = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through one of the two catch blocks, since the try block always
			// returns.
			setStatus(errorStatus);
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.
			getSharedPreferences(PREFS_NAME,
								 Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.
				valueOf(prefs.getString("STATUS",
										PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public Audio605071_PlaylistManager() {
		super("Audio605071_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.dalsanix.dj.remix.Audio605071.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the write and ends in ERROR_SAVING with an
	 * ERROR broadcast; an IOException from write ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String strFileName) {

		if (playlist != null &&
			strFileName != null && !"".equals(strFileName)) {

			String fileName = strFileName;

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.FileStore(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);

				// Finally, reset the status to SAVED
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(fileName);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we reach here, then set the status to ERROR_SAVING and send a
		// broadcast indicating that the save requested has failed
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(strFileName, null);
	}

	/**
	 * Keeps the in-memory and persisted copies of the status in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String strFileName) {

		Intent toBroadcast = new Intent();
		toBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		toBroadcast.putExtra(EXTRA_PREFIX +
                             "FILENAME", strFileName);

		broadcaster.sendBroadcast(toBroadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = this.
			getSharedPreferences(PREFS_NAME,
								 Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}

		}
	}

	private void broadcastError(String strFileName, String strPlaylistId) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		toBroadcast.putExtra(EXTRA_PREFIX +
							 "STATUS", status.name());

		if (strFileName != null) {
			toBroadcast.putExtra(EXTRA_PREFIX +
								 "FILENAME", strFileName);
		}

		if (strPlaylistId != null) {
			toBroadcast.putExtra(EXTRA_PREFIX +
								 "PLAYLIST_ID", strPlaylistId);
		}

		broadcaster.sendBroadcast(toBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Reports whether the persisted status says a playlist is expanding
	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Reports whether the persisted status says a playlist is loading
	// or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	// Reports whether the persisted status says a playlist is saving
	// or expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * broadcaster is set here, before any intent reaches onHandleIntent, which sends through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are currently saving a playlist, then let it be
		// saved in its entirety before allowing the task to end
		if (status != PlaylistStatus.SAVING &&
			loader != null) {
			// Only a load that is still reading or writing is marked cancelled; a save in progress
			// is left alone, per the condition above.
			if (loader.isReading() || loader.isWriting()) {
				loader.state = Playlist.FileStore.State.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each action branch sets its starting status first and then returns, so exactly one branch
	 * runs per intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before the filename is checked, so a missing name shows LOADING briefly and
				// then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String strFileName =
					intent.getStringExtra(EXTRA_PREFIX +
                                          "FILENAME");

				// Without the extra the limit is 86,400,000 ms, which is 24 hours.
				long lMaxAgeMilliSecs = intent.
					getLongExtra(EXTRA_PREFIX +
                                 "MAX_AGE_MILLISECS", 86400000L);

				if (strFileName != null && !"".equals(strFileName)) {

					Playlist newPlaylist = loadPlaylist(strFileName,
														lMaxAgeMilliSecs);

					// If the task has been cancelled, or the loader or the
					// expander reports a cancellation, then the load is
					// treated as cancelled.
					if (cancelled ||
						((loader != null && loader.isCancelled()) ||
						 (expander != null && expander.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFileName, null);
						return;
					}

					// currentPlaylist is replaced before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist gets the new playlist.
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent toBroadcast = new Intent();
							toBroadcast.
								setAction(getActionPrefix() +
                                          "broadcast.PLAYLIST_LOADED");
							toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							toBroadcast.putExtra(EXTRA_PREFIX +
                                                 "FILENAME", strFileName);

							toBroadcast.putExtra(EXTRA_PREFIX +
                                                 "PLAYLIST_ID",
                                                 newPlaylist.id);

							broadcaster.sendBroadcast(toBroadcast);
						}
					} else {
						// The STATUS extra gives the reason for the failure, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent toBroadcast = new Intent();
						toBroadcast.setAction(getActionPrefix() +
                                              "broadcast.PLAYLIST_NOT_LOADED");
						toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						toBroadcast.putExtra(EXTRA_PREFIX +
											 "STATUS", status.name());

						toBroadcast.putExtra(EXTRA_PREFIX +
                                             "FILENAME", strFileName);

						broadcaster.sendBroadcast(toBroadcast);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(strFileName, null);
				return;
			}

			// Expansion starts from currentPlaylist; with none loaded, it falls through to
			// ERROR_EXPANDING with no filename or id.
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;

				Playlist playlist = currentPlaylist;
				String strPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String strFileName = null;
				boolean blnSaveAfterExpanding = false;

				if (playlist != null) {

					strPlaylistId = playlist.id;

					// All four ids must name string-array resources, since getStringArray throws
					// Resources.NotFoundException for an unknown id such as the default 0.
					filesResId = intent.
						getIntExtra(EXTRA_PREFIX +
                                    "FILES_RES_ID", 0);

					titlesResId = intent.
						getIntExtra(EXTRA_PREFIX +
                                    "TITLES_RES_ID", 0);

					descriptionsResId = intent.
						getIntExtra(EXTRA_PREFIX +
                                    "DESCRIPTIONS_RES_ID", 0);

					trackTypesResId = intent.
						getIntExtra(EXTRA_PREFIX +
                                    "TRACK_TYPES_RES_ID", 0);

					strFileName =
						intent.getStringExtra(EXTRA_PREFIX +
                                              "FILENAME");

					// A missing FILENAME is null, which is not equal to "", so a save can still be
					// requested; savePlaylist then rejects the null name with ERROR_SAVING.
					blnSaveAfterExpanding =
						(!"".equals(strFileName) &&
						 intent.
						 getBooleanExtra(EXTRA_PREFIX +
                                         "SAVE_AFTER_EXPANDING", false));

					// If the task has been cancelled prior to configuring
					// the expander, then set the state to cancelled expanding
					// and send an error broadcast
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Everything looks ok at this point, so create an
						// expander and call it to do its thing

						Resources res = getResources();

						if (res != null) {

							// The builder copies the source playlist's metadata and receives the
							// resource track lists; the playlist it builds keeps the same id and
							// name.
							expander = new Playlist.Builder(playlist.id,
															playlist.name);

							if (expander != null) {

								String[] files = res.
									getStringArray(filesResId),
									titles = res.
									getStringArray(titlesResId),
									descriptions = res.
									getStringArray(descriptionsResId),
									trackTypes = res.
									getStringArray(trackTypesResId);

								expander.artist =
									playlist.artist;
								expander.version =
									playlist.version;
								expander.description =
									playlist.description;
								expander.coverArt =
									playlist.coverArt;
								expander.folder = playlist.folder;
								expander.expandMode = playlist.expandMode;
								expander.playbackMode = playlist.playbackMode;

								newPlaylist = expander.addTracks(files, titles,
										   descriptions, trackTypes).build();
							}
						}
					}
					// If the expander reports a cancellation, then the
					// expansion is treated as cancelled.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, strPlaylistId);
						return;
					}

					// Now, we can check to see if we got a new playlist
					if (newPlaylist != null) {
						// When a save follows, savePlaylist overwrites this status with SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							Intent toBroadcast = new Intent();
							toBroadcast.
								setAction(getActionPrefix() +
                                          "broadcast.PLAYLIST_EXPANDED");
							toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							toBroadcast.putExtra(EXTRA_PREFIX +
                                                 "PLAYLIST_ID",
                                                 newPlaylist.id);

							broadcaster.sendBroadcast(toBroadcast);
						}

						// So, if everything looks good so far, then let's
						// attempt to save this expanded playlist
						// if the parameters requested it
						if (blnSaveAfterExpanding) {
							// Saves the new playlist, which by now is also currentPlaylist.
							savePlaylist(newPlaylist, strFileName);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strPlaylistId);
					}

					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}

			// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded, this
			// ends in ERROR_SAVING.
			if ((getActionPrefix() + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String strFileName =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

				savePlaylist(currentPlaylist, strFileName);
				return;
			}

			// The real cancellation happened in onStartCommand before this intent was queued.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a cancel reaches the running task
	 * at once instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// If we are cancelling a playlist expansion or a playlist
			// save operation,  or a playlist load operation,
			// we want to make sure that we shut down the executing
			// task promptly
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.FileStore.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels any loader or expander that is
				// still active.
				stopSelf();
			}
		}

		// The super call still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
