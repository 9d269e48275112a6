/*
 * Runs a playlist screen for audio tracks: it shows the list, binds to a playback service and
 * drives play, pause, seek, shuffle and repeat, track-info dialogs, ringtone assignment and
 * sharing. The list is either built from resource arrays or loaded, expanded and saved by a
 * separate playlist manager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onCreate chooses the list source, onStart binds the audio service and
 * registers the receivers, and onStop saves, unbinds and unregisters. The playlist and
 * audioService fields are shared by almost every method, and most UI updates act only when the
 * service is playing a list that matches this screen's list.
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
 * Acts as click listener for the transport buttons and as the playlist adapter's item-click and
 * context-menu callback, so every user action on the list or the controls lands in a method of
 * this class.
 */
public class Audio588399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {

    private static boolean isEnabled = true;
    /**
     * Static and shared by all instances; used only by isParentReachable to ask whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Request to start track 0 once both a playlist and the bound service exist; consumed in
     * onServiceConnected or in refreshList, whichever sees both first, and cleared there so it
     * fires at most once.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in audioServiceConnection and nulled in onDestroy; most methods check it
     * for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Audio588399.CacheSyncTask cacheSyncTask;
    private CacheListener cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track list is built by the playlist manager service rather than directly from
     * resource arrays; decides whether onStop saves, onRestart reloads and the refresh menu item
     * is offered. It survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * Created while the activity is constructed, so it posts to the main thread; metadata task
     * callbacks use it to show or remove dialogs.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    private boolean cacheServiceBound;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation in the bundle.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Set as soon as bindService is called and cleared together with serviceBound in onStop, so
     * onStart and playTrack do not bind a second time while a connection is pending, and onStop
     * unbinds whenever a bind was requested even if it has not connected yet.
     */
    private boolean serviceBindRequested = false;
    int appNameId = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 meaning none; it takes precedence
     * over autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to tell an idle title from real text, and it is
     * restored from the bundle on recreation.
     */
    private String statusText;
    private boolean shareOptionEnabled = true;
    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays it with showRefreshItem once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private boolean serviceBound = false;
    private View trackInfoView;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean titleBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; replaced by applyThemeColor, which runs from onCreate and again
     * from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColor derives it from the
     * toolbar theme and activeColor, or copies activeColor when no toolbar theme attribute
     * resolves.
     */
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These flags are checked both when the context menu is built and again when an entry is
     * chosen, so a disabled entry has no effect even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Values shown by track-info dialog 2; written by showTrackInfo or the tag callback, read by
     * onPrepareDialog, and saved to the bundle so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing; saved in the bundle
     * under GettingTrackInfo so onPrepareDialog can restart the fetch after recreation, and
     * cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for pendingItem; cancelled when progress dialog 3 is cancelled or the
     * activity is destroyed.
     */
    LoadTask pendingLoadTask;
    /**
     * URL of the last live stream whose metadata came back null; hasNewHtml compares against it so
     * that URL is not fetched again. It is volatile, written from the metadata callback, and saved
     * in the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread after the bind completes; reconciles the activity's playlist
        // with the one the service holds and performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The referenced service may come back null, so audioService is checked again before
            // each use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons from the service before playlist
            // reconciliation, so the controls show the current service state right away.
            updateSeekBar();
            // A blinking time text marks a paused track, so blinking resumes when reconnecting to
            // a service that is paused on this playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service takes this activity's list; a matching service
                // list replaces the activity's own object and the adapter is pointed at it, so
                // both share one current index and state; any other list is left playing
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and setAutoStart(false) keep the service from starting by
                    // itself; playback begins only from an explicit play intent such as the one
                    // playTrack sends.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the intent wins over the generic auto-play flag; both are
                // cleared so auto-play fires once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The mode getters consult saved preferences first, then the playlist, then the
            // service, which is now available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588399_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears the bound flag and drops the cache listener together when the cache service
            // goes away.
            cacheLoader = null;
        }
    };
    /**
     * Runnable driven by TitleBlinker; each run flips the current-time text between VISIBLE (0)
     * and INVISIBLE (4) and toggles titleBlinkVisible, which produces a blink while paused.
     * stopTitleBlink stops it and forces the text back to VISIBLE.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? 0 : 4);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds share text for an item: the title with album, artist and year (taken from item.extra)
     * in parentheses, joined by commas and skipping empty parts, then the URL when the item is
     * streamable. Title Song, album Live, no artist and year 1999 give Song (Live, 1999). Without
     * a title the URL alone is used, and a null item gives empty text. The result is inserted into
     * the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.extra;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of album, artist or year is non-empty,
            // so a bare title stays without brackets.
            if (hasAlbum || hasArtist || hasYear) {
                text = text + " (";
                if (hasAlbum) {
                    text = text + album;
                    if (hasArtist) {
                        text = text + ", " + artist;
                    }

                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    text = text + artist;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }

                text = text + ")";
            }

            // Streamable items also carry their URL, separated by a space, so the shared text
            // contains the stream address.
            if (item.isStreamable()) {
                if (text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            text = item.url;
        }

        return this.getString(R.string.listening_to, text);
    }

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Entry point for setting a ringtone, notification or alarm sound once settings may be
     * written. Stores the request code and track index for the asynchronous callbacks, then checks
     * WRITE_EXTERNAL_STORAGE: if granted it calls setRingtone at once; if a rationale should be
     * shown it asks first through showConfirmDialog; otherwise it requests the permission and
     * onRequestPermissionsResult finishes the job with the stored index.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);
                // OK and Cancel share this listener, so it switches on the button; only OK goes on
                // to the system permission prompt with the stored request code, and every other
                // outcome clears the pending state.
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Audio588399.this, new String[]{permission}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio588399.this, new String[]{permission}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values
            // getRingtoneTypeName accepts; for example an alarm request with code 3 calls
            // setRingtone(index, 4). Any other code does nothing.
            switch (requestCode) {
                case 1://REQUEST_RINGTONE_PERMISSION
                    setRingtone(trackIndex, 1);
                    break;
                case 2://REQUEST_NOTIFICATION_PERMISSION
                    setRingtone(trackIndex, 2);
                    break;
                case 3://REQUEST_ALARM_PERMISSION
                    setRingtone(trackIndex, 4);
                    break;
            }
            // The pending values are cleared here only on this immediate path; the asynchronous
            // paths clear them in their own callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing ageMillis as
     * its maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast handled by PlaylistManagerReceiver, which falls back to expanding from resources
     * when nothing was loaded.
     */
    private void loadPlaylist(long ageMillis) {
        Intent loadIntent = new Intent("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.LOAD", null, this, Audio588399_PlaylistManager.class);
        loadIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", "Audio588399_playlist.json");
        loadIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        this.startService(loadIntent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata and swaps progress
     * dialog 3 for info dialog 2. The fetch state is cleared first, and the UI work is posted
     * through handler so it runs on the main thread even when called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity; onPrepareDialog passes it
                    // for a URL whose last fetch failed, and it is treated like missing metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String onlineOffline = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // With metadata, the stream's own title is appended after a blank line:
                        // item title Radio and stream title News give Radio, two line separators,
                        // then News. An empty stream title leaves the item title alone.
                        trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getTitle() : item.title;
                        // Status lines for online or offline, current and unique listeners, peak,
                        // maximum and bitrate are joined with the platform line separator into one
                        // block shown under its own heading.
                        trackInfoShoutcast = onlineOffline + lineBreak + listeners + lineBreak + peak + lineBreak + max + lineBreak + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This method leaves artist, album and year empty, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog for id 2, which reads the fields set
                    // above, so they must be assigned before this call.
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }

    }

