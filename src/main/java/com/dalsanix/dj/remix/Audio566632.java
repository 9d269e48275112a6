/*
 * Runs an audio player screen: a RecyclerView lists the playlist, a bound AudioService plays it,
 * and the play, pause, seek and time widgets mirror the service while it plays this same playlist.
 * The playlist is built straight from string-array resources, or, when those resources are
 * expandable, it is loaded, expanded and saved by a playlist manager service that answers through
 * local broadcasts. onStart binds the audio service and registers three local receivers, and
 * onStop saves, cancels the cache pass, unbinds and unregisters them, so the two must stay paired.
 * Shuffle and repeat modes live in one preferences file and are copied into both the local and the
 * service playlist.
 */
package com.dalsanix.dj.remix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and serves as the PlaylistAdapter's row-click and
 * context-menu callback, so row taps reach onItemClicked and long presses reach buildContextMenu.
 * Most state (the current playlist, the bound services, the pending ringtone request, the dialog
 * contents) sits in fields shared by the lifecycle methods, the two service connections and the
 * broadcast receivers. Service connection callbacks and LocalBroadcastManager receivers are called
 * on the main thread, so these fields are touched from it except inside
 * CacheUpdateTask.doInBackground.
 */
public class Audio566632 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreator {
    /**
     * Static, so one helper is shared by every instance of this screen; in this class it is read
     * only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean defaultEnabled = true;

    // Variables to hold configuration options
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled above, each of the three sound flags decides both whether
     * buildContextMenu adds its entry and whether onContextItemSelected acts on that group, so a
     * false flag hides the entry and also turns a selection of that group into a no-op.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Gates the per-row share entry, group 4, in buildContextMenu and in onContextItemSelected
     * alike.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the toolbar share action and gives it its icon; when
     * false it removes that action from the menu entirely.
     */
    private boolean shareInOptions = true;

    /**
     * Built in the constructor; the connection callback, PlaylistManagerReceiver and
     * AudioServiceReceiver start it when the service is paused on this playlist, and stopTextBlink
     * stops it, so the current-time label flashes only during a pause.
     */
    private TitleBlinker textBlinker;
    /**
     * The visibility the blinker applies on its next tick before flipping the flag; starting at
     * false means the first tick hides the label.
     */
    private boolean textVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. It can be replaced by the service's own instance on connect or
     * by the manager's result in PlaylistManagerReceiver, so comparisons with the service's list
     * go through matches rather than identity.
     */
    private Playlist playlist;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted marks that
     * bindService was already called; onStart checks both so it binds at most once until onStop
     * resets them.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; every use is null-checked, and several context
     * actions send a start intent to AudioCacheService instead when it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a running reconcile pass stops between items and skips
     * its adapter refresh.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Last swatch colour other than -1 from onToolbarSwatchReady, painted as the background of the
     * controls bar.
     */
    private int toolbarColor;

    /**
     * -1 marks an unresolved theme; onCreate fills it from ThemeManager, and it is used to name
     * the theme in share text when nothing better describes what is playing.
     */
    int themeIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The ringtone request waiting on a permission step: pendingRequestCode holds context group 1,
     * 2 or 3 and pendingTrackIndex the playlist row. -1 means nothing is pending, and the
     * permission dialogs, the permission result and the settings result reset both to -1 when they
     * finish or are declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which for an Android activity is the main thread; Runnables posted
     * here may therefore touch views.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable says the track resources need the playlist manager; needRefresh keeps the
     * refresh action in the options menu; progressWhenReady remembers that the refresh spinner was
     * asked for before that menu item existed. All three survive recreation through the
     * saved-state bundle.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * Non-null only while the options menu keeps the refresh item; expandRefreshItem and
     * collapseRefreshItem switch its action view on and off.
     */
    private MenuItem refreshMenuItem;

