package com.qualalix.dj.hamida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its Playlist with a MediaPlayer. The screens bind to it (START) and send
 * it the PLAY, PAUSE, STOP, PREV and NEXT intents; it reports its state, position, track and
 * errors through local broadcasts. The getters may be called from any thread.
 */
public class AudioService extends Service {
	/**
	 * Playback state; its name() is sent as the STATE extra of STATE_CHANGED.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.qualalix.dj.hamida.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.qualalix.dj.hamida.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.qualalix.dj.hamida.audio.action.STOP";
	private static final String ACTION_PREV = "com.qualalix.dj.hamida.audio.action.PREV";
	private static final String ACTION_NEXT = "com.qualalix.dj.hamida.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.qualalix.dj.hamida.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.qualalix.dj.hamida.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.qualalix.dj.hamida.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.qualalix.dj.hamida.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.qualalix.dj.hamida.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.qualalix.dj.hamida.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.qualalix.dj.hamida.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.qualalix.dj.hamida.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.qualalix.dj.hamida.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.qualalix.dj.hamida.broadcast.ERROR";

	/**
	 * Notification channel and id of the playing notification.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The screens make this the cache service's current file; a remote track cached there plays
	 * from its local copy.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The running service, or null; used by the static playlist callbacks.
	 */
	private static volatile AudioService instance;

	/**
	 * Consecutive playback errors; reset when a track has been prepared.
	 */
	public volatile int errorCount;

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile MediaPlayer player;
	private volatile boolean prepared;
	private volatile int duration = -1;
	private volatile boolean autoResume;
	private int playerType = PlayerType.STREAM.ordinal();