    /**
     * True for a non-null URL other than the last one whose metadata fetch returned nothing;
     * onPrepareDialog uses it to choose between fetching stream metadata and showing the item
     * without it.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound and a non-empty name whose path, resolved by the
     * cache service, exists on disk; CacheSyncTask uses it to validate downloaded flags.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Used when the app may not modify system settings: stores the target, asks for confirmation
     * and opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues from there and, if writing is then allowed, calls
     * requestRingtonePermission with the stored code and index.
     */
    private void setRingtoneRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dalsanix.dj.remix"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
     * service's list is a different object from the activity's current list and does not match the
     * new one, the service is left alone. Otherwise the service's current track is located in the
     * new list, the play state is copied, and the service receives the new list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The early return keeps the service on whatever other list it is playing; both
                // the identity check and the match check come before any change.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the loaded playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service is actually playing; otherwise the playing item is searched in the
                    // new list, first as an item, then by URL, giving -1 when the service has no
                    // current item.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's play state so rows drawn from the new list reflect whether
                // it is playing or paused.
                loadedPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case it simply takes
            // the new one with startIndex 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle setting to the activity's list and to the service's list, redraws the
     * rows, updates the indicator, saves the mode in preferences and optionally shows a toast.
     * Choosing SHUFFLE reshuffles the activity's list each time it is called.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no activity list or
                // the two are not equivalent; an equivalent list keeps the order it already has.
                boolean shouldShuffle = playlist == null || !servicePlaylist.isEquivalentTo(playlist);
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // recyclerView is used without a null check, so this must not run before onCreate has set
        // it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name; getSavedShuffleMode reads it back with valueOf, so
                // renaming a constant would make an older stored value throw.
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit blocks until the preference is written, so the new mode is persisted
                // before this method returns.
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Same pattern as setShuffleMode for repeat: the service, the activity's list, the indicator
     * and the REPEAT_MODE preference all receive the new mode, with no reshuffling step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Tints the shuffle button: SEQUENTIAL restores the plain icon with the inactive colour,
     * SHUFFLE keeps the icon and uses the active colour, and any other mode gets the plain icon in
     * the inactive colour and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int myColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    myColor = inactiveColor;
                    break;
                case SHUFFLE:
                    myColor = activeColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(myColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Picks icon and tint for the repeat button: OFF gets the plain icon in the inactive colour,
     * ONE_TRACK the repeat-one icon in the active colour, ALL_TRACKS the plain icon in the active
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int myColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    myColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    myColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    myColor = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(myColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener, so callers switch on the
     * button value; dismissing with back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its list matches this screen's
     * list; playback of another list leaves the play button visible here. Buttons are looked up
     * once and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaying = isPlaying && this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and afterwards
     * only its text changes.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }

    }