    /**
     * Contents of the track-info dialog (id 2): showTrackInfo writes them, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate round-trip them so a rotation rebuilds an open
     * dialog with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance while the activity is kept across a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra; whichever of
     * onServiceConnected or refreshPlaylistView first has both playlist and service consumes it
     * and resets it to -1. startPlaybackPending asks the same code to play row 0 instead.
     */
    private boolean startPlaybackPending;
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * infoTask is non-null while a track-info fetch runs; each metadata callback checks it first,
     * so clearing it on cancel or destroy makes a late result be ignored. trackInfoItem is the row
     * being fetched and is saved across recreation.
     */
    LoadTask infoTask;
    AudioItem trackInfoItem;

    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the layout has no title view and saved in
     * the bundle so the title survives recreation.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick successive messages replace one another instead of
     * queuing up.
     */
    private Toast toast = null;
    /**
     * Starting tints only; applyTheme replaces both in onCreate and again when
     * onToolbarSwatchReady runs.
     */
    private int onColor = -536870913;
    private int offColor = -536870913;
    /**
     * URL whose status page last failed with bad HTML or no status page; isNewBadHtml uses it to
     * skip a repeat network fetch for that URL. volatile makes a write from the metadata task
     * callback visible to the other threads that read it.
     */
    volatile String lastBadHtml;

    /**
     * Handles the audio-service bind made in onStart or playTrackAt: it stores the service, syncs
     * the controls, then either adopts the service's matching playlist or gives the service this
     * screen's playlist, and finally runs any play request that was waiting for the connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over, so the controls first show whatever the service
            // was doing when the screen came back.
            updatePlaybackUi();

            // Starts the paused-state blink here as well as in the receivers, so it also appears
            // when the screen binds to a service that is already paused on this playlist.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayState.Paused) {
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            // If the service holds a non-empty list matching this one, the screen adopts the
            // service's instance so both share one object and its current index; if the service
            // holds nothing or an empty list, this screen's list is given to it. A non-empty list
            // that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopt the playlist instance the service is already using
                        playlist = servicePlaylist;
                        // Sets the same startIndex and auto-start values that playTrackAt sets
                        // before it sends a play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A row passed in AutoPlayTrack wins over a plain start request; both are cleared
                // so a later reconnect after onStop does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The icons are redrawn after the hand-over because getShuffleMode and getRepeatMode
            // fall back to the playlist and then the service when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and has it merge this screen's
     * own cache file into that one via mergeAndDelete; on disconnect the listener reference goes
     * with the binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio566632_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's record for each playlist URL with the
     * files on disk and, when the audio service is bound, with what is playing. It returns whether
     * any record changed, so onPostExecute can redraw the list. It reaches its screen only through
     * the activity field, which must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio566632 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean bUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both connectivity checks are read once per run, so a change while the loop runs
                // only takes effect on the next pass.
                boolean cacheAllowed = ConnectivityUtils.isCacheAllowed();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

                // With a bound service the loop also syncs playing, streaming, paused and stopped
                // states; without one it only repairs downloaded flags.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so isSameTrack below compares rows with that empty item rather than a real
                    // track.
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items rather than mid-item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Only URLs the cache service already tracks get their records repaired;
                        // untracked rows can still be the current track handled further down.
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem dbRecord =
                                    activity.audioCacheService.getCacheItem(url);

                            // Brings the downloaded flag in line with disk. Example: a record
                            // flagged downloaded whose file is gone, or any flagged record while
                            // caching is not allowed, loses the flag; an unflagged record in state
                            // DOWNLOADED gains the flag if its file exists and otherwise drops to
                            // state NONE. Each of these changes marks the pass as updated.
                            if (dbRecord.downloaded) {
                                // Clear the flag once the cached file is gone or caching is not allowed
                                if (!(cacheAllowed && activity.cachedFileExists(dbRecord.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    bUpdated = true;
                                }
                            } else if (dbRecord.state == CacheItem.ItemState.DOWNLOADED) {
                                if (cacheAllowed && activity.cachedFileExists(dbRecord.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.ItemState.NONE);
                                }
                                bUpdated = true;
                            }

                            CacheItem.ItemState cacheState = dbRecord.state;
                            // Queued downloads are enqueued again whenever downloading is allowed,
                            // except for live or non-downloadable items; otherwise a record still
                            // marked PLAYING or STREAMING for a row that is not the service's
                            // current track of this list is set to STOPPED.
                            if (downloadAllowed &&
                                cacheState == CacheItem.ItemState.QUEUED) {
                                if (item.isDownloadable() &&
                                    !item.source.isLive()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            } else if ((cacheState == CacheItem.ItemState.PLAYING ||
                                    cacheState == CacheItem.ItemState.STREAMING) &&
                                    (!isPlayingPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(url,
                                        CacheItem.ItemState.STOPPED);
                                bUpdated = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. Nothing is written when the
                        // service is neither, so a stopped current track keeps its last state from
                        // this block.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.ItemState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.ItemState.PLAYING);
                                }
                                bUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url,
                                        CacheItem.ItemState.PAUSED);
                                bUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // repaired; the continue statements skip rows that are already consistent so
                    // they do not count as updates.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem dbRecord =
                                    activity.audioCacheService.getCacheItem(url);

                            if (dbRecord.downloaded) {
                                if (cacheAllowed && activity.cachedFileExists(dbRecord.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (dbRecord.state != CacheItem.ItemState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.cachedFileExists(dbRecord.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.ItemState.NONE);
                                }
                            }
                            bUpdated = true;
                        }
                    }
                }
            }

            return bUpdated;
        }

        @Override
        protected void onPostExecute(Object value) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            boolean bUpdated = (Boolean) value;

            // A cancelled task leaves the list alone; otherwise any change redraws every row
            // through notifyDataSetChanged.
            if (!isCancelled() && bUpdated) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * The blinker's runnable flips the current-time label on each tick. Trace: textVisible starts
     * false, so the first tick hides the label and sets the flag true, the second shows it and
     * sets it false, and so on; how often ticks come is up to TitleBlinker.
     */
    public Audio566632() {
        textBlinker = new TitleBlinker(new Runnable() {

            @Override
            public void run() {
                // The label is found lazily by setCurrentTimeText, so ticks before that first
                // lookup do nothing.
                if (currentTimeView == null) {
                    return;
                }

                if (textVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                textVisible = !textVisible;
            }

        });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566632_activity_title);
    }

