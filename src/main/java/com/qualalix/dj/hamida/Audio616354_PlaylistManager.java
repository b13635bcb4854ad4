/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The current step is written to SharedPreferences through setStatus, so
 * other components can query it with the static readStatus helpers without binding to the service.
 * A successful load or expand stores its result in the static currentPlaylist. An expand or a save
 * then works on that stored playlist, so an expand first needs a load. A cancel request is handled
 * on the main thread in onStartCommand, and the worker checks the flags it sets after loading and
 * again before and after expanding.
 */
package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio616354_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; the CANCEL action is acted on in onStartCommand
	 * before it reaches the queue.
	 */
	public static final String ACTION_LOAD = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through the local broadcast manager, each with CATEGORY_DEFAULT;
	 * failures of any kind use BROADCAST_ERROR or BROADCAST_PLAYLIST_NOT_LOADED.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.broadcast.ERROR";

	/**
	 * Used both as a request extra and as a result extra, so receivers can match a result to the
	 * file they asked for.
	 */
	public static final String EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";

	/**
	 * A value of 0 or less turns the age check off because of the maxAgeMillis > 0 guard in
	 * loadPlaylist; an absent extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";

	/**
	 * IDs of string-array resources that are read together during an expand.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PACKAGE_PREFIX = "com.qualalix.dj.hamida.Audio616354.PlaylistManager.";

	/**
	 * One day, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String PREFS_FILENAME = "com.qualalix.dj.hamida.Audio616354.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker uses it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the persisted status; broadcastError reads it, so the status must be set
	 * before the error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request on the main thread and read by the worker; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * paths and by other callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent buildLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext,
				Audio616354_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero fails the maxAgeMillis > 0 test, which skips the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file and returns it, or null when it is cancelled, failed, missing,
	 * unreadable or too old; every null path except cancel leaves a status describing
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader for each call, kept in the field so that a cancel arriving from the main
		// thread can mark it.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Captured before the file is read, so the age is measured from when the request
				// started.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() == false) {
					if (playlistFile.hasFailed() == false) {
						long ageInMillis = nowMillis - playlistFile.timestamp;
						// Example: with a one-day limit of 86,400,000 ms, a file stamped
						// 90,000,000 ms ago is STALE. A timestamp in the future gives a negative
						// age, which is also STALE.
						if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}

						Playlist playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here. Publishing currentPlaylist and
						// broadcasting are left to onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}
					else {
						// The loader reported failure without throwing.
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iex) {
				iex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. Values come only from setStatus, which
	 * stores name(), so valueOf gets back a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio616354_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Android creates services through a public no-argument constructor; the string names the
	 * IntentService worker thread.
	 */
	public Audio616354_PlaylistManager() {
		super("Audio616354_PlaylistManager");
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise it sets ERROR_SAVING and sends
	 * an error broadcast. On success it ends at SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		boolean saved = true;

		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader that wraps the playlist. onDestroy leaves it alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (IOException iex) {
					iex.printStackTrace();
					setStatus(errorStatus);
					saved = false;
				}

				if (saved) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
		else {
			setStatus(errorStatus);
			saved = false;
		}

		// The error broadcast carries the current status and the filename, but no playlist id.
		if (saved == false) {
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must expect either to be
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress its loader is not marked cancelled; an expand still running
		// is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on its worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, playlistId, filename;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		boolean save;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel markers turns the result into CANCELLED_LOADING, even if
				// a playlist was returned.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
				else {
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers can read getCurrentPlaylist
						// while handling PLAYLIST_LOADED.
						setCurrentPlaylist(playlist);
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on the playlist left by an earlier load or expand; with none it
				// fails with ERROR_EXPANDING and no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist playlist = sourcePlaylist;

				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each extra must name a string-array resource. The default 0 is not a valid
				// resource id, so getStringArray would throw.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the flag to be true and the filename not to be "". A null filename
				// still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				save = "".equals(filename) == false
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the current id and folder, and copies source,
						// extras and options so the expanded playlist keeps them.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.folder = playlist.folder;
							builder.source = playlist.source;
							builder.extras = playlist.extras;
							builder.options = playlist.options;
							playlist = builder.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}

				// A builder cancellation takes precedence over a playlist that was already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before the expand, not the
					// built result.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// a later ACTION_SAVE saves the expanded tracks.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, and its SAVING and SAVED
					// statuses then overwrite EXPANDED.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no start id ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
