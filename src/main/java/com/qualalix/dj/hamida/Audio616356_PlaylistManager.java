/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: loading goes through loadPlaylist, expansion builds a new playlist from
 * string-array resources on top of the static current playlist, and saving passes that current
 * playlist to savePlaylist. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static readStatus helpers can query progress from any
 * context. The static currentPlaylist links the calls: a successful load or expansion replaces it,
 * and expand and save read it, so they need an earlier load or setCurrentPlaylist. Cancellation
 * arrives through onStartCommand on the main thread, which flags the service and cancels the
 * loader or expander held in fields.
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

/**
 * An {@link IntentService} subclass for loading, expanding, and saving playlists
 * in a background thread.
 */
public class Audio616356_PlaylistManager extends IntentService {
	private static final String _PREFIX = "com.qualalix.dj.hamida.Audio616356.PlaylistManager.";
	/**
	 * Private preferences file shared by readStatus and setStatus; the status is stored under
	 * KEY_STATUS as the enum constant's name.
	 */
	private static final String PREFERENCES_NAME = "com.qualalix.dj.hamida.Audio616356.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Intent actions handled by this service
    private static final String ACTION_LOAD_PLAYLIST = _PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = _PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = _PREFIX+"action.SAVE";
    /**
     * Acted on in onStartCommand; when this intent later reaches the queue, onHandleIntent does
     * nothing with it.
     */
    private static final String ACTION_CANCEL_ALL_TASKS = _PREFIX+"action.CANCEL";

    // Broadcasts sent by this service
    private static final String _BROADCAST_PLAYLIST_LOADED = _PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String _BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String _BROADCAST_PLAYLIST_EXPANDED = _PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String _BROADCAST_PLAYLIST_SAVED = _PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String _BROADCAST_ERROR = _PREFIX+"broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Unlike the other extra keys this one is public; loaded, expanded and error broadcasts put
     * the playlist id under it.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // A maximum age of 0 disables the age check
    private static final long EXTRA_PLAYLIST_NEVER_EXPIRES = 0L;
    /**
     * 86400000 ms is 24 hours (24 × 60 × 60 × 1000); it applies only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS, which createLoadIntent always sets to 0.
     */
    private static final long EXTRA_PLAYLIST_MAX_AGE_DEFAULT_MILLISECONDS = 86400000L;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the task
     * running on the worker thread; loadPlaylist and savePlaylist each replace loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the value last passed to setStatus; broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance; successful loads and expansions replace it, and
     * expand and save intents read it.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;  

	public static String getIntentPrefix() {
    	return _PREFIX;
    }