	/**
	 * A download-and-play request waiting for its playlist to be loaded: the playlist id, the
	 * track index and the track title.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private String pendingTitle;

	private final PlayerListener playerListener = new PlayerListener();

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist freshly loaded from
	 * storage. The running service plays it when a download-and-play request waits for it, and
	 * takes it when it has no playlist.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main thread so playlistLoaded runs on the same thread as onStartCommand;
		// instance is read when it runs, so a service destroyed meanwhile is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null)
					service.playlistLoaded(loaded);
			}
		});
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist as it was before its
	 * expansion. An idle service lets go of that list; playback is never interrupted.
	 */
	public static void onPlaylistExpanded(final Playlist beforeExpansion) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the very list that was expanded is dropped, and only while stopped.
				if (service != null && beforeExpansion != null &&
						service.playlist == beforeExpansion && service.state == PlaybackState.Stopped)
					service.playlist = null;
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set so the static playlist callbacks can reach this service.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26; the playing notification needs this one
		// there.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREV.equals(action))
			skip(false);
		else if (ACTION_NEXT.equals(action))
			skip(true);
		// Checked after every command: a stopped service with no waiting request stops itself.
		stopIfIdle();
		// A killed service is not restarted; a null intent is still handled as no action.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared only if no newer instance has replaced this one.
		if (instance == this)
			instance = null;
		releasePlayer();
		Playlist list = playlist;
		if (list != null)
			list.playerState = PlaybackState.Stopped;
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * The playlist the service plays, or null.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a playlist; the track that plays goes on playing.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (newPlaylist != null)
			newPlaylist.playerState = state;
	}

	/**
	 * Whether the service may start a track on its own, as a waiting download-and-play request
	 * does once its playlist is loaded.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track comes from the network rather than from a local file.
	 */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	/**
	 * The cached copy of a remote track, or null when the cache holds no file for its url.
	 */
	static File getCachedFile(String url) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		File cached = cacheMap != null && cacheMap.isInCache(url) ? new File(cacheMap.getLocalPath(url)) : null;
		// The map may mark a file as downloaded after it was deleted; then null is returned and
		// the track streams instead.
		return cached != null && cached.exists() ? cached : null;
	}

	/**
	 * True when a track is loaded in the player.
	 */
	public boolean hasTrack() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/**
	 * Position in the current track in milliseconds, or -1 when there is none.
	 */
	public int getPosition() {
		MediaPlayer mp = player;
		// getCurrentPosition is only asked once the player is prepared; before that -1 is
		// returned.
		if (mp != null && prepared)
			return mp.getCurrentPosition();
		return -1;
	}

	/**
	 * Length of the current track in milliseconds, or -1 when unknown.
	 */
	public int getDuration() {
		return hasTrack() ? duration : -1;
	}

	/**
	 * Moves the current track to the given position in milliseconds.
	 */
	public void seekTo(int msecs) {
		MediaPlayer mp = player;
		if (mp != null && prepared) {
			mp.seekTo(msecs);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, msecs);
			sendLocalBroadcast(intent);
		}
	}

	/**
	 * The now-playing text: the current track's title (its URL when it has none), or the
	 * no_track text when no track is loaded.
	 */
	public String getTrackTitle() {
		AudioItem item = currentItem;
		if (item == null)
			return getString(R.string.no_track);
		if (item.title != null && item.title.length() > 0)
			return item.title;
		return item.url;
	}

	/**
	 * The track loaded in the player, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Sets the repeat mode of the service's playlist.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist list = playlist;
		if (list != null)
			list.repeatMode = repeatMode;
	}

	/**
	 * The repeat mode of the service's playlist, OFF when there is none.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * The shuffle mode of the service's playlist, SEQUENTIAL when there is none.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * PLAY: plays the track at TRACK_INDEX (the current one when -1), or resumes it when it is
	 * the paused track. A download-and-play request names its playlist; when the service holds
	 * another one, the playlist is loaded first and the track plays once it arrives.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		// A new PLAY cancels any download-and-play request still waiting.
		pendingPlaylistId = null;

		Playlist list = playlist;
		// A request for a playlist the service does not hold waits for it; without a load intent
		// nothing plays and the request is dropped.
		if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingTitle = title;
				autoResume = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load cannot be started, so nothing is left waiting.
					pendingPlaylistId = null;
					autoResume = false;
				}
			}
			return;
		}
		if (list == null)
			return;
		// -1 means the playlist's current track; with none current, the first track.
		if (index == -1)
			index = list.getCurrentIndex();
		if (index == -1)
			index = 0;
		index = findTrack(list, index, title);
		AudioItem item = list.getItem(index);
		if (item == null)
			return;
		// The same track is not restarted: a paused one resumes, a playing or preparing one goes
		// on.
		if (state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
			list.setCurrentIndex(index);
			if (state == PlaybackState.Paused)
				resume();
			return;
		}
		playTrack(index);
	}

	/**
	 * Index of the track with the given title: the given index when it holds that track (or no
	 * title is given), else the first track with that title, as the order may have changed
	 * since the request was made.
	 */
	private static int findTrack(Playlist list, int index, String title) {
		if (title == null)
			return index;
		AudioItem item = list.getItem(index);
		if (item != null && title.equals(item.title))
			return index;
		for (int i = 0; i < list.size(); i++) {
			item = list.getItem(i);
			if (item != null && title.equals(item.title))
				return i;
		}
		return index;
	}

	/**
	 * Takes a loaded playlist: the one a waiting download-and-play request named (then plays
	 * its track if auto-resume is still on), or any when the service has none.
	 */
	private void playlistLoaded(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			if (autoResume) {
				autoResume = false;
				int index = pendingTrackIndex == -1 ? loaded.getCurrentIndex() : pendingTrackIndex;
				index = findTrack(loaded, index == -1 ? 0 : index, pendingTitle);
				// findTrack may return the index unchanged, so it is checked before playing.
				if (loaded.isValidIndex(index))
					playTrack(index);
			}
			stopIfIdle();
		} else if (playlist == null || playlist.size() == 0) {
			setPlaylist(loaded);
		}
	}

	/**
	 * Makes the track at index current and starts preparing it; it plays once prepared.
	 */
	private void playTrack(int index) {
		Playlist list = playlist;
		AudioItem item = list != null ? list.getItem(index) : null;
		if (item == null)
			return;
		// The old player is released first; calls it still makes are then ignored, as it is no
		// longer the current player.
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		// Reset for the new track: streaming is set again below for remote tracks, duration once
		// prepared.
		streaming = false;
		duration = -1;
		sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
		sendLocalBroadcast(textIntent);
		setState(PlaybackState.Preparing);

		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(playerListener);
		mp.setOnCompletionListener(playerListener);
		mp.setOnErrorListener(playerListener);
		player = mp;
		try {
			if (item.isAsset()) {
				// Asset urls are relative to the playlist folder, when one is set.
				String folder = list.folder;
				// E.g. folder "music" and url "a.mp3" give "music/a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
				// openFd works only on assets stored uncompressed; for others it throws an
				// IOException, reported through fail().
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The caller owns the descriptor and may close it as soon as setDataSource
					// returns.
					afd.close();
				}
			} else {
				File cached = getCachedFile(item.url);
				streaming = cached == null;
				mp.setDataSource(streaming ? item.url : cached.getPath());
			}
			// Returns at once; onPrepared starts playback unless the track was paused meanwhile.
			mp.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Some exceptions have no message, so the exception's text is used.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/**
	 * PAUSE: pauses the playing (or preparing) track.
	 */
	private void pause() {
		if (state == PlaybackState.Playing) {
			// In the Playing state the player is always prepared and not null, as only onPrepared
			// and resume() set Playing.
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// Pausing while preparing makes onPrepared skip start(); resume() starts it later.
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Goes on with the paused track; one still preparing starts once prepared.
	 */
	private void resume() {
		MediaPlayer mp = player;
		if (mp != null && prepared) {
			mp.start();
			setState(PlaybackState.Playing);
		} else if (mp != null) {
			// Still preparing: back to Preparing so onPrepared starts it.
			setState(PlaybackState.Preparing);
		}
	}

	/**
	 * STOP: stops playback and drops the track; a waiting download-and-play request is dropped
	 * too.
	 */
	private void stop() {
		pendingPlaylistId = null;
		autoResume = false;
		releasePlayer();
		currentItem = null;
		duration = -1;
		setState(PlaybackState.Stopped);
	}

	/**
	 * PREV / NEXT: plays the previous or next track of the playlist. Past either end the list
	 * wraps around unless the repeat mode is OFF, in which case nothing happens.
	 */
	private void skip(boolean forward) {
		Playlist list = playlist;
		if (list == null || list.size() == 0)
			return;
		int index;
		if (forward) {
			index = nextIndex(list, true);
		} else {
			int current = list.getCurrentIndex();
			// From the first track (or none current, -1) it wraps to the last unless repeat is
			// OFF; ONE_TRACK plays no part here.
			if (current > 0)
				index = current - 1;
			else
				index = list.repeatMode != Playlist.RepeatMode.OFF ? list.size() - 1 : -1;
		}
		if (index != -1)
			playTrack(index);
	}

	/**
	 * Index of the track that follows the current one, or -1 for none. At the end of a track
	 * (not manual) ONE_TRACK repeats it. Past the last track the list starts again unless the
	 * repeat mode is OFF; in SHUFFLE mode it is shuffled anew for the next round.
	 */
	private static int nextIndex(Playlist list, boolean manual) {
		int current = list.getCurrentIndex();
		// A manual NEXT skips the track even in ONE_TRACK mode.
		if (!manual && list.repeatMode == Playlist.RepeatMode.ONE_TRACK && list.isValidIndex(current))
			return current;
		if (current + 1 < list.size())
			return current + 1;
		if (list.repeatMode == Playlist.RepeatMode.OFF)
			return -1;
		// A new shuffle before wrapping gives the next round a new order; e.g. 3 tracks, current
		// 2, repeat on: returns 0.
		if (list.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			list.shuffle();
		return 0;
	}

	/**
	 * Ends playback after an error and reports the message.
	 */
	private void fail(String message) {
		// Counts errors in a row; onPrepared resets it to 0.
		errorCount++;
		// Stopped before the error goes out, so receivers see the Stopped state first.
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendLocalBroadcast(intent);
	}

	private void releasePlayer() {
		MediaPlayer mp = player;
		// Cleared before release, so calls from the released player fail the mp != player test.
		player = null;
		prepared = false;
		if (mp != null)
			mp.release();
	}

	/**
	 * Sets the state, keeps the playlist's playerState in step, broadcasts STATE_CHANGED and
	 * runs in the foreground while playing.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null)
			list.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendLocalBroadcast(intent);

		// Foreground only while playing; Preparing leaves it as it is, so moving to the next track
		// does not drop the notification, while Paused and Stopped remove it.
		if (newState == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else if (newState != PlaybackState.Preparing)
			stopForeground(true);
	}

	/**
	 * Stops the service once it is idle; while clients are bound it lives on until they unbind.
	 */
	private void stopIfIdle() {
		if (state == PlaybackState.Stopped && pendingPlaylistId == null)
			stopSelf();
	}

	/**
	 * The notification shown while playing; a tap opens the screen that owns the playlist.
	 */
	private Notification buildNotification() {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ?
				new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setOngoing(true);
		Playlist list = playlist;
		if (list != null && list.id != null) {
			// The playlist id is used as the class name of the activity to open.
			Intent intent = new Intent().setClassName(this, list.id);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void sendLocalBroadcast(Intent intent) {
		// Every intent category must be in the receiver's filter, so receivers have to list
		// CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receives the MediaPlayer's prepared, completion and error calls for the current player.
	 */
	private class PlayerListener implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Calls from a player already replaced or released are ignored.
			if (mp != player)
				return;
			prepared = true;
			duration = mp.getDuration();
			errorCount = 0;
			if (state == PlaybackState.Preparing) {
				mp.start();
				setState(PlaybackState.Playing);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player)
				return;
			Playlist list = playlist;
			int index = list != null ? nextIndex(list, false) : -1;
			if (index != -1)
				playTrack(index);
			else
				stop();
			// After the last track with repeat OFF, stop() sets Stopped and the service ends
			// itself.
			stopIfIdle();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp != player)
				return true;
			fail("Playback error " + what + " (" + extra + ")");
			stopIfIdle();
			// Returning true marks the error as handled, so onCompletion is not called for it.
			return true;
		}
	}
}
