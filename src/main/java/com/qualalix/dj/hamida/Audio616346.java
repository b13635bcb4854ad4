/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of the tracks. onStart binds both services and
 * registers local broadcast receivers. After that, service callbacks and broadcasts keep the seek
 * bar, title, play and pause buttons and list rows up to date. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio616346_PlaylistManager running as a service, which hands the result back through its static
 * current playlist plus a broadcast. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's playlist. Row context menus set ringtones
 * after permission checks, share a track, show track metadata in dialogs and manage cache
 * downloads.
 */
package com.qualalix.dj.hamida;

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
 * Acts as the click listener for the playback controls, and as both the row click and context menu
 * listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audio616346 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" setting.
	 */
	private static AndromoActivity.ActivityThemeHelper parentChecker = new AndromoActivity.ActivityThemeHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects and cleared when it disconnects; onStop decides whether
	 * to unbind from serviceBound, not from this flag.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, or onCreate
	 * restores them from the saved bundle, and onPrepareDialog hides any section whose text is
	 * null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is set by context group 6, used by onPrepareDialog
	 * for dialog 3, cleared by showTrackInfo or on cancel, and saved under "GettingTrackInfo" so a
	 * recreated activity can resume the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata task now running; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataLoadTask metadataTask;
	/**
	 * A live item whose url equals this value skips the stream metadata task and shows empty info;
	 * the value is saved and restored under "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is pending, the first track is played once both the playlist
	 * and the service are present.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu state: refreshMenuItem exists only after onCreateOptionsMenu, refreshSpinning
	 * remembers a spinner request made before then, and needRefreshAction decides whether the
	 * refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is wanted; cleared by the dialog's OK and cancel handlers and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusListener playlistTaskRunner;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves the app name resource; the share actions use it for their
	 * fallback text.
	 */
	int defaultTitleRes = -1;
	/**
	 * Codes 1, 2 and 3 select ringtone, notification and alarm, and the type field holds the
	 * playlist row index. -1 in either field means no request is pending, and both are kept across
	 * the asynchronous permission and settings screens.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColors once the toolbar theme or swatch is known.
	 */
	private int activeIndicatorColor = 0xdfffffff;
	private int inactiveIndicatorColor = 0xdfffffff;
	/**
	 * serviceBindRequested stops onStart from binding again while a bind is still under way;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick, so the elapsed time view alternates between shown and hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it run on the UI thread
	 * even when showTrackInfo is called from elsewhere.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, with -1 for none. Whichever of
	 * onServiceConnected or refreshList first has both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; a null result leaves audioService
			// null, and the checks below then skip the playlist sync.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlist sync, so the controls reflect whatever the
			// service is already doing.
			updateServiceUi();
			if (null != audioService && isPlayingCurrentTrack()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (null != blinker) {
						blinker.start();
					}
				}
			}
			if (null != playlist && null != audioService) {

				Playlist activePlaylist = audioService.getPlaylist();
				// A service without tracks adopts the local playlist as is.
				if (null == activePlaylist || 0 == activePlaylist.size()) {

					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(activePlaylist)) {

					// The same list is already active in the service, so the service's instance
					// replaces the local one. From here on both share one object, so index and
					// state changes made by the service show in the adapter.
					playlist = activePlaylist;

					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				// The autoplay request is handled here when the service connects after the
				// playlist exists; refreshList handles the opposite order.
				if (autoPlayTrack >= 0) {
					final int trackIndex = autoPlayTrack;
					playTrack(trackIndex);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					pendingAutoPlay = false;
					playTrack(0);
				}
			}
			// The indicators are read from the stored preferences, not from the service's
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connection the cache file is set, the activity's own cache file is merged in, and
			// CacheSyncTask is started to reconcile cache records against files and playback.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio616346_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio616346.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Clears the reference to the cache status listener once the cache service goes away.
			playlistTaskRunner = null;
		}
	};

	// Toggles the elapsed time view on every tick while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
	 * on pause or stop and updateServiceUi must start it again.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					final int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the time text then reads 0:00.
					if (-1 != seekPosition) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; album "B" alone gives "Song (B)". A remote item gets a space and its
	 * url appended, and an item without a title falls back to its url alone, or to nothing. The
	 * result is then formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artistName = item.artist;
				String albumTitle = item.album;
				String albumYear = item.year;
				boolean hasArtist = null != artistName && artistName.length() > 0;
				boolean hasAlbum = null != albumTitle && albumTitle.length() > 0;
				boolean hasYear = null != albumYear && albumYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artistName;
						if (hasAlbum) {
							title += ", " + albumTitle;
						}
						if (hasYear) {
							title += ", " + albumYear;
						}
					} else if (hasAlbum) {
						title += albumTitle;
						if (hasYear) {
							title += ", " + albumYear;
						}
					} else if (hasYear) {
						title += albumYear;
					}
					title += ")";
				}
				if (item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					nowPlaying = title;
				}
			} else {
				String uri = item.url;
				if (null != uri && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores code and row first because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads them back. When storage access is missing, a
	 * rationale dialog or a direct request follows, using the same code 1 to 3; when it is
	 * granted, the ringtone is set at once.
	 */
	private void requestRingtonePermissionAndSet(final int requestCode, final int currentContextMenuItem) {
		permissionRequestCode = requestCode;
		permissionRequestType = currentContextMenuItem;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's positive button asks for the permission; the negative
				// button and cancelling both clear the pending request.
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio616346.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:

								permissionRequestCode = -1;
								permissionRequestType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio616346.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps the request code to a RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm; any other code sets nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					setRingtone(currentContextMenuItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(currentContextMenuItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(currentContextMenuItem, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.LOAD", null,
				this, Audio616346_PlaylistManager.class);
		loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616346_playlist.json");
		loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(loadIntent);
	}

	/**
	 * Receives the fetched metadata and clears the task state at once, then posts the UI work to
	 * the main thread. There it removes progress dialog 3, fills the trackInfo fields and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (null != uiHandler) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					// The info is compared by reference with the result of ShoutcastInfo.empty();
					// only other objects produce the station status and listener lines.
					if (null != info && info != ShoutcastInfo.empty()) {
						final int status = info.status;
						final int currentListeners = info.currentListeners;
						final int uniqueListeners = info.uniqueListeners;
						final int peakListeners = info.peakListeners;
						final int maxListeners = info.maxListeners;
						final int bitrate = info.bitrate;
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getName().length() > 0) {
							// With a station name the dialog title becomes the track title, a
							// blank line, then the name, since two line separators are joined.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo = getString(status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, new Object[]{
										Integer.valueOf(currentListeners),
										Integer.valueOf(uniqueListeners)
								}) + lineSeparator +
								getString(R.string.metadata_peak_listeners, new Object[]{
										Integer.valueOf(peakListeners)
								}) + lineSeparator +
								getString(R.string.metadata_max_listeners, new Object[]{
										Integer.valueOf(maxListeners)
								}) + lineSeparator +
								getString(R.string.metadata_bitrate, new Object[]{
										Integer.valueOf(bitrate)
								});
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for items shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastFailedUrl(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL and any other mode
	 * reset the shuffle icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (null != button) {
			int indicatorColor;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = inactiveIndicatorColor;
					break;
				case SHUFFLE:
					indicatorColor = activeIndicatorColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = inactiveIndicatorColor;
					button.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the list,
	 * stores the mode under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reorders the local list right away, so the adapter must
				// redraw every row.
				playlist.shuffle();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		final Playlist activePlaylist = (null != audioService ? audioService.getPlaylist() : null);
		if (null != activePlaylist) {
			activePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when hasSameOrder says it differs from the local
			// one. When both are one object, as after onServiceConnected, it was already shuffled
			// just above and is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !activePlaylist.hasSameOrder(playlist))) {
				activePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences2();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// commit writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (null != button) {
			int indicatorColor;
			switch (mode) {
				case OFF:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = inactiveIndicatorColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = activeIndicatorColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorColor = activeIndicatorColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = inactiveIndicatorColor;
					button.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so the next track change follows the new mode; the mode is
	 * stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPreferences2();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String msg, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(okListener).setNegativeButton(okListener).setOnCancelListener(cancelListener);
		final AlertDialog msgDialog = builder.create();
		msgDialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and while the service holds this playlist;
		// otherwise play is shown.
		boolean showPause = (playing && isPlayingCurrentTrack());
		if (null == playButton) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null url or one equal to lastFailedUrl, and true otherwise.
	 */
	private boolean isNotLastFailedUrl(String uri) {
		return null != uri && !uri.equals(lastFailedUrl);
	}

	/**
	 * Opens the system screen that grants write-settings access to this package, with request code
	 * 50. onActivityResult then continues into requestRingtonePermissionAndSet with the stored
	 * code and row.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int currentContextMenuItem) {
		permissionRequestCode = requestCode;
		permissionRequestType = currentContextMenuItem;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
						startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		});
	}

	/**
	 * Merges a freshly loaded playlist with what the service is playing, then hands it to the
	 * service. Callers set the field before calling, so isEqualTo compares the service's list with
	 * the new list itself.
	 */
	private void applyPlaylistState(Playlist playlist) {
		if (null != audioService && null != playlist) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (null != activePlaylist) {
				Playlist.ensureInitialized();
				if (!activePlaylist.isEqualTo((Object) this.playlist)) {
					// A service list that matches neither the old nor the new list belongs to
					// another playlist, so it is left untouched and nothing is handed over.
					if (!activePlaylist.matches(playlist)) {
						return;
					} else {
						int activeItemNo = activePlaylist.getCurrentIndex();
						int activeItemNoInNewPlaylist;

						// The service's own index is trusted only when its slot still holds the
						// playing item. Otherwise the playing item is searched for in the new
						// list, first as an item and then by url. Example: the index says 4 but
						// the playing item now sits at 7, so the new list's current index becomes
						// 7.
						if (-1 == activeItemNo || !AudioItem.isSameItem(activePlaylist.getItem(activeItemNo), audioService.getCurrentItem())) {
							AudioItem activeItem = audioService.getCurrentItem();
							if (null != activeItem) {
								activeItemNoInNewPlaylist = playlist.indexOf(activeItem);
								if (-1 == activeItemNoInNewPlaylist) {
									activeItemNoInNewPlaylist = playlist.indexOfUrl(activeItem.url);
								}
							} else {
								activeItemNoInNewPlaylist = -1;
							}
						} else {
							activeItemNoInNewPlaylist = activeItemNo;
						}
						// An index of -1 or one out of range leaves the new list's current index
						// unchanged.
						if (playlist.isValidIndex(activeItemNoInNewPlaylist)) {
							playlist.setCurrentIndex(activeItemNoInNewPlaylist);
						}
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Reuses one Toast instance and updates its text, so each new message replaces the last one
	 * shown; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means none was supplied, so the text color of the toolbar theme becomes the
	 * active color when that theme resolves. If it does not resolve, the previous active color
	 * stays.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (-1 == swatchColor) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != themeId) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
				activeIndicatorColor = swatchColor;
			}
		} else {
			activeIndicatorColor = swatchColor;
		}
		// Inactive starts equal to active and is replaced by a theme-derived color when the
		// toolbar theme resolves.
		inactiveIndicatorColor = activeIndicatorColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != themeId) {
			inactiveIndicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), activeIndicatorColor);
		}
		ImageView button = (ImageView) this.findViewById(R.id.play);
		if (null != button) {
			button.setColorFilter(activeIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) this.findViewById(R.id.pause);
		if (null != button) {
			button.setColorFilter(activeIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (null != titleText) {
			titleText.setTextColor(activeIndicatorColor);
		}
		TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (null != currentTimeText) {
			currentTimeText.setTextColor(activeIndicatorColor);
		}
		button = (ImageView) this.findViewById(R.id.prev);
		if (null != button) {
			button.setColorFilter(activeIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) this.findViewById(R.id.next);
		if (null != button) {
			button.setColorFilter(activeIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator recolor them for the actual modes.
		button = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setColorFilter(inactiveIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setColorFilter(inactiveIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		currentTimeText = (TextView) this.findViewById(R.id.time_total);
		if (null != currentTimeText) {
			currentTimeText.setTextColor(activeIndicatorColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
	 * phone radio when the type is ringtone. The first failed check shows its own toast; passing
	 * all hands item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int itemNo, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (null != playlist) {
				AudioItem item = (playlist.isValidIndex(itemNo) ? playlist.getItem(itemNo) : null);
				if (null != item) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes itemId current, then has the service play it. The item is taken from the adapter,
	 * which must share indices with the playlist. Without a service or an item nothing is sent.
	 */
	private void playTrack(int itemId) {
		if (null != playlist) {
			playlist.setCurrentIndex(itemId);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (null != adapter ? adapter.getItem(itemId) : null);
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", itemId);
			this.startService(intent);
			// Clearing titleView forces setTitleText to look the view up again.
			titleView = null;
			// Binding here covers a click made before onStart's bind finished or after an unbind;
			// otherwise the UI is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the localized name for the three ringtone types and throws IllegalArgumentException
	 * for any other type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(resourceId);
	}

	private void setTitleText(String text) {
		// statusText is kept even when the view is missing; other code compares it with the
		// no_track string, and it is saved across recreation.
		statusText = text;
		if (null == titleView) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist without tracks, carrying folder, modes and id, through the manager's
	 * static slot. The service then fills it from the four resource arrays, saves it to the JSON
	 * file and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio616346_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		String playlistFileUri = "Audio616346/playlist_990459_580866_616346";
		playlistBuilder.folder = playlistFileUri;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
		Playlist originalPlaylist = playlistBuilder.build();
		Audio616346_PlaylistManager.setCurrentPlaylist(originalPlaylist);
		expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616346_track_files);
		expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616346_track_titles);
		expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616346_track_descriptions);
		expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616346_track_types);
		expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616346_playlist.json");
		expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		// Starts the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an
		// expanding error stops it.
		this.updateRefreshMenu();
	}

	/**
	 * The adapter is created on first use and reused later, and the saved "listIndex" position is
	 * restored.
	 */
	private void refreshList() {
		if (null == recyclerView) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616346));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (null != prefs) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist;
				// the && binds tighter than ||, so a paused matching playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
					final int trackIndex = autoPlayTrack;
					playTrack(trackIndex);
				}
				// The pending row is cleared even when playback was not started, so it is used at
				// most once.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
					playTrack(0);
				}
			} else {
				// With no autoplay request pendingAutoPlay needs no reset, so the method returns
				// here.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * per-activity file that keeps list position and track.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.qualalix.dj.hamida.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; an unknown stored name makes valueOf throw. The
	 * playlist, service and OFF are consulted in that order only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPreferences2();
		if (null != prefs) {
			final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}

		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPreferences2();
		if (null != prefs) {
			final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}
		return shuffleMode;
	}

	private void savePlaybackState() {

		if (null != layoutManager) {
			// Returns -1 when no row is fully visible; 0 is stored then, so refreshList scrolls to
			// the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == index) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only checks that the service's playlist matches the local one; it does not look at whether
	 * playback is running.
	 */
	private boolean isPlayingCurrentTrack() {
		return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 write-settings access is granted at install, so true is returned; from
	 * 6.0 on the system is asked.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Starts the refresh progress at once, or remembers to start it when the menu item exists.
	private void updateRefreshMenu() {
		refreshSpinning = true;
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred spinner request.
	 */
	private void stopRefreshSpinner() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it.
	 */
	private void updateServiceUi() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isPlayingCurrentTrack()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's track title is written only when no title is shown yet or it
					// reads no_track, so newer broadcast text is kept.
					if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						this.setTitleText(audioService.getTrackTitle());
					}
					int newPosition = audioService.getPosition();
					if (-1 != newPosition) {
						seekBar.setProgress(newPosition);
						this.setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					this.setTotalTimeText(-1 != totalTime ? TimeFormatter.format(totalTime) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only touch changes seek, and only while the service is on this playlist; the
				// time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && null != audioService) {
							if (isPlayingCurrentTrack()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Service absent or busy with another playlist: every control is reset, blinking
				// stops and rows are redrawn so no row stays marked as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTitleText(this.getString(R.string.no_track));
				this.startBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.SAVE", null,
				this, Audio616346_PlaylistManager.class);
		saveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616346_playlist.json");
		Audio616346_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	// Stops the blinking of the elapsed time and leaves it visible.
	void startBlinking() {
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int itemNo) {
		// Negative positions are ignored.
		if (itemNo < 0) {
			return;
		}

		playTrack(itemNo);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemNo) {
		if (null != playlist && playlist.isValidIndex(itemNo)) {
			AudioItem item = playlist.getItem(itemNo);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemNo, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the allowed flag and a phone radio, matching the check
			// in setRingtone.
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, itemNo, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemNo, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemNo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemNo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio616346_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. Success resumes the stored request only when
	 * both values are set, and refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (-1 != permissionRequestCode && -1 != permissionRequestType) {
						requestRingtonePermissionAndSet(permissionRequestCode, permissionRequestType);
					}
				} else {
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes every control click by view id; each action needs the service, except prev and next
	 * without it.
	 */
	@Override
	public void onClick(View v) {
		if (null != v) {
			int viewId = v.getId();
			if (R.id.play == viewId) {
				if (null != audioService) {
					// The service gets the local playlist and plays its current index, or index 0
					// when no playlist exists.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistItemNo = (null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", playlistItemNo);
					intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (R.id.pause == viewId) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (R.id.stop == viewId) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (R.id.prev == viewId) {
				// With the service on this playlist it moves tracks itself. Otherwise only the
				// local pointer moves, and rows are redrawn to show the new current track.
				if (isPlayingCurrentTrack()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (R.id.next == viewId) {
				if (isPlayingCurrentTrack()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (R.id.indicator_shuffle == viewId) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					this.setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					this.setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (R.id.indicator_repeat == viewId) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 carries no row index, so the item is left to the superclass.
		int contextItem = item.getItemId();
		if (-1 == contextItem) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 first need write-settings access, then storage access. Each step that
			// must ask the user stores the request and resumes it from its result callback.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(1, contextItem);
					} else {
						this.requestWriteSettingsPermission(1, contextItem);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(2, contextItem);
					} else {
						this.requestWriteSettingsPermission(2, contextItem);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(3, contextItem);
					} else {
						this.requestWriteSettingsPermission(3, contextItem);
					}
				}
				break;
			// Shares the row's now-playing text as plain text, or shows a toast when the playlist
			// or item is missing.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					int errorMessageId = 0;
					if (null != playlist) {
						final AudioItem currentItem = playlist.getItem(contextItem);
						if (null != currentItem) {
							String nowPlaying = buildNowPlayingText(currentItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							errorMessageId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMessageId = R.string.error_no_playlist;
					}
					if (null != intent) {
						this.startActivity(intent);
					} else {
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (null != playlist) {
					AudioItem currentItem = playlist.getItem(contextItem);
					if (null != currentItem) {
						currentItem.type.isLive();
						// Stores the item and shows progress dialog 3; onPrepareDialog starts the
						// fetch for it.
						pendingItem = currentItem;
						showDialog(3);
					}
				}
				break;
			// Downloads the item and plays it afterwards. The play request travels as a
			// PendingIntent carrying row, playlist id, manager prefix, title and a second
			// PendingIntent that reloads the playlist.
			case 11:
				if (null != playlist) {
					AudioItem currentItem = playlist.getItem(contextItem);
					if (null != currentItem) {
						if (currentItem.isCacheable() && !currentItem.type.isLive()) {
							// Two fresh request codes from IdGenerator keep the two PendingIntents
							// distinct, since intents equal but for extras would otherwise share
							// one PendingIntent.
							final int requestCode = IdGenerator.next();
							Playlist sourcePlaylist = playlist;

							final String title = currentItem.title;
							Intent scheduledIntent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null, this, AudioService.class);
							scheduledIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", contextItem);
							scheduledIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
							if (null != sourcePlaylist) {
								scheduledIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", sourcePlaylist.id);
							}
							scheduledIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX", Audio616346_PlaylistManager.getPrefix());
							if (null != title && !title.isEmpty()) {
								scheduledIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", title);
							}
							Intent playlistBroadcast = Audio616346_PlaylistManager.createLoadIntent(this, "Audio616346_playlist.json");
							scheduledIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistBroadcast, 0));
							PendingIntent pendingResult = PendingIntent.getService(this, requestCode, scheduledIntent, 0);

							if (null != pendingResult) {
								// With the cache service bound the download is started directly;
								// otherwise a DOWNLOAD intent asks the service to start it with
								// autoplay.
								if (null != audioCacheService) {
									audioCacheService.download(currentItem.url, false, true, pendingResult);
								} else {
									Intent downloadIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", currentItem.url);
									downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", pendingResult);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download without autoplay, only for cacheable items that are not live
			// streams.
			case 12:
				if (null != playlist) {
					AudioItem currentItem = playlist.getItem(contextItem);
					if (null != currentItem) {
						if (currentItem.isCacheable() && !currentItem.type.isLive()) {
							if (null != audioCacheService) {
								audioCacheService.enqueueDownload(currentItem.url);
							} else {
								Intent downloadIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", currentItem.url);
								downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (null != playlist && null != audioCacheService) {
					AudioItem currentItem = playlist.getItem(contextItem);
					if (null != currentItem) {
						audioCacheService.cancelDownload(currentItem.url);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(contextItem);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			case 16:
				if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist())) {

					if (playlist.isCurrentIndex(contextItem)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist())) {

					if (playlist.isCurrentIndex(contextItem)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Restart: the playing row seeks to 0 and its saved cache progress is reset; for any
			// other row only the cache progress is reset, and only with the cache service bound.
			case 18:
				if (null != audioService && null != playlist) {
					boolean changed = false;
					boolean needToRestart = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem));
					if (needToRestart) {

						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {

							audioCacheService.setProgress(playlist.getUrl(contextItem), 0);
						}
						changed = true;
					} else if (null != audioCacheService) {

						audioCacheService.setProgress(playlist.getUrl(contextItem), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}

					}
				}
				break;
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (null != playlist) {
					AudioItem currentItem = playlist.getItem(contextItem);
					if (null != currentItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteFromCache(currentItem.url);
						} else {
							Intent removeIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", currentItem.url);
							startService(removeIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio616346_activity_title);

		// The control bar comes from a ViewStub; setting NO_ID keeps the inflated root's own id,
		// which onToolbarSwatchReady looks up as music_controls.
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (null != musicControls) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			if (null == inflatedControls) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (null != shuffleBtn) {
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (null != repeatBtn) {
			repeatBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == defaultTitleRes) {
			defaultTitleRes = AppUtils.getAppNameResId(this);
		}
		boolean showingTrackInfo = false;
		final Bundle restoredState = savedInstanceState;

		if (null != restoredState) {
			// Sets both field and local; the local becomes true as well when a metadata fetch was
			// pending, which affects the playlist age chosen below.
			this.showingTrackInfo = showingTrackInfo = restoredState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = restoredState.getString("LastBad7Html");
			pendingItem = (AudioItem) restoredState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				showingTrackInfo = true;
			}
			trackInfoTitle = restoredState.getString("TrackInfoTitle");
			trackInfoAlbum = restoredState.getString("TrackInfoAlbum");
			trackInfoArtist = restoredState.getString("TrackInfoArtist");
			trackInfoYear = restoredState.getString("TrackInfoYear");
			trackInfoShoutcast = restoredState.getString("TrackInfoShoutcast");
			trackInfoDescription = restoredState.getString("TrackInfoDescription");
			trackInfoScrollY = restoredState.getInt("TrackInfoScrollY", 0);
			statusText = restoredState.getString("StatusText");
			if (null != statusText) {
				this.setTitleText(statusText);
			}
			refreshSpinning = restoredState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = restoredState.getBoolean("NeedRefreshAction");
			playlistExpandable = restoredState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		// The launch extras are read only on first creation, so recreating the activity does not
		// autoplay again.
		if (null != intent && null == restoredState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, a second request is skipped; the
		// result arrives through PlaylistManagerReceiver.
		if (!Audio616346_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616346_track_types, R.array.Audio616346_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// The saved playlist may be up to 86400000 ms (24 hours) old; while track info was
				// showing or being fetched, 0 is passed.
				long maxAgeMilliseconds = ((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
				this.loadPlaylist(maxAgeMilliseconds);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				String playlistFileUri = "Audio616346/playlist_990459_580866_616346";
				playlistBuilder.folder = playlistFileUri;
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.withTracks(this, R.array.Audio616346_track_files, R.array.Audio616346_track_titles,
						R.array.Audio616346_track_descriptions, R.array.Audio616346_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.id = this.getClass().getName();
				playlist = loadedBuilder.build();
				this.refreshList();
			}
		} else {
			if (null == restoredState) {
				// Without saved state the expandable flag is recomputed, and the refresh action is
				// offered exactly when the list can expand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio616346_track_types, R.array.Audio616346_track_files);
			}

			if (Audio616346_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adWrapper = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adWrapper);
		WindowManager winMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display disp = winMgr.getDefaultDisplay();
		if (null != disp) {
			displayRotation = disp.getRotation();
		}

		// Theme colors for now; onToolbarSwatchReady applies the swatch once it is known.
		this.applyToolbarColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		LayoutInflater inflater = null;

		switch (id) {
			case 2:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the task and removes the dialog, so the next request
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != metadataTask) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		final boolean returnValue;

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			returnValue = true;
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			returnValue = true;
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, returnValue);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout wrapper = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, wrapper);
	}

	@Override
	protected void onDestroy() {
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (R.id.share == itemId) {
			String nowPlaying = "";
			if (null != audioService && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					nowPlaying = this.getString(R.string.listening_to, trackTitle);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (null != currentItem && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.url;
				}

			} else if (null != playlist) {
				final int itemNumber = playlist.getCurrentIndex();
				if (-1 != itemNumber) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			this.startActivity(intent);
		} else if (R.id.goto_current_track == itemId) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (R.id.shuffle_mode_on == itemId) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (R.id.shuffle_mode_off == itemId) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (R.id.repeat_mode_off == itemId) {
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (R.id.repeat_mode_single == itemId) {
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (R.id.repeat_mode_all == itemId) {
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (R.id.stop == itemId) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (R.id.refresh == itemId) {
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		} else
			handled = false;
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
		}
		boolean menuResult = handled;

		return menuResult;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (2 == id) {
			if (this.showingTrackInfo && null != trackInfoView) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != textView) {
					textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != header) {
						header.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != header) {
						header.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != header) {
						header.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != header) {
						header.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != header) {
						header.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != header) {
						header.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != header) {
						header.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != header) {
						header.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != header) {
						header.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// The scroll is posted so it runs after the dialog lays out its text;
							// before that the view could not scroll that far.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != header) {
						header.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (3 == id) {
			// For dialog 3 the fetch starts once the wait dialog appears; the task chosen depends
			// on the item type.
			AudioItem item = pendingItem;
			if (null != item) {
				if (item.type.isLive()) {
					// Live streams use StreamInfoTask, unless the url last failed, in which case
					// empty info is shown without a request.
					if (isNotLastFailedUrl(item.url)) {
						pendingItem = item;
						TrackInfoResultListener taskCallback = new TrackInfoResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(taskCallback);
						metadataTask = task;
						task.execute(new String[]{item.url});

					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallbackImpl taskCallback = new TrackInfoCallbackImpl(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(taskCallback);
						metadataTask = task;
						try {
							// An asset path is prefixed with the playlist folder; example: folder
							// "F" and url "a.mp3" open "F/a.mp3".
							String fileName = item.url;
							String folderName = (null != playlist ? playlist.folder : "Audio616346/playlist_990459_580866_616346");

							if (null != folderName && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(fileName);

							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (null != uiHandler) {
								uiHandler.post(new TrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(taskCallback);
						metadataTask = task;
						task.execute(new String[]{item.url});

					}
				}
			} else {
				// A missing pending item posts the failure runnable instead of starting a task.
				if (null != uiHandler) {
					uiHandler.post(new TrackInfoFailureRunnable(this));
				}
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMenu) {
			SubMenu parentMenu = shuffleMenu.getSubMenu();
			if (null != parentMenu) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				MenuItem item = parentMenu.findItem(Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (null != repeatMenu) {
			SubMenu parentMenu = repeatMenu.getSubMenu();
			if (null != parentMenu) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = parentMenu.findItem(itemId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio616346_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingItem) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls with whatever service reference is held; onServiceConnected
		// refreshes them again when the bind completes.
		updateServiceUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio616346_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services are unbound under the audio flag, since onStart binds them together.
		if (serviceBound) {
			this.unbindService(audioConnection);
			this.unbindService(cacheConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The views are dropped so the next updates look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
		if (-1 != titleColor) {
			this.toolbarColor = titleColor;
			LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (null != controlLayout) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the set-ringtone result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts; the loaded or expanded playlist is read from the
	 * manager's static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so the service's list is compared with
				// the old local playlist.
				boolean isActivePlaylist = (null != audioService && (null == audioService.getPlaylist() ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist masterPlaylist = Audio616346_PlaylistManager.getCurrentPlaylist();
				if (null != masterPlaylist) {
					playlist = masterPlaylist;
					// The stored modes override whatever modes the loaded playlist carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The merged playlist, with current index and player state, is written back to
					// its file.
					savePlaylist();
					if (isActivePlaylist) {

						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateServiceUi();
					if (null != audioService && isPlayingCurrentTrack()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (null != blinker) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved copy, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActivePlaylist = (null != audioService && (null == audioService.getPlaylist() ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist masterPlaylist = Audio616346_PlaylistManager.getCurrentPlaylist();
				if (null != masterPlaylist) {
					playlist = masterPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isActivePlaylist) {

						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					// valueOf throws on a status name it does not know; only an expanding error
					// needs the spinner stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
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
	 * Applies playback broadcasts to the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays another playlist.
			if (!isPlayingCurrentTrack()) {
				return;
			}

			if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
				intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);

				// valueOf throws on a null or unknown state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (null != audioService) {
							setTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateServiceUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinker) {
							blinker.start();
						}
						break;
					case Stopped:
						if (null == seekBar) {
							seekBar = (SeekBar) Audio616346.this.findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// A stopped track clears the title unless it already reads no_track.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();

				}
			} else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					final int seekPosition = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text sent while stopped is blanked if the title shows
				// something other than no_track.
				if (null == nowPlaying || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTitleText(nowPlaying);
			} else if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with its file and with the service's playback,
	 * off the UI thread. It returns whether any record changed so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio616346 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;
			if (null != activity.playlist && null != activity.audioCacheService) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownload();
				if (null != activity.audioService) {
					boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist the current item is
					// AudioItem.empty(), and isActive false also keeps the active-track block
					// below from running.
					final AudioItem currentItem = (isActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int total = activity.playlist.size();
					// The loop tests isCancelled on each item, so onStop's cancel ends it early.
					for (int i = 0; i < total && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String uri = item.url;
							boolean isActiveTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.completed) {
									// A file counts as present only with caching enabled and a
									// non-empty name that exists on disk. With caching disabled,
									// each completed record is therefore marked incomplete.
									boolean fileExists = (cacheEnabled && null != activity.audioCacheService && null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setCompleted(uri, false);
										needRefresh = true;
									}
								} else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									boolean fileExists = (cacheEnabled && null != activity.audioCacheService && null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadEnabled && CacheItem.CacheState.QUEUED == state) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.enqueueDownload(item.url);
									}
								} else if (CacheItem.CacheState.PLAYING == state || CacheItem.CacheState.STREAMING == state) {
									if (!isActive || !isActiveTrack) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}
							// The active track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isActive && isActiveTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; playback states are left as they
					// are.
					int total = activity.playlist.size();
					for (int i = 0; i < total && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String uri = item.url;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.completed) {
									boolean fileExists = (cacheEnabled && null != activity.audioCacheService && null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setCompleted(uri, false);
										needRefresh = true;
									}
								} else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									boolean fileExists = (cacheEnabled && null != activity.audioCacheService && null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = (Boolean) result;
			if (!this.isCancelled() && needRefresh) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