    /**
     * Computes activeColor and inactiveColor and tints every control. A colour of -1 means derive
     * it: the toolbar theme's primary colour is used when that theme attribute resolves, otherwise
     * the previous activeColor stays. inactiveColor is the theme's off colour for activeColor, or
     * activeColor itself when no toolbar theme resolves. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyThemeColor(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getOffColor(ThemeUtils.getThemeFor(this, themeResId), activeColor);
        }

        // Transport buttons, title and times use activeColor; the shuffle and repeat indicators
        // start with inactiveColor until their update methods recolour them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView modeImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (modeImage != null) {
            modeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        modeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeImage != null) {
            modeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }

    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
     * non-live source and, for type 1 only, a phone radio; each failure shows a toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the type code (1, 2
     * or 4), and its result arrives as a local broadcast for SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneMode) {
        if (Audio588399.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the phone ringtone; isCellular is false only for a device that
                    // reports no phone type.
                    if (!this.isCellular() && ringtoneMode == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }

    }

    /**
     * Marks trackIndex current on the activity's list, then resolves the item through the adapter,
     * so the index must be an adapter position. Nothing is sent when the adapter has no item there
     * or audioService is null. Otherwise the service gets this list and a play intent carrying the
     * index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio588399.this, audioService.getClass());
            startIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not bound, binding with the same intent brings a connection whose callback
            // refreshes the controls; when already bound, the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }

    }

    /**
     * Returns audio_event in every case; the literal is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to display strings; any other value, including
     * request code 3, throws IllegalArgumentException, so callers must pass the type and not the
     * request code.
     */
    private String getRingtoneTypeName(int ringtoneMode) {
        int resId;
        switch (ringtoneMode) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneMode);
        }

        return this.getString(resId);
    }

    /**
     * statusText is updated even if the view is missing, so later comparisons and the saved bundle
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the list from resource arrays through the playlist manager: an empty playlist with
     * this screen's folder, modes and class name as id is published through setCurrentPlaylist,
     * and the intent names the arrays of files, titles, descriptions and types and asks for a save
     * after expanding. Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588399_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.folder = "Audio588399/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio588399_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588399_track_files);
        expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588399_track_titles);
        expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588399_track_descriptions);
        expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588399_track_types);
        expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", "Audio588399_playlist.json");
        expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, scrolls back to the saved
     * position and then handles auto-play once a service is available.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588399));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so auto-play runs when the service is started, or
                    // when it is paused on a different list; a service paused on this list stays
                    // paused. autoPlayTrack is cleared either way.
                    if (audioService.isStarted() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With no pending auto-play request there is nothing more to do, and
                    // autoPlayPending stays false.
                    if (!autoPlayPending) {
                        return;
                    }

                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStarted() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * Mode preferences live in a file with a fixed name, while the list position uses
     * getPreferences; shuffle and repeat choices are read from this one file by every instance of
     * this screen.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.dalsanix.dj.remix.AudioActivity";
        return this.getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Saved value first, then the playlist, then the service, then OFF. getSavedRepeatMode falls
     * back to OFF itself when nothing is stored, so the later fallbacks run only if it returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Same order for shuffle: saved value, playlist, service, then SEQUENTIAL; the saved lookup
     * supplies SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlaybackMode getShuffleMode() {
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

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.PlaybackMode getSavedShuffleMode() {
        Playlist.PlaybackMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved; nothing
     * happens before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the lookup
     * gives -1, together with the list's state name and current index, in this activity's private
     * preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * True only when the service's playlist matches this screen's list; most UI updates and
     * broadcasts are gated on this so another list's playback does not change these controls.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.matches(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists for this, so the answer is true; from
     * then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a telephony service is
     * treated as a phone.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshItem() {
        boolean progress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progress = true;
        }

        startProgressWhenReady = progress;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred progress request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar from the layout and synchronises it with the service. When the service
     * plays this list, the bar is enabled with the track duration as maximum, position and time
     * labels are set, and progressUpdater is scheduled one second later while playing. Otherwise
     * everything returns to the no-track state and the time stops blinking. A position or duration
     * of -1 shows 0:00.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's track name replaces the title only when no title is set or it
                    // reads no_track; other text already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackName());
                    }

                    String timeText = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);
                    pos = audioService.getDuration();
                    timeText = "0:00";
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    }

                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Rows are redrawn to match the reset no-track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Publishes the activity's list through the manager's static setCurrentPlaylist before
     * starting the SAVE service, so the manager saves that list; completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalsanix.dj.remix.Audio588399.PlaylistManager.action.SAVE", null, this, Audio588399_PlaylistManager.class);
        saveIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", "Audio588399_playlist.json");
        Audio588399_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; forcing VISIBLE keeps a stop during
     * the hidden half of a blink from leaving the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Polls the service once per second while it plays, moving the seek bar and time label; it
     * reposts itself and stops once the service is no longer playing or onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClicked(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action as the menu group id and the track as the item id; onContextItemSelected
     * decodes both. Group 6 shows track info for an existing item, 1 sets the ringtone (phones
     * only), 2 the notification sound, 3 the alarm sound and 4 shares, each behind its enabled
     * flag.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Title string reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio588399_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigation helper whether the parent screen is reachable for the material
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio588399.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setRingtoneRequest. If writing is now
     * allowed and a target is still stored, the permission flow continues; otherwise the stored
     * target is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport and mode buttons by view id.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service and plays its current index, or
                    // index 0 without a list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next drive the service only while it plays this list; otherwise they
                // only move this list's current index and redraw the rows, without starting
                // playback.
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                Playlist.PlaybackMode pbMode = getShuffleMode();
                if (pbMode == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }

        }
    }

    /**
     * The item id is the track index from buildContextMenu and the group id selects the action; -1
     * or an unknown group goes to the base class. Ringtone groups 1 to 3 first make sure settings
     * may be written, then go through the storage permission flow with request codes 1 to 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            boolean isActive;
            Intent serviceIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, trackIndex);
                        } else {
                            this.setRingtoneRequest(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, trackIndex);
                        } else {
                            this.setRingtoneRequest(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, trackIndex);
                        } else {
                            this.setRingtoneRequest(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackName = buildNowPlayingText(audioItem);
                                // Share falls back to the app theme name when the built text is
                                // empty.
                                if (trackName.length() == 0) {
                                    trackName = this.getString(R.string.listening_to, ThemeManager.getThemeName(this, appNameId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Setting pendingItem before showDialog(3) matters: onPrepareDialog
                            // for dialog 3 starts the fetch for this item, and with no item it
                            // closes the dialog.
                            pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Group 11 downloads the item and plays it afterwards through a
                            // PendingIntent to the audio service. A fresh request code per
                            // PendingIntent keeps the system from returning an earlier matching
                            // PendingIntent that still carries the earlier intent's extras.
                            int requestId = IdGenerator.nextId();
                            Playlist playlistFinal = playlist;
                            String itemTitle = audioItem.title;
                            Intent playlistIntent = new Intent("com.dalsanix.dj.remix.audio.action.PLAY", null, this, AudioService.class);
                            playlistIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", trackIndex);
                            playlistIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);

                            if (playlistFinal != null) {
                                playlistIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_ID", playlistFinal.id);
                            }

                            // These extras let the service identify this playlist and reload it
                            // from the saved file through the nested load PendingIntent.
                            playlistIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_MANAGER_PREFIX", Audio588399_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playlistIntent.putExtra("com.dalsanix.dj.remix.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio588399_PlaylistManager.createLoadIntent(this, "Audio588399_playlist.json");
                            playlistIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playlistIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    serviceIntent = new Intent("com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Group 12 queues a download without playback; live and non-downloadable
                        // items are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url);
                            } else {
                                serviceIntent = new Intent("com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download, and only through a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the chosen track.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Groups 16 and 17 pause or stop only when the service plays this list and
                        // the index is selectable.
                        isActive = playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(trackIndex);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        isActive = playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(trackIndex);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        isActive = false;
                        // Group 18 restarts from zero: when the service plays this list it seeks
                        // to 0 and the stored progress is reset; otherwise only the stored
                        // progress is reset, which needs the bound cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(trackIndex)) {
                            isActive = true;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            isActive = true;
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }

                        if (isActive) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.url);
                            } else {
                                serviceIntent = new Intent("com.dalsanix.dj.remix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", audioItem.url);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    /**
     * Builds the screen and chooses where the list comes from. Controls are inflated from a
     * ViewStub and wired to onClick, the recycler gets a linear layout, and saved state is
     * restored. If the playlist manager is idle, an expandable list is loaded from its saved file,
     * otherwise a list is built at once from resource arrays. If the manager is busy, results
     * arrive later through PlaylistManagerReceiver, registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio588399_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with a
            // stub-given id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton modeImageShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeImageShuffle != null) {
            modeImageShuffle.setOnClickListener(this);
        }

        ImageButton modeImageRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (modeImageRepeat != null) {
            modeImageRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; later methods use recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        if (appNameId == -1) {
            appNameId = ThemeManager.getDefaultTheme(this);
        }

        boolean busy;
        if (savedInstanceState != null) {
            // Bundle keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was in progress, which counts as
            // restoring track info.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the playlist manager is already loading, no further load is requested here.
        busy = Audio588399_PlaylistManager.isLoading(this);
        Playlist.Builder expander;
        if (!busy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588399_track_types, R.array.Audio588399_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the maximum age passed for the saved playlist; while
                // track info is showing or being restored, 0 is passed instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the saved modes and the class name as id, then shown.
                expander = new Playlist.Builder(this);
                expander.folder = "Audio588399/playlist_1";
                expander = expander.withResources(this, R.array.Audio588399_track_files, R.array.Audio588399_track_titles, R.array.Audio588399_track_descriptions, R.array.Audio588399_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the expandable flags already came from the bundle; only a fresh
            // start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588399_track_types, R.array.Audio588399_track_files);
                needRefreshAction = playlistExpandable;
            }

            busy = Audio588399_PlaylistManager.isExpanding(this);
            if (busy) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colours from the toolbar theme.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates managed dialogs: 2 is the track-info dialog whose inflated view is kept in
        // trackInfoView for onPrepareDialog and onSaveInstanceState; 3 is an indeterminate
        // progress dialog shown while info is fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio588399.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) creates it anew; without a running task the cancel changes
                // nothing here.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu, pins share as an always-visible action and keeps refresh only when
     * needRefreshAction is set, in which case a deferred progress request is replayed now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    /**
     * Cancels a running metadata task and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isPlayingPlaylist also ensures audioService is non-null before it is
                // dereferenced.
                if (isPlayingPlaylist() && (audioService.isPlaying() || audioService.isPaused())) {
                    layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Refresh saves the scroll position, then re-expands the list from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(mode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(mode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(mode, message);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's current track name with its URL for streams,
                // then this list's current item, then the app theme name.
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTrackName();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreamable()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackName = buildNowPlayingText(currentItem);
                }

                if (trackName.length() == 0) {
                    trackName = this.getString(R.string.listening_to, ThemeManager.getThemeName(this, appNameId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class also sees these items.
            case R.id.shuffle_mode_off:
                Playlist.PlaybackMode mode = Playlist.PlaybackMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(mode, message);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.PlaybackMode.SHUFFLE;
                message = null;
                setShuffleMode(mode, message);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding any section whose value is empty, and for
     * dialog 3 starts fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skips filling when the dialog is not meant to be showing or its view has not
                // been built yet.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : Audio588399.this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean valid;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    valid = true;
                } else {
                    valid = false;
                }

                if (!valid) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                valid = false;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    valid = true;
                }

                if (!valid) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                valid = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    valid = true;
                }

                if (!valid) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                valid = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    valid = true;
                }

                if (!valid) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                valid = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    valid = true;
                }

                if (valid) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    break;
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                }
            case 3:
                // Without a pending item, the dialog is removed on a later pass of the main loop,
                // after this prepare call has returned.
                if (pendingItem == null) {
                    if (Audio588399.this.handler != null) {
                        Audio588399.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                } else {
                    final AudioItem item = pendingItem;

                    // Live streams: a URL that has not just failed gets a UrlMetadataTask; one
                    // that did is shown at once with StreamMetadata.empty().
                    if (item.source.isLive()) {
                        if (Audio588399.this.hasNewHtml(item.url)) {
                            this.pendingItem = item;
                            final UrlMetadataTask.Callback listener = new UrlMetadataTask.Callback() {
                                public final void onCancelled(String url) {
                                    pendingLoadTask = null;
                                    pendingItem = null;
                                    if (Audio588399.this.handler != null) {
                                        Audio588399.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Audio588399.this.removeDialog(3);
                                            }
                                        });
                                    }

                                }

                                public final void onMetadata(StreamMetadata result) {
                                    pendingLoadTask = null;
                                    StreamMetadata metadata = null;
                                    if (result != null) {
                                        metadata = result;
                                    }

                                    if (metadata != null) {
                                        // Success clears the remembered failing URL before the
                                        // info dialog is shown.
                                        Audio588399.this.lastBadHtml = "";
                                        Audio588399.this.showTrackInfo(item, metadata);
                                    } else {
                                        // A null result remembers this URL so the next request for
                                        // it skips the fetch, and the progress dialog is removed.
                                        Audio588399.this.lastBadHtml = item.url;
                                        pendingItem = null;
                                        if (Audio588399.this.handler != null) {
                                            Audio588399.this.handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    Audio588399.this.removeDialog(3);
                                                }
                                            });
                                        }
                                    }

                                }

                                public final void onError(String url, int code) {
                                }
                            };
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            pendingLoadTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            Audio588399.this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        // Non-live items are read for tags, from a packaged asset or from the
                        // remote URL.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            public final void onCancelled(Boolean result) {
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (Audio588399.this.handler != null) {
                                    Audio588399.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio588399.this.removeDialog(3);
                                        }
                                    });
                                }

                            }

                            public final void onTrackInfo(TrackTags tags) {
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (tags != null) {
                                    // Tags go to Audio588399_TrackTagsCallback together with the
                                    // item; with no tags the progress dialog is removed.
                                    new Audio588399_TrackTagsCallback(Audio588399.this, item).onTrackInfo(tags);
                                } else if (Audio588399.this.handler != null) {
                                    Audio588399.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio588399.this.removeDialog(3);
                                        }
                                    });
                                }

                            }

                            public final void onProgress(Object values) {
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingLoadTask = assetTask;

                            try {
                                String path = item.url;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3". A list
                                // still loading after a restore has this screen's folder.
                                String assetFolder = playlist != null ? playlist.folder : "Audio588399/playlist_1";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }

                                // openFd needs the asset stored uncompressed; a missing or
                                // compressed asset throws an IOException, handled below by
                                // clearing the fetch state and removing the dialog.
                                AssetFileDescriptor descriptor = Audio588399.this.getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (Audio588399.this.handler != null) {
                                    Audio588399.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio588399.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are fetched with RemoteMetadataTask using the item URL.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            pendingLoadTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                    break;
                }
            default:
                break;
        }

    }

    /**
     * Checks the submenu entry matching the current modes: shuffle off for SEQUENTIAL and on for
     * anything else; repeat off, single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu parentSubMenu = parent.getSubMenu();
            if (parentSubMenu != null) {
                Playlist.PlaybackMode playbackMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (playbackMode != Playlist.PlaybackMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = parentSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu parentSubMenu = parent.getSubMenu();
            if (parentSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = parentSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission flow with the stored track index: codes 1, 2 and 3 set type
     * 1, TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Nothing is set on denial or an empty result
     * array, and the stored target is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refreshes ads and, for an expandable list, picks up where the playlist manager stands:
     * EXPANDED re-runs the expansion, SAVED reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588399_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is captured and written only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is pending or done, registers
     * the three local receivers once each, then refreshes the seek bar from whatever service
     * reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action travels to the service in the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.dalsanix.dj.remix.audio.action.START", null, Audio588399.this, AudioService.class);
            startIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dalsanix.dj.remix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalsanix.dj.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalsanix.dj.remix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalsanix.dj.remix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalsanix.dj.remix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio588399.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalsanix.dj.remix.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio588399.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Audio588399.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless a save is already running.
        if (playlistExpandable && !Audio588399_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only when a bind was requested.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A background of -1 means no swatch colour; otherwise the controls bar takes the toolbar
     * colour. The text colour is passed to applyThemeColor in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base activity to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalsanix.dj.remix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, save, expand and error broadcasts for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = false;
            String action = intent.getAction();
            if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or its
                // list matches the old one.
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio588399_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list replaces the activity's list but keeps the current shuffle
                    // and repeat modes, which were read before the swap.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // The service is synchronised, the rows redrawn and the indicators updated,
                    // and the adopted list is saved back with those modes.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // If the service was on the old list it now receives the new one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588399_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Progress started by expandPlaylist ends here, even if no list was delivered.
                hideRefreshItem();
            } else if (!"com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.dalsanix.dj.remix.Audio588399.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            default:
                                break;
                        }
                    }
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
     * Ignores service broadcasts unless the service is playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.dalsanix.dj.remix.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dalsanix.dj.remix.extra.STATE");
                    intent.getIntExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlayState name.
                    AudioService.PlayState playState = AudioService.PlayState.valueOf(state);
                    switch (playState) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTrackName());
                            }

                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time and blanks the title unless it already
                        // reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing re-synchronises everything through updateSeekBar, which also
                        // schedules progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        // Paused starts the blinking time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalsanix.dj.remix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.dalsanix.dj.remix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.dalsanix.dj.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String track = intent.getStringExtra("com.dalsanix.dj.remix.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty one is blanked when the service
                    // is stopped and a title other than no_track is already shown.
                    if (track == null || track.length() == 0) {
                        track = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }

                    setTrackTitle(track);
                } else if (!"com.dalsanix.dj.remix.broadcast.TRACK_CHANGED".equals(action) && "com.dalsanix.dj.remix.broadcast.ERROR".equals(action)) {
                    final String errorMsg = intent.getStringExtra("com.dalsanix.dj.remix.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }

            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player; it reads activity fields from a worker thread and returns whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields are read; it must be assigned before execute.
         */
        Audio588399 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Names as they stand: isWifi holds isCacheAllowed and isCellular holds
                // isDownloadAllowed.
                final boolean isWifi = ConnectivityUtils.isCacheAllowed();
                final boolean isCellular = ConnectivityUtils.isDownloadAllowed();
                boolean hasPlaylist;

                if (activity.audioService != null) {
                    hasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() and hasPlaylist is false, so no item is treated as current
                    // below.
                    final AudioItem serviceItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrent = item.isSameTrack(serviceItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A downloaded flag is kept only when caching is allowed and the
                                // file exists; a DOWNLOADED state without the flag either regains
                                // the flag or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.ItemState itemState = cacheItem.state;
                                // Queued items are re-enqueued when downloads are allowed and the
                                // item is downloadable and not live; a PLAYING or STREAMING record
                                // that is not the current track is set to STOPPED.
                                if (isCellular && itemState == CacheItem.ItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) && (!hasPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state it is
                            // skipped.
                            if (hasPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.ItemState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.ItemState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.ItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    state = CacheItem.ItemState.PAUSED;
                                }

                                service.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-file checks run.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws the list only when something changed and the task was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
}
