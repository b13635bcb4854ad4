/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step goes through setStatus, which keeps the
 * status both in a volatile field and in private SharedPreferences. That lets static helpers such
 * as getStatus and isLoading read it from other components without a service instance. The loaded
 * or expanded playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, and expanding needs it set first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander before the queued
 * work checks.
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

public class Audio616339_PlaylistManager extends IntentService {
	/**
	 * Same value as getActionPrefix(). The preferences file name comes from it by dropping the
	 * trailing dot, and getStatus repeats that name as a literal, so the two must change together.
	 */
	private String ACTION_PREFIX = "com.qualalix.dj.hamida.Audio616339.PlaylistManager.";
	
	public static String getActionPrefix() {
		return "com.qualalix.dj.hamida.Audio616339.PlaylistManager.";
	}
	// Action strings
	private String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Broadcast strings
	protected String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extra data keys
	protected String EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";
	protected String EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";
	protected String EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";
	protected String EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";
	protected String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected String EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected String EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";
	protected String EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Local broadcasts
	private LocalBroadcastManager broadcaster;
	
	// Preferences
	private String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * setStatus stores the enum name under this key, and getStatus reads the same key.
	 */
	private String PREFERENCES_STATUS = "STATUS";
	
	// Current playlist status 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand branches after
	 * their work.
	 */
	private volatile boolean cancelled;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Playlist expander
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Audio616339_PlaylistManager() {
		super("Audio616339_PlaylistManager");
	}

	/**
	 * Builds a load request with max age 0, which loadPlaylist treats as no age limit. The
	 * literals must equal ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				"com.qualalix.dj.hamida.Audio616339.PlaylistManager.action.LOAD", 
				null, context, Audio616339_PlaylistManager.class);
		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading finished, was not cancelled and the saved data is
	 * young enough. Every other path returns null and leaves the reason in the status (STALE,
	 * NOT_FOUND or ERROR_LOADING), except cancellation, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist ret = null;
		
		if (this.playlistLoader != null)
		try {
			long current = System.currentTimeMillis();
			this.playlistLoader.load(this, fileName);
			
			if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
			
				// Age of the saved data measured from the start of this load. E.g. with a max age
				// of 86,400,000 ms, data 3,600,000 ms old is accepted. A timestamp later than the
				// start gives a negative age and counts as stale.
				long timeLoaded = current - this.playlistLoader.timestamp;
				
				if (maxAgeMilliSecs <= 0 || ((timeLoaded >= 0) && (timeLoaded <= maxAgeMilliSecs))) {
					// If it has completed successfully and the 
					// data is not too old...

					ret = this.playlistLoader.getPlaylist(this);
					// AudioService is told only about fresh playlists.
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);

				} else
					this.setStatus(PlaylistStatus.STALE);


			} 
			
			if (!this.playlistLoader.isCancelled() && this.playlistLoader.hasFailed())
				this.setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException fnfe)  {
			
			this.setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);		
		}
		
		return ret;
	}
	
	/**
	 * Static so callers need no service instance; returns UNKNOWN when no status was ever stored.
	 * Enum.valueOf throws on a string that is not a PlaylistStatus name, and setStatus writes only
	 * names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		final String PREFERENCES_STATUS = "STATUS";
		final String PREFERENCES_FILE_NAME = "com.qualalix.dj.hamida.Audio616339.PlaylistManager";
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
	
		SharedPreferences settings = null; 
				
		settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
	
		if (settings != null)
			if (settings.contains(PREFERENCES_STATUS))
				ret = PlaylistStatus.valueOf(settings.getString(
						PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		Audio616339_PlaylistManager.currentPlaylist = playlist;
			
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. Success ends with SAVED and a saved
	 * broadcast. Bad arguments or an IOException both fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
		
			this.setStatus(PlaylistStatus.SAVING);

	        // With playlistLoader replaced here, onDestroy checks the saver, and the SAVING status
	        // keeps it from being cancelled.
	        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

	        if (this.playlistLoader != null)
				try {
	
					this.playlistLoader.save(this, fileName);
	                this.setStatus(PlaylistStatus.SAVED);

	                Intent intent = new
					Intent(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
	                this.broadcaster.sendBroadcast(intent);
	                // Returning skips the error handling below, which every failure path reaches.
	                return;
	                
				} catch (IOException e) {
	
					e.printStackTrace();
					
				}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);

	}
	
	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
	 * call right after sees the new value. broadcastError reads the field, so callers set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		
		SharedPreferences.Editor prefsEditor = null;

		SharedPreferences settings = this.getSharedPreferences(
				PREFERENCES_FILE_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			
			prefsEditor = settings.edit();
			
			if (prefsEditor != null) {
			
				prefsEditor.putString(PREFERENCES_STATUS, status.name());
				prefsEditor.commit();
				
			}
			
		}
	
	}
	
	private void broadcastError(String fileName, String playlistID) {
		
			Intent intent = new Intent(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status is always included; the file name and playlist id only when they are
            // non-null.
            intent.putExtra(EXTRA_STATUS, this.status.name());
            
            if (fileName != null)
        		intent.putExtra(EXTRA_FILENAME, fileName);
            
            if (playlistID != null)
            	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
            
            this.broadcaster.sendBroadcast(intent);
	
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio616339_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio616339_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = Audio616339_PlaylistManager.getStatus(context);
		// Expanding also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio616339_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService runs onCreate before any intent reaches onHandleIntent, so the broadcaster
		// is set before every send.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish: the loader is marked cancelled only when the status is
	 * not SAVING.
	 */
	@Override
	public void onDestroy() {
		
		// When service is being destroyed, cancel/interrupt any processing we have running
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
				(this.playlistLoader.isRunning() || this.playlistLoader.isPending())) 
	        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();

