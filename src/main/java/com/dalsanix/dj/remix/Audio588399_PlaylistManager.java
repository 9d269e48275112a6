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

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * step's status is persisted in shared preferences and results go out as local broadcasts. CANCEL
 * is acted on in onStartCommand, because onHandleIntent would only reach it after the work it is
 * meant to stop.
 */
public class Audio588399_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance; EXPAND and SAVE work on it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.Builder expander;
    private volatile Playlist.FileStore loader;
    private volatile PlaylistStatus status;

    public Audio588399_PlaylistManager() {
        super("Audio588399_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started from this intent never ends
     * STALE.
     */
    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.LOAD", null, context, Audio588399_PlaylistManager.class);
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path, which also notifies AudioService, and null
     * otherwise. A cancelled read returns before any status is set, so LOADING stays in place; a
     * failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist;
        loader = new Playlist.FileStore();
        playlist = null;
        if (loader == null) {
            playlist = null;
        } else {
            PlaylistStatus playliststatus;
            try {
                long l1 = System.currentTimeMillis();
                loader.read(this, s);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: now 10000, lastModified 4000 and max age 5000 give an age of 6000, so
                // STALE. A negative age, from a file dated in the future, is also stale.
                long age = l1 - loader.timestamp;
                // A maximum age of zero or less disables the staleness check
                if (l > 0L && (age < 0L || age > l)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                playliststatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN if none was stored. valueOf throws if
     * the stored name is no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextwrapper.getSharedPreferences("com.dalsanix.dj.remix.Audio588399.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    public static String getActionPrefix() {
        return "com.dalsanix.dj.remix.Audio588399.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(s);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * The field feeds the broadcasts. commit writes the preference synchronously, so getStatus
     * sees the new value at once.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String s) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String s, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.dalsanix.dj.remix.Audio588399.PlaylistManager", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the last status set, so callers set the error status before broadcasting.
        intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS", status.name());
        if (s != null) {
            intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null) {
            intent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * EXPANDING counts here as it does in isLoading, so both can be true at once.
     */
    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load or expand is
        // cancelled.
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
            String s = intent.getAction();
            if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.LOAD".equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                long l = intent.getLongExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s1 == null || "".equals(s1)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                } else {
                    Playlist playlist = loadPlaylist(s1, l);
                    // Cancellation is checked before the null result, so a cancelled load sends
                    // ERROR with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent1.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", s1);
                            intent1.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", s1);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.EXPAND".equals(s)) {
                // Rebuilds the current playlist from four string-array resources named by extras.
                // With no current playlist it fails with ERROR_EXPANDING and no ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if (playlist1 != null) {
                    String s2 = playlist1.id;
                    // A missing extra leaves 0. getStringArray throws Resources.NotFoundException
                    // for an unknown ID, and nothing here catches it.
                    int i = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l2 = intent.getIntExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s4 = intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME");
                    boolean flag2 = false;
                    // A null filename passes this test as well; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(s4)
                            && intent.getBooleanExtra("com.dalsanix.dj.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        flag2 = true;
                    }
                    Playlist playlist2 = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else if (playlist1 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(playlist1.id, playlist1.name);
                            if (expander != null) {
                                String[] as = resources.getStringArray(i);
                                String[] as1 = resources.getStringArray(j);
                                String[] as2 = resources.getStringArray(k);
                                String[] as3 = resources.getStringArray(l2);
                                Playlist.Builder playlistexpander = expander;
                                playlistexpander.description = playlist1.description;
                                playlistexpander.link = playlist1.link;
                                playlistexpander.artist = playlist1.artist;
                                playlistexpander.genre = playlist1.genre;
                                playlistexpander.folder = playlist1.folder;
                                playlistexpander.expandMode = playlist1.expandMode;
                                playlist2 = playlistexpander.addTracks(as, as1, as2, as3).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancelled expand is neither
                    // published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist1);
                        if (playlist2 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist2;
                            intent3.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            broadcastManager.sendBroadcast(intent3);
                        }
                        // Runs after the EXPANDED broadcast, so status then moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (flag2) {
                            savePlaylist(playlist2, s4);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist is null, the save ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.CANCEL".equals(s)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Runs on the main thread, so it reaches a load or expand already running on the worker.
        // stopSelf leads to onDestroy, which repeats these cancels.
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
        int k = super.onStartCommand(intent, i, j);
        return k;
    }
}