    /**
     * True only for MEDIA_MOUNTED; read-only and absent storage both count as unmounted, which
     * makes startSetRingtoneService refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, which devices without a voice radio
     * report; a missing manager is treated as having telephony. The ringtone menu entry and
     * ringtone requests depend on this result.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper with the material
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved UI state, reads any auto-play row from the
     * intent, then gets the playlist either at once from resources or later from the playlist
     * manager, whose PLAYLIST_LOADED broadcast fills playlist in. The audio service is not bound
     * here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566632_activity_title);

        // The controls layout is swapped into the stub at runtime; with NO_ID as the inflated id,
        // the inflated root keeps the id given in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached and reused by updatePlayPauseButtons, which looks them up
        // again if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must contain R.id.recycler;
        // fixed size lets RecyclerView skip relaying out the list view itself when its items
        // change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeManager.getDefaultTheme(this);
        }

        boolean trackInfo = false;
        // trackInfo becomes true when the dialog was open or a fetch was still running; it later
        // cuts the playlist load's maximum age to zero.
        if (savedInstanceState != null) {
            showingTrackInfo = trackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match onSaveInstanceState exactly, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also restores statusText, so updatePlaybackUi keeps this title
            // unless it is the no_track placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra that is absent or -1 means no automatic playback.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the manager is not already loading, expandable resources start a load through it and
        // a plain list is built in place. If it is loading, as after a rotation, the screen waits
        // for its broadcast and only recomputes expandability when there is no saved state, since
        // the bundle restored it otherwise.
        if (!Audio566632_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566632_track_types,
                    R.array.Audio566632_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, the maximum age handed to the manager for a saved
                // playlist; with the info dialog open or a fetch pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfo) ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // The plain path builds the list from the four track arrays, applies the saved
                // shuffle and repeat modes, uses the class name as playlist id and shows it
                // straight away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio566632/playlist_0";
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Audio566632_track_files,
                        R.array.Audio566632_track_titles,
                        R.array.Audio566632_track_descriptions,
                        R.array.Audio566632_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566632_track_types,
                        R.array.Audio566632_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio566632_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * A color of -1 means take the primary colour of the toolbar theme; opaque white is also -1 as
     * an int, so a white argument takes that path too. offColor starts equal to onColor and
     * becomes the theme's off colour when a toolbar theme resolves. Shuffle and repeat get
     * offColor and every other control gets onColor; updateShuffleIcon and updateRepeatIcon later
     * retint those two by mode.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (res != 0) {
                onColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, res));
            }
        } else {
            onColor = color;
        }
        offColor = onColor;

        int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (res != 0) {
            offColor = ThemeUtils.getOffColor(ThemeUtils.getThemeFor(this, res), onColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(onColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(onColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(onColor);
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
     * indeterminate progress shown while info loads, and cancelling it stops the fetch. Both
     * dialogs get their content in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled; removeDialog discards the dialog so
                        // the next showDialog(3) builds it fresh and onPrepareDialog starts a new
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is stored only while the info dialog is open; when it is closed the
        // key is left out and onCreate reads back 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share action is pinned to the toolbar or removed depending on shareInOptions; the
     * refresh item is kept only while needRefresh is set, and a refresh spinner asked for before
     * the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        MenuItem item;

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptions) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS shows as off, and any shuffle mode
     * other than SEQUENTIAL shows as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                Playlist.PlaybackMode mode = getShuffleMode();
                int resId = mode == Playlist.PlaybackMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service once per start and registers the three local receivers, each guarded
     * by its null field so a second onStart without onStop does not register twice.
     * updatePlaybackUi runs before the connection callback, so with no service yet it shows the
     * idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // The bind intent carries the START action and a PLAYER_TYPE extra of 0;
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent intent = new Intent("com.dalsanix.dj.remix.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalsanix.dj.remix.broadcast.STATE_CHANGED");
            filter.addAction("com.dalsanix.dj.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalsanix.dj.remix.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalsanix.dj.remix.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalsanix.dj.remix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalsanix.dj.remix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Returns true only for items it marks handled. The shuffle choices change the mode but leave
     * handled false, so they go on to the superclass as well, and the repeat choices count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is stored before expansion so restoreListPosition can scroll
                // back to it once the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";

                // Share text comes from the service when it has a track: the listening_to string
                // around the track name, then the URL for streamable items. Without a service
                // track, the playlist's current item is described by getNowPlayingText; if neither
                // gives any text, the theme name is used.
                if (audioService != null && audioService.hasTrack()) {
                    // A track is in progress
                    String text = audioService.getCurrentTrackName();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStreamable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No track is in progress but a playlist is loaded and
                    // there's a current item
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeManager.getThemeName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current track only when the service is on this playlist
                // and playing or paused; otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && (audioService.isPlaying() || audioService.isPaused())) {
                    layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * then releases the binding and the receivers that onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio566632_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still pending or cut by a disconnect is released too, and serviceStarted is reset,
        // so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar stops the progressUpdater chain at its next tick, and clearing
        // titleView forces a fresh lookup after restart.
        titleView = null;
        seekBar = null;
        collapseRefreshItem();
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and become RingtoneManager types 1
     * (ringtone), 2 (notification) and 4 (alarm). A grant runs the pending ringtone request; a
     * denial drops it. The pending fields are cleared after every result, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        boolean permitted = false;
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permitted = true;
                }
                if (permitted) {
                    int type = 0;
                    if (requestCode == 1) {
                        type = 1;
                    } else if (requestCode == 2) {
                        type = 2;
                    } else if (requestCode == 3) {
                        type = 4;
                    }
                    startSetRingtoneService(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return with an expandable playlist, the manager's status picks the refresh: EXPANDED
        // runs the expansion again, SAVED reloads the saved file with the 24-hour age limit, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio566632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and, with a playlist, its state and current index on
        // every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing infoTask makes the metadata callbacks, which check infoTask
        // first, drop any result that still arrives.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v
     *            The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Play gives the service this screen's playlist and sends a play intent for its current
        // index, or 0 without a playlist; pause and stop are forwarded as they are; prev and next
        // go to the service only while it is on this playlist, and otherwise only move the local
        // current index and redraw the rows.
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffled and is
            // switched to SEQUENTIAL.
            Playlist.PlaybackMode mode = getShuffleMode();
            if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                mode = Playlist.PlaybackMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode; any
            // other mode is left unchanged.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
        // access is now granted and a request is pending, the flow moves on to the storage
        // permission step; if not, the pending request is dropped. The superclass sees every
        // result too.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields each time it is shown; for dialog 3 it starts
        // the metadata fetch for trackInfoItem, whose result later reaches showTrackInfo or the
        // tag callback.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        String text;
                        // A missing or empty title shows the track_has_no_title string; for
                        // artist, album, year, stream status and description an empty value hides
                        // the heading, divider and text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        title.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    title = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoArtist);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    title = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoAlbum);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    title = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoYear);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoShoutcast);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    title = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoDescription);
                            title.setVisibility(View.VISIBLE);

                            // The stored scroll offset is applied in a posted Runnable because the
                            // ScrollView has not laid out its new content while the dialog is
                            // still being prepared.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem trackItem = trackInfoItem;

                    // Live sources fetch stream status from their URL unless it is the last URL
                    // whose status page failed; then the dialog opens at once with empty metadata.
                    if (trackItem.source.isLive()) {
                        if (isNewBadHtml(trackItem.url)) {
                            trackInfoItem = trackItem;

                            final AudioItem workItem = trackItem;
                            UrlMetadataTask urlTask = new UrlMetadataTask(
                                    new UrlMetadataTask.Callback() {

                                @Override
                                public void onError(String url, int code) {
                                    // Only bad-HTML and missing-status-page errors record the URL;
                                    // other error codes leave lastBadHtml as it was.
                                    if (code == UrlMetadataTask.ERROR_BAD_HTML || code == UrlMetadataTask.ERROR_NO_STATUS_PAGE) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onMetadata(StreamMetadata info) {
                                    // infoTask is null once the progress dialog was cancelled or
                                    // the screen destroyed, so a late result is dropped here.
                                    if (infoTask != null) {
                                        infoTask = null;
                                        showTrackInfo(workItem, info);
                                    }
                                }

                            });
                            infoTask = urlTask;
                            urlTask.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        final AudioItem workItem = trackItem;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackTags tags) {
                                if (infoTask != null) {
                                    infoTask = null;
                                    new Audio566632_TrackTagsCallback(Audio566632.this, workItem).onTrackInfo(tags);
                                }
                            }

                        };
                        // Asset items are opened from the app's assets and read by
                        // AssetMetadataTask; other items pass their URL to RemoteMetadataTask.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;

                            try {
                                String fileName = trackItem.url;
                                // Asset paths are resolved under the playlist folder. With folder
                                // "Audio566632/playlist_0" and url "a.mp3", the file opened is
                                // "Audio566632/playlist_0/a.mp3". A list still loading after a
                                // restore has that same folder.
                                String folder = playlist != null ? playlist.folder : "Audio566632/playlist_0";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;

                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // call showTrackInfo() anyway but with no metadata
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(workItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no item to fetch, dialog 3 is removed in a posted Runnable, once its
                    // own preparation has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the trackInfo fields and shows dialog 2. With stream metadata, a non-empty stream
     * title is appended after a blank line: item title A and stream title B give A, two line
     * separators, B. The status block lists online state, current and unique listeners, peak,
     * maximum and bitrate on separate lines; artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Empty metadata is recognised by identity with StreamMetadata.empty(), so
                    // only that instance takes the plain-title path.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newItem = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newItem + newItem + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 reads as offline; any other value reads as online.
                        int resId = info.online == 0 ? R.string.metadata_status_offline :
                                R.string.metadata_status_online;
                        String line = getString(resId);
                        shoutcast = line + newItem;

                        line = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += line + newItem;

                        line = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += line + newItem;

                        line = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += line + newItem;

                        line = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        shoutcast += line;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // Returns false for a null URL or for the URL held in lastBadHtml, and both cases make
        // onPrepareDialog skip the network fetch and show empty metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty name, or no bound cache service, gives false; otherwise the cache
        // service turns the name into a path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updatePlaybackUi() {
        // Refreshes the controls from the service. While it is on this playlist the seek bar is
        // enabled, sized to the duration, set to the position and given a listener that seeks on
        // user drags, and a progress tick is scheduled while playing. Otherwise every control
        // resets to 0:00 with the no_track title and the rows are redrawn. A layout without a seek
        // bar updates nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's track name replaces the title only when no title view was found
                // yet or the title is missing or the no_track placeholder, so text set by an error
                // broadcast is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTrackName());
                }
                // A position of -1 is shown as progress 0 and the label 0:00; the total time falls
                // back to 0:00 the same way for a duration of -1.
                int seekPosition = audioService.getPosition();
                String displayTime = "0:00";
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    displayTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(displayTime);
                int totalTime = audioService.getDuration();
                displayTime = "0:00";
                if (totalTime != -1) {
                    displayTime = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(displayTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it is on this playlist, but the time label
            // follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) { }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTextBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is set before the view, so the text is kept for saving and later checks even
        // when the layout has no title view.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat icon tinted offColor; ONE_TRACK switches to
        // the repeat-one icon tinted onColor; ALL_TRACKS keeps the plain icon but ends tinted
        // onColor, so only the tint tells it apart from OFF.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(resId));
                    image.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(resId));
                    image.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    image.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(resId));
                    image.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows whenever the service is not playing this playlist, even if it is playing
        // another, and pause shows only while this playlist plays.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackMode mode) {
        // SHUFFLE changes only the tint and keeps whichever drawable the view has; other modes
        // reset the shuffle drawable and tint it offColor.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int res = R.drawable.ic_shuffle_black_24dp;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(res));
                    view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(res));
                    view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.PlaybackMode getShuffleMode() {
        // The saved preference decides; since getSavedShuffleMode gives a value whenever
        // preferences exist, the playlist, service and SEQUENTIAL fallbacks apply only if getPrefs
        // returns null.
        Playlist.PlaybackMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference first, then the playlist, the service and
        // finally OFF, the last three only without preferences.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.PlaybackMode mode, String toastText) {
        // Applies the mode to the local playlist, then to the service's playlist, redraws the
        // rows, updates the icon, stores the mode name under PLAYLIST_MODE with a synchronous
        // commit and toasts any given text. Switching to SHUFFLE reshuffles the local list; the
        // service's list is reshuffled too unless isEquivalentTo reports it equivalent to the
        // local one.
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isEquivalentTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Unlike shuffle, the repeat mode goes through the service's own setter as well as onto
        // the local playlist, and is then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs() {
        // A private file with a fixed name, separate from the per-activity getPreferences file
        // that holds the list position.
        return getSharedPreferences(
                "com.dalsanix.dj.remix.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.PlaybackMode getSavedShuffleMode() {
        // A missing entry yields SEQUENTIAL; a stored name that is not a PlaybackMode constant
        // makes valueOf throw IllegalArgumentException.
        Playlist.PlaybackMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // A missing entry yields OFF; an unknown stored name makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Registered in onStart so ringtone-service results are consumed; success and error alike are
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            } else if ("com.dalsanix.dj.remix.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeBackgroundColor) {
        // A swatch of -1 keeps the current controls background; the controls are then retinted
        // from the theme background colour, which applyTheme also treats as a request for the
        // toolbar theme when it is -1.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(themeBackgroundColor);
    }

    /////////////////////
    // UTILITY METHODS //
    /////////////////////

    private boolean isPlayingPlaylist() {
        // True when the service is bound and its playlist matches this screen's; most control
        // updates and every service broadcast are gated on it, so a service playing another list
        // leaves this screen idle.
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    private String getRingtoneTypeName(int type) {
        int resId = 0;
        // Types are RingtoneManager constants; any other value throws IllegalArgumentException, so
        // callers must map request codes before calling.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private boolean canWriteSettings() {
        boolean allowed = false;

        // Before Android M no runtime grant exists for writing system settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            allowed = true;
        } else {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Second step of the ringtone flow, after write-settings access: it remembers the request,
        // then asks for external storage write permission, first explaining in a dialog when the
        // platform advises a rationale. With the permission already held it maps code 1, 2 or 3 to
        // the ringtone, notification or alarm type, starts the service and clears the pending
        // request; other codes start nothing.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode becomes the permission
                                        // request code, so onRequestPermissionsResult can map it
                                        // back to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio566632.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startSetRingtoneService(int trackIndex, int type) {
        // Refuses with a toast, in this order, when storage is not mounted, there is no playlist,
        // the index is invalid, the item is a live stream, or a ringtone is asked for without
        // telephony; otherwise it hands the item, the playlist folder and the type to
        // SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remembers the request, then after confirmation opens the system page that grants this
        // app write-settings access; onActivityResult with code 50 resumes from there. Declining
        // or cancelling drops the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dalsanix.dj.remix"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        // One click listener serves both OK and Cancel, so it must branch on which, as both
        // callers do.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void playTrackAt(int selectedIndex) {
        // Moves the local current index, then, if the adapter has that row and the service is
        // bound, hands over the playlist and sends a play intent for the row. If the binding is
        // not up yet the play intent is reused to bind and the connection callback refreshes the
        // UI; otherwise the UI is refreshed here.
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(selectedIndex) : null;
        if (audioItem != null && audioService != null) {
            // Play the track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", selectedIndex);
            startService(playIntent);

            // Clearing titleView lets updatePlaybackUi replace the title with the new track's
            // name.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // A position of -1, when no row is fully visible, is stored as 0. The playlist state
            // and current index are stored only when a playlist exists; restoreListPosition reads
            // back listIndex from the same getPreferences file.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and otherwise swaps in the new playlist, scrolls to the
        // saved row, then serves a waiting auto-play row or start request. Playback begins only if
        // the service reports isStarted or is paused on another list; for example AutoPlayTrack 3
        // with the service paused on this same list plays nothing. Both requests are cleared
        // whether or not playback began.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio566632);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        this.playlist.matches(audioService.getPlaylist());

                if (audioService.isStarted() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStarted() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service's list is a different object from the old local list and does not match
        // the new one, nothing is attached. When it matches, the new list's index follows the
        // service: the service list's index is kept if it still points at the playing track,
        // otherwise the track is searched in the new list by item, then by URL. Example: URL u
        // playing, found at row 2 of the new list, gives current index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.ensureLoaded();
                if (!playerPlaylist.isSameAs(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int playIndex = playerPlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.isSameTrack(playerPlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playIndex = newPlaylist.indexOf(currentTrack);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOf(currentTrack.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through a static setter rather than the intent, so it
        // is set before startService; the file name matches loadPlaylist and expandPlaylist.
        Intent savePlaylistIntent = new Intent(
                "com.dalsanix.dj.remix.Audio566632.PlaylistManager.action.SAVE", null,
                Audio566632.this, Audio566632_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME",
                "Audio566632_playlist.json");
        Audio566632_PlaylistManager.setPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge in milliseconds goes to the manager; the outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes the receiver call expandPlaylist.
        Intent loadPlaylistIntent = new Intent(
                "com.dalsanix.dj.remix.Audio566632.PlaylistManager.action.LOAD", null,
                Audio566632.this, Audio566632_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME",
                "Audio566632_playlist.json");
        loadPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty template list carrying folder, modes and id, plus the four
        // track resource ids to expand from, asks it to save afterwards, and shows the refresh
        // spinner until PLAYLIST_EXPANDED or an expansion error collapses it.
        Intent expandPlaylistIntent = new Intent(
                "com.dalsanix.dj.remix.Audio566632.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio566632_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio566632/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio566632_PlaylistManager.setPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566632_track_files);
        expandPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566632_track_titles);
        expandPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566632_track_descriptions);
        expandPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio566632_track_types);
        expandPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME",
                "Audio566632_playlist.json");
        expandPlaylistIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        expandRefreshItem();
    }

    private void expandRefreshItem() {
        // Without the menu item yet, progressWhenReady records the request and onCreateOptionsMenu
        // expands the item once it exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void collapseRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void stopTextBlink() {
        // The label is made visible again because a blink may have left it hidden; if the label
        // was never found, the blinker keeps running.
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getAnalyticsEvent() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    //////////////////////////
    // INTERFACE COMPLIANCE //
    //////////////////////////

    /**
     * Callback method to be invoked when an item in this view has been clicked
     *
     * @param position
     *            Position of the view in the list
     */
    @Override
    public void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row as its item id and the action as its group id (6 track info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
        // Track info appears only for rows with an item, and ringtone also needs telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row and the group id the action; an id of -1 or an unknown
        // group goes to the superclass. The sound groups pass first through the write-settings
        // check and then the storage-permission step.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share text comes from getNowPlayingText for the row, with the theme name
                    // when that text is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String nowPlaying = getNowPlayingText(item2);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ThemeManager.getThemeName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the row for the fetch and opens the progress dialog; onPrepareDialog then
            // starts the metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the row and plays it afterwards: a PendingIntent wraps a PLAY intent for
            // the row and playlist, carrying a second PendingIntent that reloads the saved
            // playlist. Both take fresh IdGenerator request codes so separate requests do not
            // collapse into one PendingIntent. Without a bound cache service the download is
            // started by intent instead.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() &&
                        !item2.source.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        String title = item2.title;
                        Intent playIntent = new Intent(
                                "com.dalsanix.dj.remix.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio566632_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalsanix.dj.remix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio566632_PlaylistManager.createLoadIntent(this,
                                "Audio566632_playlist.json");
                        playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, true,
                                        intent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the row's download, directly on a bound cache service or through a DOWNLOAD
            // intent without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() &&
                        !item2.source.isLive()) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI",
                                    item2.url);
                            intent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.enqueueDownload(item2.url);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one this group does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause here and stop in group 17 act only when the service is on this playlist and
            // the row is selectable.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isSelectable(index)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isSelectable(index)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarts the row from zero: on the service's own list it seeks to 0 and resets
            // cached progress; otherwise only the cached progress is reset. The rows are redrawn
            // when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isSelectable(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.dalsanix.dj.remix.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI",
                                    item2.url);
                        } else {
                            audioCacheService.deleteFromCache(item2.url);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reacts to the playlist manager: a loaded list replaces the current one, keeps the current
     * modes, is attached to the service, shown, saved again and reflected in the controls; an
     * expanded list does the same without saving or control sync and stops the spinner; a failed
     * load starts an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or its
                // list matches the old one, and in that case the new list is handed over below.
                boolean playlistRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio566632_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (playlistRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayState.Paused) {
                                if (textBlinker != null) {
                                    textBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio566632_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshItem();
            } else if ("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.dalsanix.dj.remix.Audio566632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Ignores every broadcast while the service is not on this playlist. State changes drive the
     * buttons, seek bar, blink and row redraw; position changes move the seek bar; text changes
     * and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalsanix.dj.remix.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.dalsanix.dj.remix.extra.STATE");
                intent.getIntExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlayState constant for valueOf.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateStr);

                switch (state) {
                    // Stopped resets progress and blanks a real title while keeping the no_track
                    // placeholder; Preparing shows the new track's name with the pause button;
                    // Playing runs a full refresh; Paused shows play and starts the blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackName());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalsanix.dj.remix.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only once updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dalsanix.dj.remix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalsanix.dj.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; while the service is stopped, a title
                // other than the placeholder is blanked rather than replaced.
                String text = intent.getStringExtra("com.dalsanix.dj.remix.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayState state = audioService.getState();
                    if (state == AudioService.PlayState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalsanix.dj.remix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.dalsanix.dj.remix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalsanix.dj.remix.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Builds the title followed by album, artist and year in parentheses using only the parts
     * present, then the URL for streamable items, and wraps it in listening_to. Example: title T,
     * album A, year Y, no artist give T (A, Y). An item without a title falls back to its URL; a
     * null item, or one with neither, gives listening_to around empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.extra;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            nowPlaying = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (item.isStreamable()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            nowPlaying = item.url;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, and stops once the service stops
     * playing or onStop clears seekBar. Each call of updatePlaybackUi during playback posts one
     * more run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

}
