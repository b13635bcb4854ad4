/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step also writes a PlaylistStatus to
 * shared preferences, so the static getStatus, isLoading, isExpanding and isSaving helpers can
 * read it without a running service. The last loaded or expanded playlist is kept in a static
 * field shared by every instance, and both expand and save read from it, so a successful load must
 * come first. Cancel intents are caught in onStartCommand on the main thread, and volatile fields
 * carry that signal to the job running on the worker thread.
 */
package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.qualalix.dj.hamida.Playlist.PlaylistBuilder;
import com.qualalix.dj.hamida.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616360_PlaylistManager extends IntentService {

	//=============================================================================
	// Instance variables
	//=============================================================================

    private volatile PlaylistBuilder playlistExpander;
    /**
     * Replaced on each load and on each save, so the cancel paths in onStartCommand and onDestroy
     * reach whichever loader the worker thread is using; volatile because those paths run on the
     * main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Set only by a cancel intent; the load and expand handlers check it after their work and
     * report a cancelled status instead of the result.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance between intents; read and written
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //=============================================================================
  	// Intents
  	//=============================================================================

    // Public intent actions
    private static final String SERVICE_INTENT_PREFIX =
    	"com.qualalix.dj.hamida.Audio616360.PlaylistManager";
    private static final String BROADCAST_PREFIX =
    	"com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast";
  	public static final String ACTION_LOAD_PLAYLIST =
  		SERVICE_INTENT_PREFIX + ".action.LOAD";
  	public static final String ACTION_EXPAND_PLAYLIST =
		SERVICE_INTENT_PREFIX + ".action.EXPAND";
  	public static final String ACTION_SAVE_PLAYLIST =
		SERVICE_INTENT_PREFIX + ".action.SAVE";
  	public static final String ACTION_CANCEL_EXPANDING_OR_SAVING =
		SERVICE_INTENT_PREFIX + ".action.CANCEL";

  	// Private intent extras
  	private static final String EXTRA_PREFIX =
  		"com.qualalix.dj.hamida.PlaylistManager.extra";
  	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
  	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
  	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
  	private static final String EXTRA_DESCRIPTIONS_RES_ID =
  		EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
  	private static final String EXTRA_TRACK_TYPES_RES_ID =
  		EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  	private static final String EXTRA_SAVE_AFTER_EXPANDING =
  		EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
  	/**
  	 * A value of 0 turns off the staleness check in loadPlaylist; onHandleIntent uses one day when
  	 * the extra is absent.
  	 */
  	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
  		".MAX_AGE_MILLISECS";

  	// Public intent extras
  	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
  	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

  	// Broadcast intents
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
    // Playlist preference constants
    private static String PLAYLIST_PREFERENCES = SERVICE_INTENT_PREFIX;
    /**
     * Returns the preferences file name followed by a dot, for building keys under the same
     * prefix.
     */
    public static String getPreferencePrefix() { return PLAYLIST_PREFERENCES + "."; }
    /**
     * Key under which setStatus stores the enum constant's name.
     */
    private static final String STATUS_PREF = "STATUS";

	//=============================================================================
	// Intent management
	//=============================================================================
	
	// Get the playlist load intent
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// Explicit intent aimed at this service, with max age 0, so a load started this way never
		// ends as STALE.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Audio616360_PlaylistManager.class);
		intent.putExtra(Audio616360_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio616360_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	//=============================================================================
	// Status management
	//=============================================================================

	// Get the status
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Falls back to UNKNOWN when there are no preferences or the key is absent; valueOf throws
		// IllegalArgumentException if the stored string is not an enum constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
    			wrapper.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains(STATUS_PREF)) {
    			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF,
    				status.name()));
    		}
    	}
		return status;
	}
    
    // Set the status
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a receiver that calls getStatus after the following
		// broadcast sees this value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES,
			MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(STATUS_PREF, status.name());
    			editor.commit();
    		}
    	}
	}

    //=============================================================================
    // Error management
    //=============================================================================
    
    // Broadcast an error
    private void broadcastError(String filename, String playlistId) {
		// Carries the current status name so receivers can tell which step failed; filename and
		// playlist id are added only when non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    //=============================================================================
  	// Service lifecycle
  	//=============================================================================
      
    // Constructor
	public Audio616360_PlaylistManager() {
  		super("Audio616360_PlaylistManager");
	}
	
	// Get the local broadcast manager
	@Override
    public void onCreate() {
    	super.onCreate();
        // Set before any intent is handled; every broadcast in the handlers depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	// Do cleanup before being destroyed
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	//=============================================================================
    // Service intent handlers
    //=============================================================================
	
	// Cancel loading/expanding/saving
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// the current job is still running. The intent is still passed to super and queued, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_EXPANDING_OR_SAVING.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Handle playlist load, expand, save and cancel intents
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A null or empty filename gives ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over any result, including a
					// successful load.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers can fetch it with
						// getLoadedPlaylist; the status is FRESH here.
						setLoadedPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expanding needs a playlist already stored by a load or an earlier expand;
				// without one the result is ERROR_EXPANDING.
				Playlist sourcePlaylist = getLoadedPlaylist();
				String sourcePlaylistId = null;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					sourcePlaylistId = sourcePlaylist.id;
					// The resource ids default to 0, so the caller must supply all four array ids
					// for getStringArray to find them.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null targetFilename passes this check, so saving is still tried and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(targetFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before building returns early, without creating a
					// builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(
							    sourcePlaylist.id, sourcePlaylist.folder);
							if (playlistExpander != null) {
								String[] fileNames =
									resources.getStringArray(filesResID);
								String[] titles =
									resources.getStringArray(titlesResID);
								String[] descriptions =
									resources.getStringArray(descResID);
								String[] trackTypes =
									resources.getStringArray(trackTypesResID);
								// The new playlist takes its id, folder and these metadata fields
								// from the source, and its tracks from the four arrays.
								playlistExpander.author =
									sourcePlaylist.author;
								playlistExpander.description =
									sourcePlaylist.description;
								playlistExpander.annotation =
									sourcePlaylist.annotation;
								playlistExpander.imageUrl =
									sourcePlaylist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(
									fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during build wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one and is broadcast
							// before any save, so the EXPANDED broadcast comes before the status
							// moves to SAVING.
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, targetFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is stored; if none is stored, or the filename is null or
				// empty, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL_EXPANDING_OR_SAVING.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

    //=============================================================================
  	// Loading
  	//=============================================================================

	// Load the playist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A fresh loader per call replaces the field, so cancel requests reach this load.
		playlistLoader = new PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null) {
			try {
				long timeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from the time taken before load against the loader's
					// timestamp. For example, with a max age of 86400000 and a timestamp 90000000
					// ms earlier, 90000000 > 86400000 gives STALE and null is returned. A negative
					// age (timestamp in the future) is also stale, and a max age of 0 skips the
					// check.
					long ageMillisecs = timeMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	//=============================================================================
  	// Saving
  	//=============================================================================

	// Save the playist
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onStartCommand's cancel reach this save; onDestroy leaves
			// it alone because the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is set only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

    //=============================================================================
  	// Status
  	//=============================================================================

	// Set the loaded playlist
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Get the loaded playlist
	static Playlist getLoadedPlaylist() {
		// Null until a load or expand succeeds in this process.
		return loadedPlaylist;
	}
	 
	// Determine whether the playlist is currently being expanded
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the persisted status, so it works from any component, whether or not the service
		// is running.
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Determine whether the playlist is currently being loaded
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus loopStatus = getStatus(wrapper);
		// EXPANDING counts as loading too.
		return loopStatus == PlaylistStatus.LOADING ||
			loopStatus == PlaylistStatus.EXPANDING;
	}

	// Determine whether the playlist is currently being saved
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus loopStatus = getStatus(wrapper);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return loopStatus == PlaylistStatus.SAVING ||
			loopStatus == PlaylistStatus.EXPANDING;
	}
	
}
