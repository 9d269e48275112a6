/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * keeps the current playlist in a static field shared with callers. Each job records its progress
 * through setStatus. That call updates the volatile field and also persists the value in private
 * shared preferences, so getStatus and the static checks can read it from any context. Results go
 * out as local broadcasts carrying the status name, filename or playlist id. A cancel intent is
 * caught in onStartCommand on the main thread and flags the loader and expander that the worker is
 * using.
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

public class Audio566632_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.action.SAVE";
	/**
	 * This is the only action checked in onStartCommand as well as in onHandleIntent.
	 */
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalsanix.dj.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.dalsanix.dj.remix.PlaylistManager.extra.STATUS";
	// key of the status entry in the shared preferences
	private static final String STATUS_KEY = "STATUS";
	/**
	 * One day in milliseconds, used when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Static, so the playlist outlives this service instance; it is set after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist playlist = null;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy, and read
	 * on the worker thread by onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.FileStore playlistLoader;
	private volatile Playlist.Builder playlistExpander;

	public Audio566632_PlaylistManager()
	{
		super("Audio566632_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Every branch calls setStatus before broadcasting, because broadcastError and
			// broadcastPlaylistNotLoaded copy the current status into the intent.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || filename.equals(""))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result can mean stale, missing, failed or cancelled; the status set inside
			// loadPlaylist tells receivers which, and the cancel check below overrides it with
			// CANCELLED_LOADING.
			final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			if (cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				broadcastPlaylistLoaded(playlist, filename);
			}
			else
			{
				broadcastPlaylistNotLoaded(filename);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already loaded or set; the new one is built from its
			// metadata plus four string arrays whose resource ids come from extras.
			final Playlist oldPlaylist = Audio566632_PlaylistManager.playlist;
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String oldPlaylistId = oldPlaylist.id;
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final Resources res;
			String[] filenames, titles, descriptions, track_types;
			Playlist expandedPlaylist;

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off even when the extra asks for it; a null filename
			// still passes, and savePlaylist then reports ERROR_SAVING.
			final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived before building started aborts at once, reporting the old
			// playlist id.
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				expandedPlaylist = null;
				return;
			}
			else if (oldPlaylist == null ||
			  (res = getResources()) == null)
			{
				expandedPlaylist = null;
			}
			else
			{
				this.playlistExpander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
				if (this.playlistExpander == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					filenames = res.getStringArray(files_res_id);
					titles = res.getStringArray(titles_res_id);
					descriptions = res.getStringArray(descriptions_res_id);
					track_types = res.getStringArray(track_types_res_id);
					this.playlistExpander.title = oldPlaylist.title;
					this.playlistExpander.artist = oldPlaylist.artist;
					this.playlistExpander.description = oldPlaylist.description;
					this.playlistExpander.genre = oldPlaylist.genre;
					this.playlistExpander.folder = oldPlaylist.folder;
					this.playlistExpander.expandMode = oldPlaylist.expandMode;
					expandedPlaylist = this.playlistExpander.addTracks(filenames, titles, descriptions, track_types).build();
				}
			}

			// Cancellation during addTracks or build is checked before the null result, so it is
			// reported as cancelled rather than as an error.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			else if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the old playlist before broadcastPlaylistExpanded replaces the
			// static field with the expanded one.
			AudioService.onPlaylistExpanded(oldPlaylist);
			broadcastPlaylistExpanded(expandedPlaylist);

			if (!save_after_expanding)
			{
				return;
			}

			// Saves the expanded playlist directly, which the static field now also holds.
			savePlaylist(expandedPlaylist, filename);
			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = Audio566632_PlaylistManager.playlist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			return;
		}

		// The cancel work is done in onStartCommand, so by the time the queued intent reaches this
		// point there is nothing left to do.
		if (CANCEL_ACTION.equals(action))
		{
			return;
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so a job still running on the
			// worker sees the flags; the intent is still passed to super and queued.
			if (CANCEL_ACTION.equals(action))
			{
				cancelRequested = true;
				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.FileStore.State.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix()
	{
		return "com.dalsanix.dj.remix.Audio566632.PlaylistManager.";
	}

	@Override public void onDestroy()
	{
		// A write in progress during SAVING is left to finish; other reads and writes are
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
		  (this.playlistLoader.isReading() || this.playlistLoader.isWriting()))
		{
			this.playlistLoader.state = Playlist.FileStore.State.CANCELLED;
		}

		if (this.playlistExpander != null &&
		  (this.playlistExpander.isAdding() || this.playlistExpander.isBuilding()))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	static void setPlaylist(Playlist playlist)
	{
		Audio566632_PlaylistManager.playlist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio566632_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the causes apart by this status name; the filename and playlist id are
		// added only when not null.
		i.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, this.status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
			i.setAction(PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast goes out, so a receiver that
			// calls getPlaylist sees the new one.
			Audio566632_PlaylistManager.playlist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
			i.setAction(PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Audio566632_PlaylistManager.playlist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.localBroadcastManager.sendBroadcast(i);
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the action prefix minus its final character, the same
		// name that putStatus writes to.
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				final PlaylistStatus status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
				return status;
			}
		}

		return defaultStatus;
	}

	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts for both isLoading and isSaving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.FileStore();
		if (this.playlistLoader != null)
		{
			try
			{
				// The time is taken before reading. Example: with maxAge 86400000, a file stamped
				// 90000000 ms earlier exceeds it, so the status becomes STALE and null is
				// returned; a timestamp later than now also counts as stale.
				long millis = System.currentTimeMillis();
				this.playlistLoader.read(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
				{
					long fileAge = millis - this.playlistLoader.timestamp;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told of the new playlist before onHandleIntent broadcasts
					// the result.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

				// A cancelled read returns null without changing the status; a failed one is an error.
				if (this.playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// NOT_FOUND and ERROR_LOADING both leave the result null, so onHandleIntent
				// broadcasts PLAYLIST_NOT_LOADED with that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips writing and goes straight to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistLoader where onDestroy can see it; because the status is SAVING,
			// onDestroy leaves this write running.
			this.playlistLoader = new Playlist.FileStore(playlist);
			if (this.playlistLoader == null)
			{
				return;
			}
			try
			{
				this.playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
