/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each step as a PlaylistStatus. The status is kept in a field and also persisted under "STATUS"
 * in private SharedPreferences, so other components can poll it through getStatus, isLoading,
 * isSaving and isExpanding. onHandleIntent dispatches on the action: LOAD reads and age-checks a
 * file through a FileStore, EXPAND builds a new playlist from the static current playlist plus
 * four string-array resources, and SAVE writes the current playlist. Results go out as local
 * broadcasts. A CANCEL intent is acted on in onStartCommand on the main thread, which reaches the
 * volatile loader, expander and flag that the worker thread is using.
 */
package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588399_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service; it is replaced only by a
     * successful LOAD or EXPAND or by setCurrentPlaylist, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand and not cleared anywhere in this class, so later LOAD and
     * EXPAND intents on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.Builder expander;
    private volatile Playlist.FileStore loader;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio588399_PlaylistManager() {
        super("Audio588399_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the persisted value from an earlier run
        // stays until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.LOAD", null, context, Audio588399_PlaylistManager.class);
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent would apply its one-day default.
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path, which also notifies AudioService, and null
     * otherwise. A cancelled read returns before any status is set, so LOADING stays in place; a
     * failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        loader = new Playlist.FileStore();
        playlist = null;
        if (loader == null) {
            playlist = null;
        } else {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: a file stamped one hour before now under the one-day default gives age
                // 3,600,000, which is within 86,400,000, so it loads; a timestamp later than now
                // gives a negative age and counts as stale whenever the check is on.
                long age = now - loader.timestamp;
                // A maximum age of zero or less disables the staleness check
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    // FRESH is stored before AudioService is told, so a status poll made during
                    // that call already reports success.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.dalsanix.dj.remix.Audio588399.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text always comes from name() in putStatus, so valueOf maps it back to
            // the same constant.
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys use a different one that
     * lacks the Audio588399 part.
     */
    public static String getActionPrefix() {
        return "com.dalsanix.dj.remix.Audio588399.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING; an IOException from the write ends up in the same place.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Field first, then preferences; commit writes synchronously, so getStatus sees the new
        // value once this returns.
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app's
        // process.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.dalsanix.dj.remix.Audio588399.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra is whatever status holds now, so each caller sets the status before
        // broadcasting.
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so either check reports a
        // running expansion as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and it is created here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file store is left running; otherwise an active read or
        // write is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty name moves it
                // straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a CANCEL that lands during the read,
                    // or any earlier CANCEL on this instance, is reported as CANCELLED_LOADING and
                    // currentPlaylist is left unchanged.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on this success path, before
                            // listeners receive its id.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // All four ids have to be supplied by the caller, since getStringArray throws
                    // Resources.NotFoundException for an id such as the 0 default.
                    int filesResId = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this check; savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expansion has succeeded.
                    if (!"".equals(saveFilename)
                            && intent.getBooleanExtra("com.dalsanix.dj.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL received earlier stops here, before any resources are read or a
                    // builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and name and copies the remaining
                            // metadata, so the expanded playlist carries the same identity as the
                            // old one.
                            expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                expander.artist = oldPlaylist.artist;
                                expander.genre = oldPlaylist.genre;
                                expander.folder = oldPlaylist.folder;
                                expander.expandMode = oldPlaylist.expandMode;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build takes priority over any playlist it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced and the expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set again inside savePlaylist when its arguments are valid; with no
                // prior LOAD, EXPAND or setCurrentPlaylist the playlist is null and the save
                // fails.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the worker even while it is busy with an earlier intent.
        if (intent != null && "com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
