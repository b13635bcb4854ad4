/*
 * Shows one playlist of audio tracks in a RecyclerView with a player bar (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators), and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks the Audio616354_PlaylistManager service to load or expand it, and the
 * result comes back as local broadcasts to PlaylistManagerReceiver, which swaps the playlist in
 * and reconciles it with the service's own. onStart binds both services and registers three local
 * receivers, and onStop undoes both; between them the UI follows service broadcasts and a
 * once-a-second progress poll. Row context menus dispatch by group id to ringtone setting (behind
 * a write-settings and storage permission chain), caching, sharing and a track-info dialog.
 * Shuffle and repeat modes persist in a named SharedPreferences file and are reapplied whenever a
 * playlist arrives.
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
 * Acts as the click listener for every player-bar button and as both row listeners of
 * PlaylistAdapter; refreshList passes the activity three times to the adapter constructor for that
 * reason.
 */
public class Audio616354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.ActivityThemeHelper navigationHelper = new AndromoActivity.ActivityThemeHelper();

	/**
	 * Every receiver is registered and unregistered through this one instance, so broadcasts stay
	 * inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A non-null receiver field means it is currently registered: onStart registers only when the
	 * field is null and onStop nulls it after unregistering, so repeated start/stop cycles never
	 * register twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Toast notification
	private Toast toast = null;

	// UI color
	private int primaryColor = 0xdfffffff;
	/**
	 * Both colours are replaced by applyToolbarColors at the end of onCreate and again whenever
	 * onToolbarSwatchReady fires; update*Indicator reads them to colour the shuffle and repeat
	 * icons.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * -1 marks "not yet set"; onCreate stores the result of AppUtils.getAppNameResId here, and the
	 * share paths pass it to AppUtils.getAppName for the fallback share text.
	 */
	int defaultColor = -1;
	private int toolbarColor;

	// Handle state when installing/setting Ringtone
	private int pendingRequestCode = -1;
	/**
	 * -1 in both means no sound-setting request is in flight. pendingRequestCode holds 1, 2 or 3
	 * (ringtone, notification, alarm), and pendingRingtoneType holds the track index passed to the
	 * request methods; both survive the round trip to the permission dialog or the system settings
	 * screen and are reset once the request ends in any way.
	 */
	private int pendingRingtoneType = -1;

	// Audio service and controls
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected and false in onStop or on disconnect;
	 * serviceBinding is true from the bind call onwards. onStart binds only when both are false,
	 * so a bind already in progress is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType streamMode = PlayerType.STREAM;

	// These properties control features
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Feature switches: the first four decide which context-menu entries onCreateContextMenu adds
	 * and onContextItemSelected honours; shareActionEnabled decides whether the share item is
	 * shown in the toolbar or removed.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Playlist and list view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Computed with Playlist.isExpandable on first creation and carried across recreation in the
	 * saved state; when true the playlist goes through the manager service (load, expand, save on
	 * stop, reload on restart) instead of being built directly from resources.
	 */
	private boolean playlistExpandable;

	// For media cache service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheStatusListener loadTask;
	/**
	 * Started by cacheConnection once the cache service binds, and cancelled and cleared in
	 * onStop.
	 */
	private Audio616354.PlaylistCacheTask cacheTask;

	// For now playing screen
	AudioItem pendingItem;
	/**
	 * pendingItem is the row whose details are being fetched and currentTask the fetch doing it;
	 * showTrackInfo, the progress dialog's cancel, a failed asset open and onDestroy all clear
	 * them together.
	 */
	MetadataLoadTask currentTask;
	/**
	 * True while dialog 2 (track info) is meant to be visible; saved across recreation so onCreate
	 * can tell a reload not to reject an old playlist file.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Volatile so that a value written on one thread is seen by the UI thread. isNewBadHtml
	 * compares it with a live item's URL, and when they are equal the stream-info fetch is skipped
	 * and empty Shoutcast data is shown directly.
	 */
	volatile String lastBadHtml = null;
	/**
	 * These strings feed dialog 2 in onPrepareDialog; a null or empty value hides that field's
	 * heading, divider and text, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label. blinkVisible starts false, so the first tick makes
	 * the label INVISIBLE and sets the flag true, the next makes it VISIBLE again, and so on. The
	 * timer is started while the service is paused and stopped by resetBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Auto-play when list activity starts
	private boolean autoPlayPending;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only;
	 * -1 means none. refreshList or onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; progressActive records that
	 * refresh progress was asked for before the menu existed, so onCreateOptionsMenu can show it
	 * later.
	 */
	private boolean needRefreshAction;
	private boolean progressActive;

	// Set while the activity is being retained for a configuration change
	private boolean retainingConfig;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
	 * it; showRefreshProgress and hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
	 * are ignored before anything is played.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id the row position;
	 * onContextItemSelected switches on the group id and reads the position back from the item id.
	 * Groups used here: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An
	 * out-of-range position adds nothing, so no menu is built for it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		// Get audio item
		AudioItem audioItem = playlist.getItem(position);

		// A row without an AudioItem still gets the sound and share entries under a generic
		// header, but no track-info entry.
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);

			// Item to open metadata dialog with more details
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Configure ringtone button, if enabled
		if (ringtoneMenuEnabled && isMobileNetwork()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		// Configure notification button, if enabled
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Configure alarm button, if enabled
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			// Share
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Screen title used for analytics
		return getString(R.string.Audio616354_activity_title);
	}
 	/**
 	 * The parent class names come from a string-array resource and drive back navigation in the
 	 * base activity.
 	 */
 	@Override
	public String[] getParentClassNamesArray() {
		// Parent links for back navigation
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Passes the "material" key to the shared navigation helper, which decides whether the parent
	 * screen can be navigated to.
	 */
	@Override
	protected boolean isParentReachable() {
		// Check if parent activity is reachable
		return navigationHelper.isParentReachable(this, "material");
	}

	/**
	 * Named preference file holding only the shuffle and repeat modes; list position and player
	 * state go to the activity-private getPreferences file instead, so the two sets of keys never
	 * mix.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.qualalix.dj.hamida.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Reads the name stored by setRepeatMode under "REPEAT_MODE", defaulting to OFF. Enum.valueOf
	 * either returns a constant or throws IllegalArgumentException for an unknown name, so the
	 * fallback chain below is reached only when getPrefs returns null; it then prefers the
	 * playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}
	/**
	 * Same scheme as getSavedRepeatMode for the shuffle mode stored under "PLAYLIST_MODE",
	 * defaulting to SEQUENTIAL; the playlist, service and SEQUENTIAL fallbacks apply only when
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the first fully visible row as "listIndex", with 0 when no row is fully visible (for
	 * example an empty list); refreshList scrolls back to it. With a playlist it also stores the
	 * player state name and current index. Nothing is saved before onCreate has created the layout
	 * manager. commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Preserve list view position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed to the manager
	 * through the static setCurrentPlaylist slot, which is filled before the service is started.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.SAVE", null,
				this, Audio616354_PlaylistManager.class);
		saveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
				"Audio616354_playlist.json");
		Audio616354_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds.
	 * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes PlaylistManagerReceiver call expandPlaylist. Callers pass 86400000 (24 × 60 × 60 ×
	 * 1000, one day) or 0.
	 */
	private void reloadPlaylistIfStale(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.LOAD", null,
				this, Audio616354_PlaylistManager.class);
		loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
				"Audio616354_playlist.json");
		loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Builds a playlist shell with the folder, source, saved modes and this class's name as id,
	 * but no tracks, parks it in the manager's static slot, then sends the four resource array ids
	 * so the service can fill the tracks in. SAVE_AFTER_EXPANDING makes the service write the file
	 * when done. The refresh progress shown here is hidden by the PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio616354_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio616354/playlist_990459_580866_616354";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Audio616354_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616354_track_files);
		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616354_track_titles);
		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616354_track_descriptions);
		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616354_track_types);

		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
				"Audio616354_playlist.json");
		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, so scroll
	 * state and listeners stay in place; then scrolls to the saved "listIndex". Auto-play needs
	 * both a playlist and a bound service; if either is missing the method returns early and
	 * leaves the auto-play request for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio616354);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list view position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		boolean autoPlay = false;
		if (playlist == null || audioService == null) {
			return;
		}

		// An explicit track from the intent wins over autoPlayPending. The request is consumed
		// after one attempt even when the service state blocks playing: with the service paused on
		// this same playlist nothing plays, yet autoPlayTrack still becomes -1 and is not retried.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			// Auto-play starts a track when the service is stopped, or when it is paused on some
			// other playlist. A paused service on this playlist is left alone so the user's pause
			// is kept.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlay = true;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()|| (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
			autoPlay = true;
		}

		// Either branch clears autoPlayPending so a later refreshList, for example after a
		// playlist reload, does not start playback again.
		if (autoPlay) {
			autoPlayPending = false;
		}
	}


	/**
	 * True whenever a service is bound and its playlist matches this screen's, whether it is
	 * playing, paused or stopped; receivers, controls and the seek listener all use it as their
	 * gate.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again on every call because onStop drops the reference. When no
	 * service is bound or it holds another playlist, the controls are reset to zero and "no
	 * track". Otherwise the bar's max is the service duration, in the same units as getPosition,
	 * and -1 from either getter means unknown and is shown as 0:00.
	 */
	private void updateSeekBarAndControls() {
		// Update the seek bar and time info if it is available
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// The reset also stops any blinking and refreshes the rows so the playing-state highlight
		// disappears.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			// Clear out controls when there is no audio service
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// Set track title if now playing text is not available
			if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTrackTitle());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}

			// progressUpdater reposts itself every 1000 ms only while the service is playing; this
			// post starts that loop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}

		} else {
			seekBar.setProgress(0);
		}

		// Seek when the user drags the seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Update play/pause buttons
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Polls the service position once per second. It reposts itself only while the service is
	 * playing, so the loop ends on its own after a pause or stop, and it does nothing once the
	 * service or the seek bar reference has been dropped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if ((seekBar != null)) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Runs in this order: player-bar inflation and listeners, list setup, restoring the saved
	 * instance state, reading the launch intent, choosing the playlist source, and finally volume
	 * stream, ad, rotation and colours. The saved state must be restored before the playlist
	 * source is chosen, because trackInfoPending decides the maximum file age passed to the
	 * reload.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio616354_activity_title);

		// Retrieve the media controls
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout file instead of
			// replacing it.
			controlsView.setInflatedId(ViewStub.NO_ID);

			View inflatedView = controlsView.inflate();
			if (inflatedView == null) {
				// Controls view could not be inflated, hide it
				controlsView.setVisibility(View.GONE);
			}
		}

		// Set play button listener
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Set pause button listener
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set previous button listener
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Set next button listener
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set shuffle indicator listener
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Set repeat indicator listener
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getAppNameResId(this);
		}

		// True when the track-info dialog was showing or a fetch was still running when the state
		// was saved; it makes the reload accept a playlist file of any age.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// The rest of these states are only relevant with savedInstanceState available

			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on first creation, so a recreated activity does not repeat
		// the auto-play request.
		if(intent!=null && savedInstanceState==null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

 		// While the manager is already loading or expanding this playlist no new request is sent;
 		// the pending broadcast will deliver the playlist. Otherwise an expandable playlist is
 		// requested from the manager, and a fixed one is built from the four resource arrays and
 		// shown straight away.
 		if (!Audio616354_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio616354_track_types, R.array.Audio616354_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; while track info is pending accept any age,
				// otherwise only a playlist saved within the last day
				reloadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Not expandable, so build the playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio616354/playlist_990459_580866_616354";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
						R.array.Audio616354_track_files,
						R.array.Audio616354_track_titles,
						R.array.Audio616354_track_descriptions,
						R.array.Audio616354_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Only when it is first creation should the expandable be set, otherwise ignore
			if (savedInstanceState == null) {
				// The chained assignment sets both flags to the same isExpandable result, so the
				// refresh action appears exactly when the playlist can be expanded.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio616354_track_types, R.array.Audio616354_track_files);
			}

			if (Audio616354_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front,
		// even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set-up ad layout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get current configuration
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set color with default
		applyToolbarColors(-1);
	}

	/**
	 * Runs each time a managed dialog is shown. Id 2 fills the track-info view from the trackInfo*
	 * fields; id 3 is the progress dialog and starts the fetch for pendingItem. In dialog 2 each
	 * field has a heading, a divider line and a text view, shown together when the value is
	 * non-empty and all hidden (GONE) otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2 : {
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty or null title shows the "track has no title" text, so the title row
					// is never hidden.
					CharSequence title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					view.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out; scrolling before layout would clamp to zero. trackInfoScrollY
						// comes from onSaveInstanceState or is 0 after showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3 : {
				// A null pendingItem (for example after onDestroy or a cancel) ends the dialog's
				// work. Removing dialog 3 is posted, so it runs after the dialog call returns.
				final AudioItem item = pendingItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Audio616354_UnableToGetInfoRunnable(this));
					}
					return;
				}

				// Live streams fetch Shoutcast stream info unless their URL equals lastBadHtml, in
				// which case the dialog opens at once with empty stream info; other items read
				// their metadata from an asset file or a remote URL.
				if (item.type.isLive()) {
					// Shoutcast first
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						Audio616354_ResultListener listener = new Audio616354_ResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;

					Audio616354_TrackInfoCallback listener = new Audio616354_TrackInfoCallback(this, item);
					AssetFileDescriptor afd;

					// Extract Metadata
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							// Create asset path name
							String assetName = item.url;
							// The asset path is the playlist folder plus "/" plus the item's url;
							// with url "a.mp3" and no playlist it becomes
							// "Audio616354/playlist_990459_580866_616354/a.mp3". A null or empty
							// folder leaves the url unchanged.
							String assetPath = (playlist != null ? playlist.folder : "Audio616354/playlist_990459_580866_616354");
							if (assetPath != null && !"".equals(assetPath)) {
								assetName = assetPath + "/"+assetName;
							}

							// Open asset and start task
							afd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								Audio616354_ShowInfoRunnable info = new Audio616354_ShowInfoRunnable(this, item);
								handler.post(info);
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						currentTask = task;
						task.execute(new String[]{item.url});
					}
				}
				break;
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; a live item with a null URL
	 * therefore skips the stream-info fetch.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. When it is missing, either
	 * a rationale dialog whose positive button requests it or a direct request follows, and the
	 * answer comes to onRequestPermissionsResult under the same code (1, 2 or 3), which uses
	 * pendingRingtoneType as the track. When it is already granted, the code maps to a
	 * RingtoneManager type and the pending state is cleared.
	 */
	private void requestSetSoundPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		// Ask for needed permission to write files to devices disk for ringtones
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int pressed) {
								switch (pressed) {
									case DialogInterface.BUTTON_POSITIVE:

										ActivityCompat.requestPermissions(Audio616354.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:

										// Declining the rationale dialog ends the request without
										// asking the system.
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});

				return;
			}

			// Request the permission. The result will be received in onRequestPermissionsResult()
			// and will call setRingtoneOrSound() again
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission is already granted, so actually do the operation and reset state
		switch (requestCode) {
			case 1 : {
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * From API 23 (M) the system-settings write permission is granted per app through
	 * Settings.System.canWrite; below that this returns true without checking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Stores the pending request, then asks the user to open the system "modify system settings"
	 * screen for this package. The screen is started with request code 50, and onActivityResult
	 * continues the chain from there; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pressed) {
						switch (pressed) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * permission is checked again on return because the screen reports no result of its own, and
	 * only when it is now granted and a request is still pending does the chain continue into the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// If the result is for write settings permission
			case 50 : {
				if (canWriteSettings()) {
					// If permission is granted, retry the permission request that
					// originally failed
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestSetSoundPermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					// Permission not granted, so do nothing and reset pending values
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Codes 1, 2 and 3 mirror ringtone, notification and alarm. An empty grantResults, as happens
	 * when the request is interrupted, counts as a denial. The pending values are reset after
	 * every outcome, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		switch (requestCode) {
			case 1 : {
				// Proceed if the permission is granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2 : {
				// Proceed if the permission is granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3 : {
				// Proceed if the permission is granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset pending values
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM : {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: "+type);
			}
		}
		return getString(resId);
	}

	// Set a track as ringtone, notification or alarm sound
	private void setRingtoneOrSound(int trackIndex, int type) {
		// Check if external storage is available before saving the ringtone
		String state = Environment.getExternalStorageState();
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		if (!storageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get an audio item using the playlist supplied
		AudioItem item = (playlist.isValidIndex(trackIndex) ?
				playlist.getItem(trackIndex) :
				null);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// If the item is a stream then it is not possible to set a ringtone
		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isMobileNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// At this point, the item is valid and not a live stream, so start an intent to set
		// the ringtone
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}

	/**
	 * Every service broadcast is ignored unless the bound service plays this screen's playlist, so
	 * a track from another screen does not drive these controls. Each action is handled in its own
	 * block that returns.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore callback if considered not the same playlist
				return;
			}

			if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
				intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing already shows the pause button and resets the time to zero, before
					// any audio has started.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					// Stopped clears the title only when it shows something other than the "no
					// track" text, so the no-track message stays visible.
					case Stopped: {
						// Reset seek bar and time, including clearing status text
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// A full refresh lets every row redraw its enabled state and playing marker for
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Update audio item button disabled and enabled states
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {
				// Update SeekBar position
				if (seekBar != null) {
					int position = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// Update the seek bar time too
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update text string
				String text = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
				// With the service stopped, a title that was already cleared or replaced stays
				// blank: statusText is "" after a stop, which differs from the "no track" text, so
				// any new text becomes "".
				if (text == null || text.length() == 0) {
					// The text is null or empty
					text = getString(R.string.no_track);
				} else {
					// The text isn't empty
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
				return;
			}

			if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// Service errors are shown in the title slot; a missing message leaves the title
			// unchanged.
			if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED share their steps: decide whether the service should be updated, take
	 * the manager's playlist, reapply the saved modes (the file may hold others), merge with the
	 * service, rebuild the list and indicators. LOADED also writes the file back and refreshes
	 * controls and blinking; EXPANDED hides the refresh progress. NOT_LOADED falls back to
	 * expanding, and ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Update playlist after it is loaded and after it is expanded and saved
			if ("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service when it has none or already plays this one
				boolean updateService = true;
				// Decided before the playlist field is replaced, so the check compares the service
				// with the previous playlist. No service gives false; a service holding a
				// non-matching playlist gives false; a service holding no playlist gives true.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

				// The manager service leaves its result in this static slot; a null here leaves
				// the current playlist untouched.
				Playlist loadedPlaylist = Audio616354_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					mergeServicePlaylist(playlist);

					// For now do full refresh
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylistToFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Now update controls
					updateSeekBarAndControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Blink the time while the service is paused
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
				return;
			}

			if ("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals((action))) {
				expandPlaylist();
				return;
			}

			if ("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the playlist to the service when it has none or already plays this one
				boolean updateService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio616354_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					mergeServicePlaylist(playlist);

					// For now do full refresh
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshProgress();
				return;
			}

			if ("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
				return;
			}

			if ("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	// Hand a newly loaded playlist to the service, keeping the service's current track where possible
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service. When the service's list is not equal to
		// this screen's but matches the new one, the current track is carried over: the service
		// index is kept if it still points at the service's current item, otherwise that item is
		// searched in the new list, first as an item and then by URL. Example: service index 3 no
		// longer holds the current item, the item is found at 5, so the new list's index becomes
		// 5. A non-matching service list makes the method return without changing anything.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.ensureInitialized();
			if (!serviceList.isEqualTo((Object) playlist)) {
				if (!serviceList.matches(newPlaylist)) {
					return;
				}

				// Use the service index only when it still points at the current item
				int index = serviceList.getCurrentIndex();
				if (index == -1 ||
						!AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new list takes the service's player state so rows show it as playing or paused
			// correctly.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	/**
	 * Cancels a running metadata fetch and clears pendingItem, so a progress dialog prepared later
	 * finds nothing to fetch; audioService is dropped so later callbacks see no service.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// onPause runs before onStop and before any finishing, so the list position is stored on
		// every exit from the foreground.
		savePlaybackPosition();
		retainingConfig = false;
	}

	/**
	 * swatch -1 takes the primary colour from the toolbar theme's text colour, keeping the
	 * previous value when no toolbar theme is defined; any other value is used as the colour
	 * itself. The accent is the theme's inactive variant of the primary, or the primary itself
	 * without a theme. Player buttons and times get the primary colour and the two indicators the
	 * accent, which update*Indicator later adjusts per mode.
	 */
	private void applyToolbarColors(int swatch) {
		// Get primary color
		if (swatch == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
			}
		} else {
			primaryColor = swatch;
		}

		// Set accent to primary as default and replace it if we have a theme resource defined
		accentColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), primaryColor);
		}

		// Update scene colors
		ImageView image =  (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image =  (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		image =  (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image =  (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image =  (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image =  (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the player-bar background as it is; the swatch colours are
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatch) {
		// Parse toolbar color
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layoutView = (LinearLayout)findViewById(R.id.music_controls);
			if (layoutView != null) {
				layoutView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(swatch);
	}

	/**
	 * Play always hands this screen's playlist to the service first, so pressing it switches the
	 * service over to this list and starts its current index (0 when there is no playlist). Pause
	 * and stop just send the matching action to the service. The branches are separate ifs but the
	 * ids differ, so at most one runs.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
					startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		if (id == R.id.prev) {
			// If we are playing the same playlist in service and activity then
			// tell service to change, otherwise change in activity but do not
			// attempt to change on service
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this,
						audioService.getClass());
				startService(intent);
			} else
			if (playlist != null) {
				// Another playlist is playing, just go to previous track
				playlist.previous();

				// Now update the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (id == R.id.next) {
			// If we are playing the same playlist in service and activity then
			// tell service to change, otherwise change in activity but do not
			// attempt to change on service
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this,
						audioService.getClass());
				startService(intent);
			} else
			if (playlist != null) {
				// Another playlist is playing, just go to next track
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Now update the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Shuffle toggles between SEQUENTIAL and SHUFFLE and repeat cycles OFF → ONE_TRACK →
		// ALL_TRACKS → OFF; both start from the saved preference rather than the playlist field.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
			switch (currentRepeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only when playing is true and the
	 * service plays this playlist. The buttons are looked up on first use because the player bar
	 * is inflated from a stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show pause while this playlist is playing, otherwise show play
		boolean showPause = playing && isPlayingCurrentPlaylist();

		// These are updated after layout
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button constant it
	 * receives; dismissing with back or outside the dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(listener)
				.setNegativeButton(listener)
				.setOnCancelListener(cancelListener);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * True when there is no TelephonyManager or the device reports a phone type other than
	 * PHONE_TYPE_NONE; only a device reporting no phone radio returns false, which hides and
	 * blocks the ringtone option.
	 */
	private boolean isMobileNetwork() {
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs before the menu is shown each time, so the checked shuffle and repeat entries always
	 * follow the saved preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Find and check shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Find and check repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF : {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK : {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS : {
						id = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item stays only for an expandable playlist; if progress was requested before the
	 * menu existed, progressActive is still true and the progress is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share button as an action, or remove it
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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

		// Handle refresh progress property
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			// Remove refresh item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Expanding the refresh item's action view shows the progress; with no menu item yet the
	 * request is remembered in progressActive, which is also saved across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			// Refresh item is not available yet, show progress once the menu is created
			progressActive = true;
		}
	}

	/**
	 * Collapses the progress and clears the deferred request, so a menu created later does not
	 * show it again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Refresh saves the list position and then re-expands the playlist. The shuffle entries apply
	 * the mode but leave handled false, so they are still passed on to super; the repeat entries
	 * act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// Save the current position to the pref file
			savePlaybackPosition();

			// Load new playlist
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
		} else if (id == R.id.share) {
			// While the service holds a track its title and, for a remote item, its URL are
			// shared; otherwise the playlist's current item is formatted. Text that is still empty
			// becomes "listening to" with the app name.
			String text = "";

			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item1.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = formatNowPlayingText(playlist.getCurrentItem());
			}

			// Use text if available, otherwise app name
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
		}

		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, adds the URL for remote
	 * items and wraps the result in the "listening to" string. Example: title "Song", artist "A",
	 * no album, year "1999" gives "Song (A, 1999)". With no title only the URL is used; with no
	 * item the argument is empty.
	 */
	private String formatNowPlayingText(AudioItem currentItem) {
		String displayText = "";

		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String artistName = currentItem.artist;
				String albumName = currentItem.album;
				String yearName = currentItem.year;

				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (yearName != null && yearName.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artistName;
						if (hasAlbum) {
							title += ", "+albumName;
						}
						if (hasYear) {
							title += ", "+yearName;
						}
					} else if (hasAlbum) {
						title += albumName;
						if (hasYear) {
							title += ", "+yearName;
						}
					} else if (hasYear) {
						title += yearName;
					}

					title += ")";
				}

				if (currentItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.url;
				}

				displayText = title;
			} else {
				String uri = currentItem.url;
				if (uri != null && uri.length() > 0) {
					displayText = currentItem.url;
				}
			}
		}

		return getString(R.string.listening_to, displayText);
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * trackInfo* fields and shows dialog 2. With stream info the title gets two line separators
	 * and the station name appended, and the Shoutcast block lists online status, listeners, peak,
	 * maximum and bitrate, one per line. ShoutcastInfo.empty() is compared by reference, so only
	 * that shared instance counts as no data. Artist, album and year are cleared, which hides
	 * their rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Update the title from shoutcast
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getName().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getName();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
						trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners));
						trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners));
						trackInfoShoutcast += separator + getString(R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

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

	/**
	 * SHUFFLE keeps the current icon in the primary colour; SEQUENTIAL and any other mode reset
	 * the icon and use the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color;
			switch (newShuffleMode) {
				case SEQUENTIAL : {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE : {
					color = primaryColor;
					break;
				}
				default : {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffling reorders this screen's playlist and redraws the rows. The service playlist gets
	 * the same mode and is shuffled separately unless it already has the same order, for example
	 * when it is the very object just shuffled. The mode is then persisted under "PLAYLIST_MODE",
	 * and a toast appears only for a non-empty message, which the menu entries do not pass.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
		if (playlist !=null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;

			// Shuffle the service playlist unless it has the same items as the one just shuffled
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ?
							!servicePlaylist.hasSameOrder(playlist) :
							true)) {
				servicePlaylist.shuffle();
			}
		}

		// Now update the UI
		updateShuffleIndicator(newShuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK has its own icon; OFF, ALL_TRACKS and any other mode use the plain repeat icon.
	 * The active modes use the primary colour and OFF the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (newRepeatMode) {
				case OFF : {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK : {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS : {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default : {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode even when there is no playlist here; the mode is then persisted
	 * under "REPEAT_MODE", which getSavedRepeatMode and the indicator read later.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The item id carries the row position set in onCreateContextMenu, and -1 goes straight to
	 * super. Groups 1 to 3 start the sound-setting permission chain; 14/15 play the row; 16 and 17
	 * pause or stop only when the row is the service's current track on this playlist; 11, 12, 13,
	 * 18 and 19 work the download cache; 4 shares and 6 opens track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1 : {
				// Without the system-settings write permission the user is first sent to the
				// settings screen; onActivityResult then continues with requestSetSoundPermission
				// for the same code and row.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2 : {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3 : {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 14 :
			case 15 : {
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16 : {
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isServicePlaylist) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17 : {
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isServicePlaylist) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Downloads a cacheable, non-live item and plays it when the download finishes. The
			// play intent names the row, the playlist id, the manager prefix and the title, and
			// carries a PendingIntent that reloads the playlist file first. Each PendingIntent
			// gets a new request code from IdGenerator, because PendingIntents that differ only in
			// extras would otherwise be treated as the same one. A bound cache service is called
			// directly; otherwise a DOWNLOAD intent with AUTOPLAY reaches the service.
			case 11 : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						int code = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String targetTitle = audioItem.title;

						// Create the play intent used by cache items to start download to play
						Intent playIntent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null) {
							// Use Playlist Id to make sure versions match when getting playlist
							playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX",
								Audio616354_PlaylistManager.getPackagePrefix());
						if (targetTitle != null && !targetTitle.isEmpty()) {
							playIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", targetTitle);
						}

						// Intent to load the playlist before playing
						Intent loadIntent = Audio616354_PlaylistManager.buildLoadIntent(this,
								"Audio616354_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						// Set or reset the intent for playing
						PendingIntent pendingPlayIntent = PendingIntent.getService(this,code, playIntent, 0);

						if (pendingPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
							} else {
								Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
								intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Queues a download without auto-play, directly when the cache service is bound and
			// through a DOWNLOAD intent otherwise.
			case 12 : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// If available use cache service directly
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.url);
						} else {
							Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling works only with a bound cache service; otherwise the entry does nothing.
			case 13 : {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}
			// For the service's current track on this playlist, playback seeks to 0 and any cached
			// progress is reset; for any other row only the cached progress is reset, and only
			// with a bound cache service. The rows are redrawn only when something changed.
			case 18 : {
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19 : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.url);
						} else {
							Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			// Shares the row's formatted text through the system chooser; missing playlist or item
			// shows an error toast and starts nothing.
			case 4 : {
				if (shareMenuEnabled) {
					String title = "";
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem  = playlist.getItem(position);
						if (audioItem != null) {
							title = formatNowPlayingText(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					// Start the activity to ask the user which app to use
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
			// choose and start the metadata fetch.
			case 6 : {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						item1.type.isLive();
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
			}
			default : {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * The playlist index is set before the service check, so the row becomes current in the list
	 * even without a service. The item comes from the adapter; no item or no service ends the
	 * call. Otherwise the service gets this playlist, its error count and auto-resume are reset,
	 * and it is started with the row index. When not bound yet, the same play intent is also used
	 * to bind.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ?
				adapter.getItem(position) :
				null);
		if (audioItem == null || audioService == null) {
			// There is no track selected so ignore
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", position);
		startService(intent);

		// Dropping the cached title view makes the next setTrackTitle look it up again.
		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarAndControls();
		}
	}

	/**
	 * On connection: store the service, refresh the controls, blink when paused on this playlist,
	 * then reconcile playlists: an empty service list receives this screen's, while a matching one
	 * replaces this screen's so both share one object. Any pending auto-play then runs and the
	 * indicators follow the saved modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBarAndControls();

			// Blink the time while the service is paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Restore previous playlist and optionally autoplay
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the existing playlist if there is none in the service yet
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Update the UI playlist to point to the service playlist
					playlist = servicePlaylist;

					audioService.errorCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * After binding, the cache service switches to the shared "audio_cache.dat" file, merges this
	 * screen's "Audio616354_cache.dat" into it, and PlaylistCacheTask then reconciles every row's
	 * cache state in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio616354_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio616354.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * The view is looked up lazily and kept, because the player bar is inflated from a stub and
	 * onStop does not reset this reference.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so it is still saved in
	 * onSaveInstanceState and shown again after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Stop blinking and leave the current time visible
	void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the player type, then binds the audio and cache services once, both under the
	 * serviceBinding guard, and registers the service, ringtone and playlist receivers.
	 * updateSeekBarAndControls runs at the end so the bar reflects whatever the service already
	 * holds.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.START", null,
					this, AudioService.class);
            intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers for service events
		if (audioServiceReceiver == null) {
			// Register the receiver for state changes in the service
			audioServiceReceiver = new AudioServiceReceiver();
			IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register receiver for setting sounds
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register receiver for playlist loading and expansion
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBarAndControls();
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache task, unbinds both services (they were bound together), unregisters all receivers
	 * and drops cached views so they are looked up fresh on the next start. hideRefreshProgress
	 * also clears any deferred progress request.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only save playlist when it is expandable
		if (playlistExpandable && !Audio616354_PlaylistManager.isSavingOrExpanding(this)) {
 			savePlaylistToFile();
 		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Properly unbind from service
		if (serviceBound) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove receivers for service activity
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove receiver for set sound
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister receiver for playlist manager
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Every key here is read back in onCreate. The scroll offset is taken from the live dialog
	 * view only while the track-info dialog is showing; otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save flag to indicate that the track info dialog is showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info data
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs only when coming back from stopped. For an expandable playlist the manager's saved
	 * status decides: EXPANDED expands again, SAVED reloads a file no older than a day, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist is expandable then reload or expand it depending on its saved status
		if (playlistExpandable) {
			// Refresh ad, in case the ad has expired
			AdManager.reset();

			PlaylistStatus playlistStatus = Audio616354_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load playlist if the file was modified recently
				reloadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 keeps its
	 * view in trackInfoView so onPrepareDialog can fill it each time, and closing it by button or
	 * cancel clears showingTrackInfo. Cancelling dialog 3 stops the running fetch and removes the
	 * dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2 : {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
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
						});

				return builder.create();
			}
			case 3 : {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
			default : {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * One Toast is reused so that quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Needs a bound cache service and a non-empty path; the path goes through the cache service's
	 * getLocalPath before the file is checked on disk.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getLocalPath(path)).exists();
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly. With a service it
	 * reconciles completion flags and mirrors playback onto the service's current item; without
	 * one it only reconciles completion flags. It returns whether anything changed, and
	 * onPostExecute then redraws the rows unless the task was cancelled. The loops check
	 * isCancelled on every row so onStop can end them early.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio616354 activity;
		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean needRefresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so isCurrent is
					// false for every row on this list.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.url;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Reset completed items whose local file is gone
							if (cacheItem.completed) {
								if (!(keepOffline && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setCompleted(uri, false);
									needRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepOffline && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setCompleted(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								needRefresh = true;
							}

							CacheItem.CacheState currentState = cacheItem.state;
							// With auto-download on, queued cacheable non-live items are queued
							// again; a PLAYING or STREAMING marker on a row that is not the
							// service's current track becomes STOPPED.
							if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.enqueueDownload(item.url);
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING ||
									currentState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								needRefresh = true;
							}
						}

						// Mirror the service state on the current item
						if (samePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(uri,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								needRefresh = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								needRefresh = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.url;
						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.completed) {
								if (keepOffline && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCompleted(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepOffline && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setCompleted(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							needRefresh = true;
						}
					}
				}
			}

			return new Boolean(needRefresh);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Any result other than a Boolean counts as "no change", so no redraw happens.
			boolean needRefresh = (result instanceof Boolean ? ((Boolean)result).booleanValue() :
					false);
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				// Update audio item button disabled and enabled states
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
