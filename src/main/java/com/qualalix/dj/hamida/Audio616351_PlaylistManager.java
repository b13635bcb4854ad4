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
 * A background service for handling playlist loading, saving, and expanding.
 * "Expanding" a playlist consists of appending tracks, taken from string-array
 * resources passed in by the caller, to the current playlist.
 *
 * Clients can use the {@link #getCurrentPlaylist()} method to fetch the current playlist
 * being managed by this service.
 *
 * Clients can use the {@link #isLoading(ContextWrapper context)} method to determine
 * if the current playlist is loading or being expanded.  If true, the current playlist
 * may be incomplete and should not be accessed until the operation is finished.
 *
 * Clients can use the {@link #isExpanding(ContextWrapper context)} method to determine
 * if the current playlist is being expanded.  If true, the current playlist may be incomplete
 * and should not be accessed until expansion is finished.
 *
 * Clients can use the {@link #isSaving(ContextWrapper context)} method to determine
 * if the current playlist is being saved or expanded.
 */
public class Audio616351_PlaylistManager extends IntentService {

    // Actions ----------------------------------------------------------------------------------------

    /**
     * The actions and extras used by callers to communicate with the PlaylistManager service.
     */
    private static final String

            // These actions can be passed in by clients.
            ACTION_LOAD   = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE   = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",

            // If an action fails for any reason, a broadcast will be sent
            // with this action and the error details.
            ACTION_ERROR = getActionPrefix() + "broadcast.ERROR",

            // If the loading action succeeds, a broadcast will be sent
            // with this action and the id of the newly loaded playlist.
            ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",

            // If the playlist wasn't loaded (e.g. stale or not found), a broadcast
            // is sent with this action and the current status.
            ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",

            // If the action to expand the playlist succeeds, a broadcast will be sent
            // with this action and the id of the newly expanded playlist.
            ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",

            // If the action to save the playlist succeeds, a broadcast will be sent
            // with this action.
            ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",

            // The name of the current status. Sent by the service.
            EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS",

            // The name of the file from which to load the playlist.  Must be passed in with ACTION_LOAD.
            EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",

            // The max age of the loaded file.  If no value is passed in, 24 hours is used; 0 disables the check.
            EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS",

            // The id of the current playlist.  Passed to the broadcast intent so clients
            // know which playlist is now available.
            EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID",

            // Set to TRUE to save the playlist immediately after "expansion"
            EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

            // These extras are only used with the EXPAND action.
            EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID"
    ;

    /**
     * Every action and broadcast constant is built from this prefix, so changing it changes the
     * action strings clients must send and filter on; the extras use their own fixed prefix and
     * are unaffected.
     */
    public static String getActionPrefix() {
        return "com.qualalix.dj.hamida.Audio616351.PlaylistManager.";
    }

    // Member variables & setters --------------------------------------------------------------------------------

    // A shared broadcastManager instance for sending local broadcasts to clients.
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Static so that getCurrentPlaylist() can be called without a service instance; it outlives
     * the service and keeps the last loaded or expanded playlist after onDestroy.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the status written to shared preferences by setStatus(); only this field is read
     * when building broadcasts, while other threads must go through readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader instance used internally to load and save the current playlist.
    private volatile Playlist.PlaylistLoader loader = null;

    // A boolean that can be set to true if the caller wants to cancel loading.
    private volatile boolean cancelled = false;

    // The expander instance used internally to "expand" the playlist.
    private volatile Playlist.PlaylistBuilder expander = null;



    // Constructors --------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public Audio616351_PlaylistManager() {
        // The name is used for the worker thread, and intents are handled one at a time on it, in
        // arrival order.
        super("Audio616351_PlaylistManager");
    }



    // Lifecycle Callbacks ------------------------------------------------------------------------------------

    /**
     * Handle the onCreate event.
     */
    @Override
    public void onCreate() {
        // Call parent method.
        super.onCreate();

        // Save the BroadcastManager for later use.
        // Used for notifying other components of the status of the service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Handle request to destroy the service.
     */
    @Override
    public void onDestroy() {

        // If the loader exists and is operating (and no save is in progress),
        // update its state so that the loading process is cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) {
            // A save in progress is left to finish so the file on disk is not cut short; only load
            // or save work outside the SAVING status is cancelled here.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel the expander if it is operating.
        if ( expander != null && (expander.isPending() || expander.isRunning() ) ) {
            // Only an expander that is pending or running is cancelled; a finished one is left
            // alone.
            expander.cancel();
        }

        // Call parent method.
        super.onDestroy();
    }


    /**
     * A helper method called by clients to access the intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service with the LOAD action; the filename may be
        // null or empty, which onHandleIntent reports as ERROR_LOADING.
        Intent intent = new Intent(Audio616351_PlaylistManager.ACTION_LOAD, null, context, Audio616351_PlaylistManager.class);
        intent.putExtra(Audio616351_PlaylistManager.EXTRA_FILENAME, filename);

        // The max age is set to 0ms here, meaning no max age checking will occur.
        intent.putExtra(Audio616351_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        // With a max age of 0 the loaded file is accepted whatever its timestamp.
        return intent;
    }


    /**
     * Handles an execution of the service.
     *
     * In this case we execute based on client requests to LOAD, EXPAND or SAVE the playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the status or sending a broadcast.
        if ( intent != null ) {

            // Examine the intent action to see what kind of operation is being requested.
            final String action = intent.getAction();
            // LOADING is written before the filename is checked, so isLoading() reports true even
            // for a request that then fails validation.
            if (ACTION_LOAD.equals(action)) {

                // Update the status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default max age is 24 hours.  Over this and the file data will be considered stale.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Load the playlist.
                if (filename != null && ! "".equals(filename)) {
                    // Cancellation is checked only after the load returns, so a cancel that
                    // arrives during the load still reaches CANCELLED_LOADING here, overriding
                    // FRESH or STALE.
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // If the load operation was cancelled, broadcast a cancellation message.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // If the playlist was loaded, broadcast its id.
                    if ( newPlaylist != null ) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist() already see the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // If no playlist was loaded, report the status back to the clients.
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if the loader ended cancelled or failed
                        // without throwing.
                        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }


            // EXPAND the manager's playlist by adding the tracks from the given resources.
            else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;

                // Update the status.
                setStatus(PlaylistStatus.EXPANDING);

                // Fetch the current playlist.
                final Playlist oldPlaylist = getCurrentPlaylist();

                // Captured before the null check so the error broadcasts below can carry the id;
                // it is null only when there is no current playlist.
                final String playlistId = oldPlaylist != null ? oldPlaylist.id : null;

                // If there is no playlist currently, broadcast an error
                if ( oldPlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                    return;
                }

                // Fetch the resource ids for the files to be added
                // to the newly built playlist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Fetch the filename from the intent.  This filename will be used
                // if the EXTRA_SAVE_AFTER_EXPANDING flag is set to true.
                // If this flag is set, the logic will attempt to save
                // the "expanded" playlist after expansion.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Fetch the flag indicating if the newly expanded playlist should be saved
                // after expansion.
                final boolean saveAfterExpanding = ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the current playlist.
                if (! cancelled) {
                    if ( oldPlaylist != null ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            // The builder takes the old id and folder, so the expanded playlist
                            // keeps the old id, and the PLAYLIST_EXPANDED broadcast carries that
                            // same id.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                            if ( expander != null ) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The metadata is copied before addTracks so the expanded playlist
                                // keeps the old description, artist, genre and artwork.
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                // If the expansion was cancelled during the process
                // broadcast a cancellation message.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If the expansion failed for some reason, broadcast an error message.
                if ( newPlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, playlistId );
                }

                // If the expansion succeeded build a broadcast message for the clients.
                if ( newPlaylist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The old playlist, not the new one, is passed here, and this runs before
                    // setCurrentPlaylist switches to the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    // Send a broadcast to return the expanded playlist.
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If the caller requested the newly expanded item be saved after expanding,
                    // do so now.
                    if ( saveAfterExpanding ) {
                        // Saving runs on the same worker thread after the broadcast; a failed save
                        // moves the status from EXPANDED to ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                }
            }


            // SAVE the manager's playlist.
            else if (ACTION_SAVE.equals(action)) {

                // Update the status.
                setStatus(PlaylistStatus.SAVING);

                // A null or empty filename, or no current playlist, ends in ERROR_SAVING and an
                // error broadcast.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist; a missing playlist or filename is reported as an error.
                savePlaylist( getCurrentPlaylist(), filename );
            }

            // CANCEL any currently in progress operation.
            else if (ACTION_CANCEL.equals(action)) {
                // DO NOTHING HERE: See the onStartCommand() method for processing
                // of the CANCEL action...
            }
        }

    }


    /**
     * Handle the start command.
     * In particular this method handles actions that should be processed IMMEDIATELY
     * instead of being queued up for processing with all the other actions that were
     * received through the customized {@link #onHandleIntent(Intent intent)} implementation.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // CANCEL is handled here, before queueing, because onHandleIntent only runs after the
        // running intent ends; the intent is still queued by the super call but does nothing
        // there.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {

            // Mark the operation as cancelled.
            cancelled = true;

            // Stop the current load operation if there is one.
            if (loader != null) {
                // The state is set directly, not through a method; a new loader created after this
                // point starts uncancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop the current expansion operation if there is one.
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service.
            stopSelf();
        }

        // The flag set above is never cleared, so in this instance later LOAD and EXPAND requests
        // also count as cancelled.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads the playlist from the stored filename.
     *
     * @param filename  The file where the playlist data is stored.
     * @return the loaded Playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before loading, so a slow load does not add to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    final long age = now - loader.timestamp;
                    // Example: with the 24-hour default of 86,400,000 ms, a file saved 25 hours
                    // ago is stale, and so is one whose timestamp is in the future because the age
                    // is negative.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // The file is older than allowed, or its timestamp lies in the future.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only when a fresh playlist is accepted, never for
                    // stale, missing or failed loads.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Return null; the caller reports that no playlist was loaded.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Helper method to handle the task of saving the playlist to persistent storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // The null playlist case falls through to ERROR_SAVING, as does a null or empty filename.
        if ( playlist != null && filename != null && ! "".equals(filename) ) {

            // Set the status.
            setStatus(PlaylistStatus.SAVING);

            // Create the loader
            loader = new Playlist.PlaylistLoader(playlist);

            // Save the playlist to persistent storage.
            if ( loader != null ) {
                try {
                    loader.save(this, filename);

                    // Set the status.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a message to indicate success.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio616351_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio616351_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Processing is done...
                    return;
                }
                catch (IOException e) {
                    // An IOException falls through to the shared error path below.
                    e.printStackTrace();
                }
            }
        }

        // Set the status.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast a message to indicate failure.
        broadcastError(filename, null);
    }

    /**
     * Get the current playlist. See the note on {@link #isSaving(ContextWrapper context)} regarding
     * accessing it while saving is occurring.
     *
     * @return the current playlist, or null if none has been loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.  This is called whenever it has been successfully loaded
     * or updated.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Helper method to return the current status as stored in the shared preferences file
     * by the service.  The service may be modifying the file from another thread.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {

        // Assume status is unknown until we determine its value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Fetch the preferences so we can read the current status.
        SharedPreferences prefs = context.getSharedPreferences("com.qualalix.dj.hamida.Audio616351.PlaylistManager", Context.MODE_PRIVATE);
        // A status never written reads as UNKNOWN; a stored string that is not a constant name
        // makes valueOf throw IllegalArgumentException.
        if ( prefs != null && prefs.contains(STATUS_KEY) ) {
            final String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }


    /**
     * Helper method to send a broadcast for an error condition.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio616351_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by name, so receivers compare against PlaylistStatus constant names.
        broadcastIntent.putExtra( Audio616351_PlaylistManager.EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            broadcastIntent.putExtra(Audio616351_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra(Audio616351_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    // Status stuff --------------------------------------------------------------------------------

    /**
     * The key for internal status string stored in shared preferences.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static method callable from external Threads to determine if the service
     * is currently loading or expanding a playlist.
     *
     * see note on {@link #isSaving(ContextWrapper context)}.
     *
     * @return
     */
    static boolean isLoading( final ContextWrapper context ) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because the playlist may be incomplete during expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Static method callable from external Threads to determine if the service
     * is currently expanding a loaded playlist.
     *
     * see note on {@link #isSaving(ContextWrapper context)}.
     *
     * @return
     */
    static boolean isExpanding( final ContextWrapper context ) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Static method callable from external Threads to determine if the service
     * is currently saving or expanding a playlist.
     *
     * NOTE: While this method makes it possible for callers to know that saving is occurring
     * it is unsafe for clients to access the current playlist while it is being saved,
     * because its state cannot be guaranteed to be stable while this is happening.
     *
     * see note on getCurrentPlaylist()
     *
     * @return
     */
    static boolean isSaving( ContextWrapper context ) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts here too, since expansion may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Helper method to set the current status and STORE it in shared prefs for access by external Threads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.qualalix.dj.hamida.Audio616351.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(STATUS_KEY, status.name() );
                // commit() writes synchronously, so the status is on disk before the operation
                // goes on and readStatus() in another thread sees it.
                editor.commit();
            }
        }
    }


}
