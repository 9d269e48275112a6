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
 * Handles clicks on the player controls itself and registers as both the adapter's row-click
 * listener and its context-menu creator. The adapter therefore routes a tapped row to
 * onItemClicked and a long press to buildContextMenu, and the chosen menu entry comes back through
 * onContextItemSelected.
 */
public class Audio605071 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {

	/**
	 * Static helper shared by every instance of this screen; isParentReachable asks it whether the
	 * parent screen can be reached for up navigation.
	 */
	private static AndromoActivity.ActivityHelper parentNavigation = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Bound service instance. It stays null until onServiceConnected and is cleared in onDestroy,
	 * which is why almost every method checks it before use; play, pause and stop are still
	 * requested through startService intents built from its action getters.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service, set in cacheServiceConnection. isCachedFileAvailable and the download,
	 * cancel and delete menu actions use it directly, and those actions fall back to startService
	 * intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and clears the reference.
	 */
	private Audio605071.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are written by setStreamTrackInfo or by the tag callback in
	 * onPrepareDialog, and read by onPrepareDialog for dialog 2. They also go through the instance
	 * state bundle, so an open dialog shows the same text after recreation; trackInfoScrollY is
	 * the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is non-null while progress dialog 3 is up. It is
	 * saved as a parcelable, so onCreate can treat a fetch interrupted by recreation as an open
	 * info dialog.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task. It is cancelled when progress dialog 3 is cancelled or the activity
	 * is destroyed, and it is cleared when its result arrives.
	 */
	LoadTask trackInfoTask;
	/**
	 * Stream URL whose status page last failed with bad HTML or no status page. isNewHtml compares
	 * against it, so that URL gets no new metadata request and shows empty metadata instead. It is
	 * volatile because the metadata task callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding through Audio605071_PlaylistManager. It
	 * decides whether onStop saves the list and whether onRestart reloads it, and it is kept in
	 * the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the playlist and the service are ready;
	 * onServiceConnected or refreshAdapter consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu entry whose action view is expanded to show progress. It is null before the
	 * menu is built, or when refreshNeeded was false and the entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a startRefreshAnimation call made while refreshItem was still null, so
	 * onCreateOptionsMenu can start the animation once the entry exists; it is saved across
	 * recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh entry in the options menu; onCreate sets it when the list is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while track-info dialog 2 is meant to be showing. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. onServiceConnected may replace it with the service's own instance when
	 * the two match, and the playlist manager broadcasts replace it after a load or an expansion.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the default theme value, which the
	 * share text uses as its last fallback.
	 */
	int defaultColor = -1;
	/**
	 * Ringtone request in flight across the permission dialogs, the system settings screen and the
	 * permission result. The code is 1 for ringtone, 2 for notification or 3 for alarm, and
	 * pendingRingtoneType holds the list row position. A value of -1 in either field means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting values only; applyToolbarTheme overwrites both. It tints the main controls with
	 * accentColor and the shuffle and repeat indicators with tintColor.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set on connection. bindPending is set as soon as bindService is called, so
	 * onStart does not bind twice before the connection arrives, and onStop unbinds when either
	 * flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * they start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Keeps the share entry in the options menu when set; otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Next visibility for the blinking current-time view; it is flipped on every blink tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so task callbacks
	 * post their dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It takes priority
	 * over autoPlayPending and is reset to -1 after its first use, so the track starts only once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service instance from the binder, refreshes the player views, then reconciles
		// the two playlists. If the service holds a non-empty list that matches this screen's
		// list, the local list is replaced by the service's. If the service list is empty or
		// missing, the service gets the local list instead. A non-empty service list belonging to
		// another screen is left alone, and any pending autoplay then runs.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service paused on this list restarts the blinking time, so the paused state shows
			// when the screen returns.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// On a match, the service's instance becomes the playlist field and the
					// adapter's list, so this screen, its rows and the service all share one
					// object.
					if (playlist.matches(servicePlaylist)) {
						// use the service's copy so the list reflects the current playback state
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service holds no tracks yet, so it is given this list without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// autoPlayTrack takes priority over autoPlayPending, and both are cleared after
				// use. Example: launched with AutoPlayTrack 4, the first connection plays index 4
				// and sets the field to -1, so a later reconnection does not restart that track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons reflect the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences first.
			updateModeIcons();
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it records the instance and calls setCurrentFile
	 * with audio_cache.dat before mergeAndDelete with this screen's Audio605071_cache.dat. On
	 * disconnect it drops the cache listener.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio605071_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// toggles the current time display while playback is paused
	private TitleBlinker blinkTitle = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			// Runs on each TitleBlinker tick; it does nothing until the time view has been looked
			// up.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Repeating one-second position update. Each run copies the service position into the seek bar
	 * and the time label, and posts itself again only while the service is playing, so it stops by
	 * itself on pause or stop. updatePlayerUi is what starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet; the label then shows 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Audio605071.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. With a title, any present album, artist and year go in
	 * parentheses in that order, and a streamable item also adds its URL. Example: title Song,
	 * album Live, no artist and year 1999 gives "Song (Live, 1999)". Without a title only the URL
	 * is used; with neither, an empty string goes into the listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				// The year comes from the item's extra field.
				String year = audioItem.extra;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// A streamable item also carries its URL, so the shared text includes the stream
				// address.
				if (audioItem.isStreamable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
				text = title;
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return getString(com.dalsanix.dj.remix.R.string.listening_to, text);
	}

	/**
	 * Stores the request first, then acts on the storage permission. If it is granted, the sound
	 * is set at once, mapping codes 1, 2 and 3 to the RingtoneManager ringtone, notification and
	 * alarm types, and the pending values are cleared. If not, the user is asked, through a
	 * confirm dialog first when a rationale should be shown, and onRequestPermissionsResult
	 * finishes the job with the stored values.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (PackageManager.PERMISSION_GRANTED !=
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(com.dalsanix.dj.remix.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code doubles as the permission request code,
										// so onRequestPermissionsResult can tell the three sound
										// types apart.
										ActivityCompat.requestPermissions(
												Audio605071.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, or any other button, abandons the stored request.
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							// Dismissing the dialog also abandons the stored request.
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				// Other codes set nothing; the pending values are cleared either way.
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks Audio605071_PlaylistManager to load the saved Audio605071_playlist.json, with the
	 * answer arriving as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate and
	 * onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 when a track info dialog
	 * was open.
	 */
	private void refreshPlaylist(long maxAgeMilliseconds) {
		final Intent loadIntent = new Intent("com.dalsanix.dj.remix.Audio605071.PlaylistManager.action.LOAD", null, this,
				Audio605071_PlaylistManager.class);
		loadIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", "Audio605071_playlist.json");
		loadIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	// fills the track info fields for a stream, using its server metadata when available
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		// StreamMetadata.empty() is compared by identity, so only null or that shared empty
		// instance takes the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: an item titled Radio with the metadata title Now On gives Radio, two line
			// breaks, then Now On; an empty metadata title leaves just Radio.
			trackInfoTitle = metadata.getTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
			// Builds five lines separated by the system line separator: online or offline status,
			// current and unique listeners, peak, maximum, and bitrate. Any non-zero online value
			// counts as online.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream info carries no tags, so artist, album and year are cleared, and dialog 2 hides
		// their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path for stream metadata. The fetch state is cleared at once, and the dialog switch
	 * is posted to the main-thread handler: progress dialog 3 is removed, the fields are filled,
	 * the scroll offset is reset to the top, and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio605071.this.removeDialog(3);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio605071.this.showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in tintColor. SHUFFLE keeps the current drawable and
	 * uses accentColor to mark the mode as on.
	 */
	private void updateShuffleIcon(Playlist.PlaybackMode playbackMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (playbackMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a playback mode to the local list and to the service's list, shuffling each one when
	 * the mode is SHUFFLE. The service list is shuffled only when it is not equivalent to the
	 * local one, or when there is no local list. The method then redraws the rows and the icon,
	 * stores PLAYLIST_MODE, and shows the message if one is given; the options menu passes null to
	 * stay silent.
	 */
	private void setShuffleMode(Playlist.PlaybackMode playbackMode, String message) {
		if (playlist != null) {
			playlist.playbackMode = playbackMode;
			if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackMode = playbackMode;
			if (playbackMode == Playlist.PlaybackMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isEquivalentTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
		if (recyclerAdapter != null) {
			recyclerAdapter.notifyDataSetChanged();
		}
		updateShuffleIcon(playbackMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stores the enum name, which getSavedShuffleMode turns back into a mode with
				// valueOf.
				editor.putString("PLAYLIST_MODE", playbackMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in tintColor, ONE_TRACK switches to the repeat-one icon, and
	 * ALL_TRACKS keeps the repeat icon. Both active modes end up tinted with accentColor by the
	 * filter applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and to the local list, updates the icon, stores
	 * REPEAT_MODE, and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back or
	 * outside-touch dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play or pause: pause only when playing is true and the service is on
	 * this list. Both views are looked up lazily and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file the service
	 * maps it to exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null URL, or for the URL that last returned a bad status page.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Second permission route for the sound actions. It stores the request, and on OK opens the
	 * system screen that lets this package modify system settings, using request code 50.
	 * onActivityResult then moves on to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								settingsIntent.setData(Uri.parse("package:com.dalsanix.dj.remix"));
								Audio605071.this.startActivityForResult(settingsIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	// hands the (re)loaded playlist to the service, keeping the track it is currently on
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both a service and a new list exist. When the service already has a
		// list, the new one replaces it only if the old list is the playlist field itself or
		// matches the new list. A non-matching list from another screen is kept, and the method
		// returns early.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureLoaded();
				// Callers have usually set the playlist field to newPlaylist already, so this test
				// is true when the service holds some other instance.
				if (!oldPlaylist.isSameAs(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// Finds the playing track in the new list. The old list's index is trusted
					// when it points at the service's current item; otherwise the item is searched
					// by equality, then by URL. Example: the old index 2 no longer matches, and
					// the playing item's URL is at index 5 in the new list, so the new list's
					// current index becomes 5.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's play state is copied, so the rows show the right state for the new
				// list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses a single Toast, so a quick second message replaces the text of the first; empty
	 * messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 derives the accent from the toolbar theme's primary color; if no theme
	 * attribute resolves, the previous accentColor stays. tintColor is the theme's off-variant of
	 * the accent. The accent goes to play, pause, previous, next, the title and both time labels,
	 * and the tint goes to shuffle and repeat.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getOffColor(ThemeUtils.getThemeFor(this, toolbarThemeId), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order: storage mounted, a list present, a valid position, not a live stream, and
	 * for the ringtone type a phone radio. Each failure shows a long toast. On success,
	 * SetRingtoneService receives the item, the list folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without a phone radio can still set notification and alarm sounds.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local cursor first, so the rows show the choice even without a service. Playback
	 * needs an adapter row at that index and a service; the list is then handed over, and a play
	 * intent carries TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached view makes updatePlayerUi take the title from the service again.
			titleView = null;
			// Not bound yet: bind with the play intent and leave the UI refresh to
			// onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException, and callers pass only the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}

	/**
	 * statusText mirrors the shown title. It is saved in the instance state and compared with
	 * no_track to decide whether the title may be overwritten.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Rebuilds the list from the resource arrays. An empty template holding the folder, the saved
	 * modes and this class name as its id is published through setCurrentPlaylist before the
	 * EXPAND intent, which names the four arrays and asks for a save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED, which also stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.dalsanix.dj.remix.Audio605071.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio605071_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.folder = "Audio605071/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio605071_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio605071_track_files);
		expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio605071_track_titles);
		expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio605071_track_descriptions);
		expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio605071_track_types);
		expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", "Audio605071_playlist.json");
		expandIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Attaches the list to the view. It creates the adapter on first use, with this activity as
	 * row and menu callback, and otherwise swaps the new list in; it then restores the scroll
	 * position. Autoplay runs only when the service isStarted, or when it is paused on a different
	 * list, so a paused session of this list is not restarted.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio605071));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// The requested track is consumed even when it does not play. Example: AutoPlayTrack
			// 3, with a service that is not started and is paused on this list, plays nothing, yet
			// the field still becomes -1.
			if (0 <= autoPlayTrack) {
				final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStarted() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStarted() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was requested, so autoPlayPending is left unchanged.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preference file shared by the audio screens for shuffle and repeat modes; the scroll
	 * position uses the activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalsanix.dj.remix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode is preferred. Because getSavedRepeatMode falls back to OFF whenever the
	 * preferences exist, the list, service and OFF fallbacks here are reached only when the
	 * preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored mode first, then the list, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.PlaybackMode getShuffleMode() {
		Playlist.PlaybackMode playbackMode = getSavedShuffleMode();
		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.playbackMode;
			} else if (audioService != null) {
				playbackMode = audioService.getPlaybackMode();
			} else {
				playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.PlaybackMode getSavedShuffleMode() {
		Playlist.PlaybackMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the saved first row, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
	 * the list's play state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The gate for service events: true only when the service holds a list that matches this
	 * screen's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the check
	 * passes.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
	 * a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null &&
				TelephonyManager.PHONE_TYPE_NONE == telephonyManager.getPhoneType()) {
			hasPhone = false;
		}
		return hasPhone;
	}

	private void startBlink() {
		if (blinkTitle != null) {
			blinkTitle.start();
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh entry's action view shows the progress indicator. Without the entry,
	 * the request is parked in progressStartPending.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Also drops any request still parked in progressStartPending.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	/**
	 * Syncs the player bar with the service. When the service is on this list, the seek bar is
	 * enabled; with a track it gets the duration as its maximum, the current position, both time
	 * labels and the title, and the one-second updater starts if playing. Otherwise everything
	 * resets to 0:00 and no_track, and the rows are redrawn.
	 */
	private void updatePlayerUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// placeholder is, so a now-playing text set by a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTrackName());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						progressBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				// A user drag seeks only while this list is playing, though the label follows the
				// thumb either way. Programmatic setProgress calls arrive with fromUser false and
				// are ignored.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the list through the manager's static setCurrentPlaylist, then asks the manager to
	 * write it to Audio605071_playlist.json.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.dalsanix.dj.remix.Audio605071.PlaylistManager.action.SAVE", null, this,
				Audio605071_PlaylistManager.class);
		saveIntent.putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILENAME", "Audio605071_playlist.json");
		Audio605071_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stops blinking and leaves the time visible, so the label never stays hidden mid-blink.
	 */
	private void resetBlink() {
		if (blinkTitle != null && currentTimeView != null) {
			blinkTitle.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
	 * playing.
	 */
	@Override
	public final void onItemClicked(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id for the action and its item id for the row position, which
	 * onContextItemSelected reads back. Group 6 is track info, 1 is ringtone (only when
	 * hasPhoneService), 2 is notification, 3 is alarm and 4 is share. An invalid position or a
	 * missing list adds nothing.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio605071_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
	 * grant and a stored request, it continues to the storage step; without the grant, the request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((-1 != pendingRequestCode) &&
						(-1 != pendingRingtoneType)) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar. Play hands the list to the service and plays the list's current
	 * index. Previous and next go to the service when it plays this list; otherwise only the local
	 * cursor moves and the rows redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == com.dalsanix.dj.remix.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.dalsanix.dj.remix.R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == com.dalsanix.dj.remix.R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == com.dalsanix.dj.remix.R.id.prev) {
			// isPlayingThisPlaylist also guarantees that audioService is non-null here.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.dalsanix.dj.remix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.dalsanix.dj.remix.R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.dalsanix.dj.remix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.dalsanix.dj.remix.R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so this toggle turns it off.
			Playlist.PlaybackMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(com.dalsanix.dj.remix.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(com.dalsanix.dj.remix.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.dalsanix.dj.remix.R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalsanix.dj.remix.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalsanix.dj.remix.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalsanix.dj.remix.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id holds the row position and the group id holds the action. 6 opens progress
	 * dialog 3, whose onPrepareDialog starts the info fetch; 1 to 3 set a sound after the
	 * write-settings grant and then the storage grant; 4 shares; 11 downloads and then plays; 12
	 * queues a download; 13 cancels it; 14 and 15 play; 16 pauses; 17 stops; 18 rewinds; 19
	 * deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int menuAction = item.getGroupId();
		switch (menuAction) {
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					// The write-settings grant comes first; without it, the settings-screen route
					// runs and resumes in onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// Exactly one of a toast or a share chooser follows: the error message for a
					// missing list or item, otherwise the send intent.
					int messageResId = -1;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String itemTitle = buildListeningText(audioItem);
							if (itemTitle.length() == 0) {
								itemTitle = getString(R.string.listening_to,
										ThemeManager.getThemeName(this, defaultColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
						} else {
							messageResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						messageResId = R.string.error_no_playlist;
					}
					if (messageResId != -1) {
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Applies only to downloadable, non-live items. It builds a play intent for this row
			// carrying the list id, the manager's action prefix, the title and a pending load
			// intent for this screen's list. The play intent is wrapped in a PendingIntent and
			// handed to the cache download as its autoplay action.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.source.isLive()) {
						// Fresh request codes keep this PendingIntent and the load one from
						// matching earlier ones, which the system would otherwise reuse.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalsanix.dj.remix.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.dalsanix.dj.remix.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_MANAGER_PREFIX",
								Audio605071_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalsanix.dj.remix.extra.TITLE", title);
						}
						Intent loadIntent = Audio605071_PlaylistManager.createLoadIntent(this,
								"Audio605071_playlist.json");
						playIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Calls the bound cache service directly; without it, the same
							// download goes out as a DOWNLOAD intent with the URL and autoplay
							// extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.dalsanix.dj.remix.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.dalsanix.dj.remix.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the service plays this list and the row is
				// selectable.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Rewinds a row. When the service plays this list, it seeks to 0 and clears the row's
			// saved progress; otherwise only the saved progress is cleared, if the cache service
			// is bound. The rows are redrawn when anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean sendChanged = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						sendChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						sendChanged = true;
					}
					if (sendChanged) {
						final RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.url);
						} else {
							Intent clearCacheIntent = new Intent("com.dalsanix.dj.remix.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							clearCacheIntent.putExtra("com.dalsanix.dj.remix.extra.FROM_URI", audioItem.url);
							startService(clearCacheIntent);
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
	 * Builds the screen in this order: toolbar title, music controls inflated from the stub,
	 * button listeners, the list view, restored state, the autoplay extra, then the list source,
	 * volume stream, ads, display rotation and toolbar colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.dalsanix.dj.remix.R.string.Audio605071_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (null == view) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(com.dalsanix.dj.remix.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = ThemeManager.getDefaultTheme(this);
		}
		// Local flag that is also set when a fetch was interrupted, so the saved list is requested
		// below with a max age of 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingTrackInfo = true;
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
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent appLaunchingIntent = getIntent();
		if (appLaunchingIntent != null) {
			autoPlayTrack = appLaunchingIntent.getIntExtra("AutoPlayTrack", -1);
			appLaunchingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is idle, an expandable list is loaded from its saved copy, with max
		// age 0 when an info dialog was open and 24 hours otherwise; a fixed list is built from
		// the resource arrays and shown at once. While the manager is busy, the pending broadcast
		// brings the list. In that case only a fresh start recomputes expandability, and an
		// expansion in progress shows the refresh animation.
		if (!Audio605071_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio605071_track_types, R.array.Audio605071_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				refreshPlaylist((!(showingTrackInfo || this.showingTrackInfo)) ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.folder = "Audio605071/playlist_2";
				Playlist.Builder resourceBuilder = builder.withResources(this,
						R.array.Audio605071_track_files,
						R.array.Audio605071_track_titles,
						R.array.Audio605071_track_descriptions,
						R.array.Audio605071_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playbackMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio605071_track_types, R.array.Audio605071_track_files);
				refreshNeeded = this.playlistExpandable;
			}
			if (Audio605071_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys then adjust the music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(com.dalsanix.dj.remix.R.id.contentAdLayout);
		AdManager.load(this, adContainer);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs. Dialog 2 is track info, and its inflated view is kept in trackInfoView for
	 * onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown during a fetch;
	 * cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.dalsanix.dj.remix.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Closing the dialog either way clears the flag, so it is not restored
							// after recreation.
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The refresh entry stays only when refreshNeeded is set; a parked animation request then
	 * starts, now that the entry exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.dalsanix.dj.remix.R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(com.dalsanix.dj.remix.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.dalsanix.dj.remix.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.dalsanix.dj.remix.R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(com.dalsanix.dj.remix.R.id.contentAdLayout);
		AdManager.load(this, adContainer);
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track scrolls to the service's current item when this list is playing or
	 * paused. refresh saves the scroll position and re-expands the list. The repeat and shuffle
	 * entries set modes without a toast, and stop sends a stop intent.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track:
				if (isPlayingThisPlaylist() && (audioService.isPlaying() || audioService.isPaused())) {
					layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
				} else {
					Toast.makeText(this, com.dalsanix.dj.remix.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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
			// The share text prefers the service's current track name, plus its URL for streams,
			// then the list's current item through buildListeningText, and finally the theme name.
			// Example: a service playing the stream Radio One gives listening_to with Radio One, a
			// space and the stream URL.
			case R.id.share: {
				String itemTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getCurrentTrackName();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						itemTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStreamable()) {
						if (itemTitle.length() > 0) {
							itemTitle += " ";
						}
						itemTitle += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					itemTitle = buildListeningText(playlist.getCurrentItem());
				}
				if (itemTitle.length() == 0) {
					itemTitle = getString(R.string.listening_to,
							ThemeManager.getThemeName(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and the list state every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * fetch for gettingTrackInfoItem, and that fetch ends by posting either dialog 2 or a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section hides its heading, line and text together when its value
				// is empty, so stream info shows only the title, the trackInfoShoutcast block and
				// the description.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title falls back to the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(com.dalsanix.dj.remix.R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// restore the scroll position once the dialog is laid out
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null) {
					// Live streams query the status page unless its URL last failed; a failed URL
					// shows the dialog with empty metadata instead.
					if (audioItem.source.isLive()) {
						if (isNewHtml(audioItem.url)) {
							gettingTrackInfoItem = audioItem;
							UrlMetadataTask.Callback streamCallback = new UrlMetadataTask.Callback() {
								@Override
								public void onMetadata(StreamMetadata metadata) {
									showTrackInfo(audioItem, metadata);
								}
								@Override
								public void onError(String url, int code) {
									// Only these two error codes mark the URL as bad.
									if (code == UrlMetadataTask.ERROR_BAD_HTML || code == UrlMetadataTask.ERROR_NO_STATUS_PAGE) {
										lastBadHtml = url;
									}
								}
							};
							UrlMetadataTask urlTask = new UrlMetadataTask(streamCallback);
							trackInfoTask = urlTask;
							urlTask.execute(audioItem.url);
							break;
						}
						showTrackInfo(audioItem, StreamMetadata.empty());
						break;
					}
					gettingTrackInfoItem = audioItem;
					// Shared callback for file tracks. Null tags or a missing description fall
					// back to the item's own values, the task state is cleared, and the switch
					// from dialog 3 to dialog 2 is posted to the main thread.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackTags tags) {
							final String title = tags != null ? tags.title : null;
							final String album = tags != null ? tags.album : null;
							final String artist = tags != null ? tags.artist : null;
							final String year = tags != null ? tags.year : null;
							final String description = tags != null && tags.description != null
									? tags.description : audioItem.description;
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio605071.this.removeDialog(3);
										// Example: tags with an empty title, for an item titled
										// Track 1, show Track 1.
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Audio605071.this.showDialog(2);
									}
								});
							}
						}
					};
					// Bundled assets are read through an AssetFileDescriptor under the list
					// folder; any other URL goes to RemoteMetadataTask.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = audioItem.url;
							// A list still loading after a restore has this screen's folder.
							String playlistFolder = playlist != null ? playlist.folder : "Audio605071/playlist_2";
							// Example: the folder Audio605071/playlist_2 and the URL a.mp3 open
							// Audio605071/playlist_2/a.mp3; an empty folder leaves the URL as it
							// is.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetPath;
							}
							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio605071.this.removeDialog(3);
										Toast.makeText(
												Audio605071.this,
												R.string.unable_to_get_track_info,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						break;
					}
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(audioItem.url);
					break;
				}
				// With no item to look up, the progress dialog is dropped and failure is reported.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(
									Audio605071.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the radio entries that match the current shuffle and repeat modes before the menu
	 * shows; any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.PlaybackMode shuffleMode = null;
		MenuItem submenuItem = menu.findItem(com.dalsanix.dj.remix.R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) ?
						com.dalsanix.dj.remix.R.id.shuffle_mode_off : com.dalsanix.dj.remix.R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(com.dalsanix.dj.remix.R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = com.dalsanix.dj.remix.R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = com.dalsanix.dj.remix.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.dalsanix.dj.remix.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones requestStoragePermissionAndSet passed, and a grant sets the sound
	 * for the stored row position. The pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Back from the background with an expandable list, the ad is refreshed and the manager's
	 * status picks the next step. EXPANDED re-runs the expansion, and SAVED reloads the saved copy
	 * with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio605071_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// check for playlist updates
				refreshPlaylist(86400000L);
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
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The description scroll offset is read from the live
	 * dialog only while it is showing; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless already bound or binding, then registers
	 * three local receivers: service state, ringtone results and playlist manager results. Each
	 * receiver is created only when null, and onStop nulls them, so each start registers each
	 * receiver exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.dalsanix.dj.remix.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalsanix.dj.remix.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalsanix.dj.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalsanix.dj.remix.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalsanix.dj.remix.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalsanix.dj.remix.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio605071.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalsanix.dj.remix.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio605071.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio605071.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Reverses onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache task, and unbinds when bound or still binding. It then
	 * unregisters the receivers, drops cached views so they are looked up again, and stops the
	 * refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Audio605071_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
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
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A toolbarColor of -1 leaves the controls background alone. The accent is applied either way,
	 * and -1 there means it is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalsanix.dj.remix.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new list with the stored
	 * modes and update the service, adapter and icons; LOADED also saves the list and may start
	 * blinking. NOT_LOADED falls back to expanding the resources. An ERROR with status
	 * ERROR_EXPANDING stops the refresh animation, and PlaylistStatus.valueOf throws on an unknown
	 * status string.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// true when the service is already using this playlist
				boolean playlistChanged = true;
				// Example: if the service is playing another screen's list, this test leaves the
				// flag false, and that list is kept by updateServicePlaylist and not replaced
				// below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playlistChanged = false;
				}
				final Playlist.RepeatMode repeatMode = Audio605071.this.getRepeatMode();
				final Playlist.PlaybackMode shuffleMode = Audio605071.this.getShuffleMode();
				final Playlist newPlaylist = Audio605071_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					Audio605071.this.updateServicePlaylist(playlist);
					Audio605071.this.refreshAdapter();
					Audio605071.this.updateModeIcons();
					Audio605071.this.savePlaylist();
					if (playlistChanged) {
						// audioService is non-null here, because a null service leaves
						// playlistChanged false.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					Audio605071.this.updatePlayerUi();
					// A service paused on the new list restarts the blinking time.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayState.Paused) {
						Audio605071.this.startBlink();
					}
				}
				return;
			}
			if ("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio605071.this.expandPlaylist();
				return;
			}
			if ("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// true when the service is already using this playlist
				boolean playlistChanged = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playlistChanged = false;
				}
				final Playlist.RepeatMode repeatMode = Audio605071.this.getRepeatMode();
				final Playlist.PlaybackMode shuffleMode = Audio605071.this.getShuffleMode();
				final Playlist newPlaylist = Audio605071_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					Audio605071.this.updateServicePlaylist(playlist);
					Audio605071.this.refreshAdapter();
					Audio605071.this.updateModeIcons();
					// Same hand-over as for a loaded list. This path does not save, because the
					// expansion was asked to save itself.
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no list arrived, so the progress indicator does not stay on.
				Audio605071.this.stopRefreshAnimation();
				return;
			}
			if ("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.dalsanix.dj.remix.Audio605071.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringStatus = intent.getStringExtra("com.dalsanix.dj.remix.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio605071.this.stopRefreshAnimation();
							break;
						default:
							break;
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
	 * Applies service broadcasts to the player bar and ignores every one while the service plays
	 * another list. STATE_CHANGED maps each play state to buttons, blink and title, then redraws
	 * the rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
	 * ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dalsanix.dj.remix.broadcast.STATE_CHANGED".equals(action)) {
				String stringState = intent.getStringExtra("com.dalsanix.dj.remix.extra.STATE");
				intent.getIntExtra("com.dalsanix.dj.remix.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayState.valueOf(stringState)) {
					// Preparing already shows the pause button and starts the time from 0:00.
					case Preparing:
						if (audioService != null) {
							Audio605071.this.setTrackTitle(audioService.getCurrentTrackName());
						}
						Audio605071.this.updatePlayPauseButtons(true);
						Audio605071.this.resetBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						Audio605071.this.setCurrentTime("0:00");
						break;

					// Stopped clears a real title but leaves the no_track placeholder.
					case Stopped:
						Audio605071.this.resetProgress();
						Audio605071.this.updatePlayPauseButtons(false);
						Audio605071.this.resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio605071.this.setTrackTitle("");
						}
						break;

					case Playing:
						Audio605071.this.updatePlayerUi();
						Audio605071.this.updatePlayPauseButtons(true);
						Audio605071.this.resetBlink();
						break;

					// Paused shows the play button and blinks the time.
					case Paused:
						Audio605071.this.updatePlayPauseButtons(false);
						Audio605071.this.startBlink();
						break;

					default:
						break;
				}
				final RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalsanix.dj.remix.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.dalsanix.dj.remix.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					Audio605071.this.setCurrentTime(formatTime(seekPosition));
				}
				return;
			}
			if ("com.dalsanix.dj.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dalsanix.dj.remix.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a real text is
				// blanked instead, matching what the Stopped state does.
				if (title == null || title.length() == 0) {
					title = Audio605071.this.getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlayState.Stopped &&
						statusText != null && !statusText.equals(Audio605071.this.getString(R.string.no_track))) {
					title = "";
				}
				Audio605071.this.setTrackTitle(title);
				return;
			}
			if ("com.dalsanix.dj.remix.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.dalsanix.dj.remix.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalsanix.dj.remix.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio605071.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist, services and list view the task reads and updates.
		 */
		Audio605071 activity;

		/**
		 * Walks every row until cancelled. For each tracked URL it clears the downloaded flag when
		 * the file is gone or caching is not allowed, and turns a DOWNLOADED state into the flag
		 * or back into NONE. It also requeues QUEUED items when downloads are allowed, and marks
		 * PLAYING or STREAMING rows other than the current one as STOPPED. With a service, the
		 * current row then gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = ConnectivityUtils.isCacheAllowed();
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, every row is compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.ItemState.NONE);
									}
									changed = true;
								}
								CacheItem.ItemState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.ItemState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.enqueueDownload(audioItem.url);
									}
								} else if ((state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(url, CacheItem.ItemState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.ItemState playingState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.ItemState.STREAMING;
									} else {
										playingState = CacheItem.ItemState.PLAYING;
									}
								} else {
									// The player is neither playing nor paused, so the current
									// row's state is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.ItemState.PAUSED;
								}
								activity.audioCacheService.setItemState(url, playingState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.ItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter recyclerAdapter = activity.playlistView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
