/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each action
 * records its progress through setStatus, which writes to shared preferences so that the static
 * getStatus and is...() helpers can report it without a reference to the service. Results go out
 * as local broadcasts. The working playlist lives in the static currentPlaylist field, so EXPAND
 * and SAVE need a playlist already set by a load or by setPlaylist. CANCEL is handled on the main
 * thread in onStartCommand, which flags the running loader or builder and stops the service.
 */
package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616342_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * The most recent loader and builder are kept so the main thread can mark them cancelled from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only onStartCommand sets this. The load and expand branches check it after their work
	 * returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Only action and broadcast names use this prefix. The extras use a different literal, so
	 * getPrefix() does not match them.
	 */
	private static final String PREFIX = "com.qualalix.dj.hamida.Audio616342.PlaylistManager.";

	// the current playlist, as loaded or expanded by this service.
	private static Playlist currentPlaylist;

	// Action to load a playlist.
	// Create with createLoadIntent()
	static final String ACTION_LOAD_PLAYLIST =
			PREFIX + "action.LOAD";

	// Action to expand a playlist.
	static final String ACTION_EXPAND_PLAYLIST =
			PREFIX + "action.EXPAND";

	// Action to save a playlist.
	static final String ACTION_SAVE_PLAYLIST =
			PREFIX + "action.SAVE";

	// Action to cancel the current service action.
	static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";

	// Intent extras.
	static final String EXTRA_PLAYLIST_FILENAME =
			"com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_FILES_RESID =
			"com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_TITLES_RESID =
			"com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PLAYLIST_DESC_RESID =
			"com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_TRACK_TYPES_RESID =
			"com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
			"com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
			"com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
			"com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			"com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";

	// Broadcast actions.
	static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			PREFIX + "broadcast.ERROR";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio616342_PlaylistManager() {
        super("Audio616342_PlaylistManager");
    }

    // create an intent to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio616342_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null,
				context,
				Audio616342_PlaylistManager.class);
		intent.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		long maxAgeMilliSecs = 0l; // 0 means not checked
		intent.putExtra(
				Audio616342_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
				maxAgeMilliSecs);
		return intent;
	}

    // load playlist from a file.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();
			this.loader.load(this, filename); // throws exception if not found
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				// cancelled or aborted load operation.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
			// the age exceeds the limit and the result is STALE. A timestamp later than now gives
			// a negative age, which is also treated as stale.
			long age = now - this.loader.timestamp;
			if (maxAgeMilliSecs > 0l && (age < 0 || age > maxAgeMilliSecs)) {
				// the loaded playlist is too stale (or the date is wrong)
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);

			// AudioService hears about the playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass and would otherwise be reported as ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// save playlist to a file.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast,
		// and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. Because status is already SAVING, onDestroy leaves this
		// loader alone.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio616342_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// store the status in the preferences, so other components can read it.
		SharedPreferences prefs = this.getSharedPreferences("com.qualalix.dj.hamida.Audio616342.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.qualalix.dj.hamida.Audio616342.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Receivers tell failures apart by the STATUS extra. The filename and id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio616342_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE work on.
	 */
	static void setPlaylist(Playlist playlist) {
		Audio616342_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so they work from any
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled. Every broadcast path relies on it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the queue drains or after stopSelf() from a cancel.
	 */
	@Override
	public void onDestroy() {
		// cancel any running loader.
		if (this.status != PlaylistStatus.SAVING) {
			// but not while a save operation is in progress.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel any running builder.
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Audio616342_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
			// Set first so that isLoadingOrExpanding reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
					1000l * 60l * 60l * 24l);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// load the playlist
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after loadPlaylist returns, because a cancel arrives on the main thread.
			// CANCELLED_LOADING replaces whatever status the load left, and neither the loaded nor
			// the not-loaded broadcast is sent.
			if (this.cancelled 
				|| (this.loader != null && this.loader.isCancelled())
				|| (this.builder != null && this.builder.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// broadcast success message
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audio616342_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getPlaylist() see the
					// new playlist.
					Audio616342_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
					broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
			} else {
				// failed to load playlist so broadcast failure message.
				Intent broadcast = new Intent();
				// The status extra carries the reason that loadPlaylist recorded (NOT_FOUND, STALE
				// or ERROR_LOADING).
				broadcast.setAction(Audio616342_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
			}
		} else if (Audio616342_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
			// retrieve the current playlist.
			this.setStatus(PlaylistStatus.EXPANDING);
			String filename = null;
			boolean saveAfterExpanding = false;
			// Expanding works from the shared playlist. With none set, it ends with
			// ERROR_EXPANDING and no filename or id.
			Playlist origPlaylist = Audio616342_PlaylistManager.currentPlaylist;
			String origPlaylistId = null;
			if (origPlaylist != null) {
				origPlaylistId = origPlaylist.id;
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			// try to build the expanded playlist.
			int filesResId = intent.getIntExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILES_RESID, 0);
			int titlesResId = intent.getIntExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_TITLES_RESID, 0);
			int descResId = intent.getIntExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_DESC_RESID, 0);
			int trackTypeResId = intent.getIntExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RESID, 0);
			// save the expanded playlist?
			filename = intent.getStringExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
			// A null filename also passes this test. savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						Audio616342_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,
						false);
			}

			// load the raw playlist data from the resources.
			Playlist playlist = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, origPlaylist.id);
				playlist = null;
				return;
			} else if (origPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// build and expand the playlist
					this.builder = new Playlist.PlaylistBuilder(
							origPlaylist.id, origPlaylist.folder);
					if (this.builder != null) {
						String[] files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descResId),
								trackTypes = resources.getStringArray(trackTypeResId);
						this.builder.description = origPlaylist.description;
						builder.author = origPlaylist.author;
						builder.imageUrl = origPlaylist.imageUrl;
						builder.flags = origPlaylist.flags;
						playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives while the builder runs is caught here, after build() returns.
			if ((this.builder != null && this.builder.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, origPlaylistId);
				return;
			}

			if (playlist != null) {
				// broadcast success message
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the original playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(origPlaylist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(
							Audio616342_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending so that receivers calling getPlaylist() see the
					// expanded playlist.
					Audio616342_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra(
							Audio616342_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
				// save the expanded playlist to file?
				if (saveAfterExpanding) {
					// Saving happens in the same worker call, after the EXPANDED broadcast. Status
					// then moves to SAVING and then to SAVED or ERROR_SAVING.
					this.savePlaylist(playlist, filename);
				}
				return;
			}
			// failed to expand the playlist, so broadcast a failure message.
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, origPlaylistId);

		} else if (Audio616342_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
			// Saves whatever playlist is currently shared. If there is none, savePlaylist reports
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			// save a playlist to a file.
			Playlist playlist = Audio616342_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(
					Audio616342_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
			this.savePlaylist(playlist, filename);

		} else if (Audio616342_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand(): stopSelf() there causes onDestroy()
			// to be called, which cancels any loading or building of a playlist.
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel acts at once instead
	 * of waiting behind queued work. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio616342_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// if anything's currently running then cancel it.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