			String fileName;
			long maxAgeMilliSecs;
			
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored first so isLoading reports true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// A missing extra defaults to 24 hours (86,400,000 ms); createLoadIntent always
				// sends 0, meaning no limit.
				maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if (fileName == null || "".equals(fileName)) {
			        this.setStatus(PlaylistStatus.ERROR_LOADING);
			        this.broadcastError(fileName, null);
			        return;
				} 
				
				Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);
				
				// A cancel that arrived during loading wins over any result, even a playlist that
				// did load.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			        this.broadcastError(fileName, null);
					return;
					
				} 
				
				if (playlist != null) {

					if (playlist != null) {
						
						// Notify of playlist loaded
						Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						// The static field is updated before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						Audio616339_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
						
					}
					
				} else {

					// The status extra carries whatever loadPlaylist left behind, telling
					// receivers why nothing loaded.
					Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					this.broadcaster.sendBroadcast(broadcastIntent);
					
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expanding builds a new playlist from the current one plus tracks from four
				// string-array resources named by the intent.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				int filesResID, titlesResID, descriptionsResID, trackTypesResID;
				boolean saveFileAfterwards;
				String[] files,	titles,	descriptions, trackTypes;
				Resources resources;
				Playlist currentPlaylist;

				final String currentPlaylistID;
				
				Playlist playlist = null;
				
				currentPlaylist = Audio616339_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					
					currentPlaylistID = currentPlaylist.id;
					
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null file name passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveFileAfterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && 
							!"".equals(fileName);
	
					if (this.cancelled) {
						
				        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        this.broadcastError(null, currentPlaylist.id);
				        return;
	
					} else if (currentPlaylist != null && (resources = this.getResources()) != null) {
					
						// The builder keeps the current playlist's id and folder, and the next
						// lines copy its description, image, author and version; the tracks come
						// from the resource arrays.
						this.playlistExpander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.folder);

						if (this.playlistExpander != null) {
							
							// The arrays go to addTracks in this order: files, titles,
							// descriptions, track types.
							files = resources.getStringArray(filesResID);
							titles = resources.getStringArray(titlesResID);
							descriptions = resources.getStringArray(descriptionsResID);
							trackTypes = resources.getStringArray(trackTypesResID);
							
							this.playlistExpander.description=currentPlaylist.description;
							
							this.playlistExpander.imageUrl=currentPlaylist.imageUrl;
							this.playlistExpander.author=currentPlaylist.author;
							this.playlistExpander.version=currentPlaylist.version;
							
							playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							
						}
						
					} 
						
				} else {
					
					// Expanding needs a current playlist; without one the request fails at once.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        this.broadcastError(null, null);
					return;
					
				}
				
				// Checked after building because onStartCommand can cancel the builder from the
				// main thread while it runs.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

			        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        this.broadcastError(null, currentPlaylistID);
					return;

				} else if (playlist != null) {

					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist as it was before expanding; the static
					// field is replaced with the expanded one just below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null) {
						
						Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						Audio616339_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
						
					}
					
					// Saving goes through savePlaylist, so the final status becomes SAVED or
					// ERROR_SAVING rather than EXPANDED.
					if (saveFileAfterwards)
						this.savePlaylist(playlist, fileName);

				} else {
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        this.broadcastError(null, currentPlaylistID);
					return;

				}
				
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again itself and saves whatever the static current
				// playlist holds.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(Audio616339_PlaylistManager.currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
					
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand
				
			}
		}
		
	}
	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			final String action = intent.getAction();
			
	    	// Handled here because this runs on the main thread at once, while onHandleIntent
	    	// would wait behind the request in progress.
	    	if (ACTION_CANCEL.equals(action)) {

	    		this.cancelled = true;

	    		if (this.playlistLoader != null)
			        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
	    		if (this.playlistExpander != null)
	    			this.playlistExpander.cancel();
				
		        // stopSelf ends the service and onDestroy cancels anything still running. The
		        // cancel intent still reaches the queue through super, where onHandleIntent
		        // ignores it.
		        this.stopSelf();
			}
			
		}
		
    	return super.onStartCommand(intent, flags, startId);
    }
	
}