    /**
	 * Creates an intent that makes this service load the given playlist file
	 * in the background, without any age limit.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio616356_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the age check, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_PLAYLIST_NEVER_EXPIRES); 
        return intent;
	}	

    public Audio616356_PlaylistManager() {
        super("Audio616356_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must exist before the first onHandleIntent call, since every broadcast of the worker
    	// thread goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// During a save the loader field holds the save loader and is left untouched; otherwise a
		// pending or running load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isRunning() || loader.isPending())
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
    	super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call even after this
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// With no stored status UNKNOWN is returned; a stored name that matches no PlaylistStatus
    	// constant makes valueOf throw IllegalArgumentException.
    	if (preferences != null && preferences.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(
    				KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}
	
	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio616356_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;

		final String action = intent.getAction();
		Playlist playlist = null;
		
        // Status starts at LOADING; loadPlaylist then may set FRESH, STALE, NOT_FOUND or
        // ERROR_LOADING, and the result picks one broadcast: error on cancel, loaded on success,
        // not-loaded otherwise.
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        			EXTRA_PLAYLIST_MAX_AGE_DEFAULT_MILLISECONDS);
        	
        	if (filename != null && !"".equals(filename)) {
	        	// Load playlist
	        	playlist = loadPlaylist(filename, maxAge);
	        	
	        	// Check if cancelled while loading
	        	if (cancelled || (loader != null && loader.isCancelled()) || 
	        			(expander != null && expander.isCancelled())) {
	        		// Any cancel flag drops the result, even a fully loaded playlist, and
	        		// currentPlaylist keeps its previous value.
	        		playlist = null;
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);

	        	} else if (playlist != null) {
	            	// Load OK - Continue processing
	            	if (playlist != null) {
		        		// Broadcast playlist loaded
		                Intent messageIntent = new Intent();
		                messageIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
		                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Replaced before the broadcast is sent, so a receiver calling
		                // getCurrentPlaylist gets the new playlist.
		                currentPlaylist = playlist;
		                messageIntent.putExtra(EXTRA_FILENAME, filename);
		                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(messageIntent);
	            	}

	        	} else {
	            	// Load NOT OK
	                Intent messageIntent = new Intent();
	                messageIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
	                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the reason loadPlaylist left, e.g. STALE for a file older than
	                // maxAge or NOT_FOUND for a missing file.
	                messageIntent.putExtra(EXTRA_STATUS, status.name());
	                messageIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(messageIntent);
	        	}
        	} else {
        		// No file to load
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		// A null filename leaves EXTRA_FILENAME out of the error broadcast; an empty one
        		// is sent as it is.
        		broadcastError(filename, null);
        	}
        	
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        	// Builds a new playlist with the current playlist's id, folder and metadata plus
        	// tracks read from four string-array resources whose ids come from the intent.
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist sourcePlaylist = currentPlaylist;

        	if (sourcePlaylist != null) {
	        	String playlistId = sourcePlaylist.id;
	        	// A missing id defaults to 0, which is no valid resource id, so getStringArray
	        	// below throws Resources.NotFoundException for it.
	        	int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int description_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int track_type_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes this test; savePlaylist then rejects it and reports
	        	// ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) && 
	        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	
	        	// Expand playlist
	        	if (cancelled) {
	        		// The service-wide cancel flag stops expansion before any resource is read.
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylist.id);
	            	playlist = null;
	        		return;

	        	} else if (sourcePlaylist != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
		        		// Assigned to the field before building so a cancel intent can reach it
		        		// mid-build; the copied createdAt, contentType, language and category
		        		// carry over to the expanded playlist.
		        		expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
		        		if (expander != null) {	 		
		        			String[] files = resources.getStringArray(files_resId);
		        			String[] titles = resources.getStringArray(titles_resId);
		        			String[] descriptions = resources.getStringArray(description_resId);
		        			String[] track_types = resources.getStringArray(track_type_resId);
		        			Playlist.PlaylistBuilder builder = expander;
		        			builder.createdAt = sourcePlaylist.createdAt;
		        			builder.contentType = sourcePlaylist.contentType;
		        			builder.language = sourcePlaylist.language;
		        			builder.category = sourcePlaylist.category;

		        			// Expand JSON playlist
		        			playlist = builder
		        				.addTracks(files, titles, descriptions, track_types)
		        				.build();
		        		}
	        		}
	        	}
        	
	        	// Checked first, so a cancelled build reports CANCELLED_EXPANDING even if build
	        	// returned a playlist.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);

	        	} else if (playlist != null) {
	            	// Expand OK - Continue processing
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService receives the source playlist, and does so before
	            	// currentPlaylist is replaced.
	            	AudioService.onPlaylistExpanded(sourcePlaylist);
	            	if (playlist != null) {
		        		// Broadcast playlist expanded
		                Intent messageIntent = new Intent();
		                messageIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
		                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist is what later save intents write.
		                currentPlaylist = playlist;
		                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(messageIntent);
	            	}
	            	
	            	// Save after expanding, if required
	            	if (saveAfterExpanding)
	            		savePlaylist(playlist, filename);

	        	} else {
	            	// Expand NOT OK
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	// playlistId was taken from the source before building, so the error still
	            	// names the playlist.
	            	broadcastError(null, playlistId);
	        	}
        	} else {
        		// Nothing to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		// No current playlist: the error broadcast carries neither filename nor playlist
        		// id.
        		broadcastError(null, null);
        	}
        	
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        	// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a null currentPlaylist
        	// ends in ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL_ALL_TASKS.equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
        
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one by one, so a cancel handled in onHandleIntent
        // would wait behind the very task it should stop; handling it here reaches the task in
        // progress.
        if (intent != null && ACTION_CANCEL_ALL_TASKS.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null)
    			expander.cancel();
        	// stopSelf() takes no start id, so it asks to stop regardless of queued intents; super
        	// still queues this cancel intent.
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null on cancel, failure, stale age or IOException, with the reason left in status;
	 * only a full load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	// Open playlist for loading and get creation timestamp
        	long created = 0L, now;
    		try {
				// Taken before load, so time spent reading the file does not add to its age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
	        	// Stop if cancelled or failed
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		// A cancelled load leaves status at LOADING; onHandleIntent then sets
	        		// CANCELLED_LOADING.
	        		if (loader.hasFailed())
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		return playlist;
	        	}
	        	
	        	// Check if within age limits:
	        	created = loader.timestamp;
	        	// Example: maxAge 86400000 and a file stamped 90000000 ms ago gives age 90000000 >
	        	// maxAge, so STALE; a timestamp in the future gives a negative age, also STALE.
	        	long age = now - created;
	        	// A maxAge of 0 or below skips both checks.
	        	if (maxAge > EXTRA_PLAYLIST_NEVER_EXPIRES) {
		        	if (age < 0L || 
		        			age > maxAge) {
		        		setStatus(PlaylistStatus.STALE);
		        		return playlist;
					}
	        	}
	
	        	// Load playlist
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(playlist);
	    		
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException extends IOException, so it must be caught first to report
	    		// NOT_FOUND instead of ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }
    

    
    /**
     * Success sets SAVED and sends the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist jsonPlaylist, String filename) {
    	if (jsonPlaylist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader alone, so the write is not
			// marked cancelled.
			loader = new Playlist.PlaylistLoader(jsonPlaylist);
    		if (loader == null)
    			return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast success
                Intent messageIntent = new Intent();
                messageIntent.setAction(_BROADCAST_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);
				// Keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}   			
    	}
    	
    	// If we got here, an error occurred!!!
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save status in shared preferences
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(KEY_STATUS, status.name());
    			editor.commit();
    		}
		}
	}

    /**
     * EXTRA_STATUS carries the status set just before the call, e.g. ERROR_SAVING; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent messageIntent = new Intent();
        messageIntent.setAction(_BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	messageIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(messageIntent);
    }
}
