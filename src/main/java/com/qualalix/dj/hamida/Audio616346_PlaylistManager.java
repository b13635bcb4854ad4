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
 * IntentService handling load, save and expand requests one at a time on a worker thread,
 * reporting results through local broadcasts and persisting its status in shared preferences so
 * other components can poll it.
 */
public class Audio616346_PlaylistManager extends IntentService {
    // The prefix used for our actions and broadcasts
    public static String getPrefix() {
        // The action, broadcast and extra names below are written out in full rather than built
        // from this prefix, so changing it alone does not rename them.
        return "com.qualalix.dj.hamida.Audio616346.PlaylistManager.";
    }

    // The actions we support
    private static final String ACTION_LOAD = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.LOAD";
    /**
     * Actions are matched with equals in onHandleIntent; an intent with any other action is
     * ignored there.
     */
    private static final String ACTION_SAVE = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.action.CANCEL";

    // The broadcasts we generate
    private static final String BROADCAST_PLAYLIST_LOADED = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent only from the load path when the load returned no playlist without being cancelled; its
     * status extra tells missing, stale and failed loads apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Every failure and cancellation goes out under this one action, distinguished only by the
     * status extra.
     */
    private static final String BROADCAST_ERROR = "com.qualalix.dj.hamida.Audio616346.PlaylistManager.broadcast.ERROR";

    // The parameters we accept
    private static final String EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; an int extra under this key would be missed and the one-day default used
     * instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs read with a default of 0, which is not a valid resource and makes
     * getStringArray throw if the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The parameters we broadcast
    private static final String EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";
    /**
     * For load and expand broadcasts this carries the playlist's id field.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";

    // Cancellation flag
    private volatile boolean cancelled;

    // A reference to our Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // An internal representation of our current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader that can be used to load and save our playlists
    private volatile Playlist.PlaylistLoader loader;

    // The builder that can be used to generate expanded playlists from user playlists
    private volatile Playlist.PlaylistBuilder builder;

    // A reference to the currently-loaded playlist
    private static Playlist currentPlaylist;

    // Saves a playlist to the app's local storage under the given name
    private void savePlaylist(Playlist playlist, String playlistName) {
        // Make sure the playlist is good and has a name
        boolean saveError = true;
        // An empty or null name or missing playlist skips straight to the error path, which sets
        // ERROR_SAVING without ever passing through SAVING here.
        if ( (null != playlist) && (null != playlistName) && (! "".equals(playlistName)) ) {

            // Going to try to save the playlist
            setStatus(PlaylistStatus.SAVING);

            // Create the playlist writer
            loader = new Playlist.PlaylistLoader(playlist);
            // A constructor never returns null, so this check always passes.
            if (null != loader) {
                try {
                    // May throw an IO exception
                    loader.save(this, playlistName);

                    // We only get this far if we were successful
                    saveError = false;
                    // Status is recorded as SAVED before the broadcast so a receiver polling
                    // getStatus already sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    // Dispatch our saved broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                    // On IOException saveError stays true, so the failure is reported below.
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Handle the error here, if necessary
        if (saveError) {
            // The error broadcast carries the status just set, because broadcastError reads the
            // status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // playlistName may be null here; broadcastError then leaves the filename extra out.
            broadcastError(playlistName, null);
        }
    }

    // Loads the named user playlist and records its loaded status
    private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
        // Attempt to load the playlist, by creating the loader and loading the file
        Playlist playlist = null;
        // Replacing the loader field means onDestroy and cancel act on this newest loader only.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Save the now timestamp against which we'll check the playlist expiry
                long nowTimestamp = System.currentTimeMillis();

                // Load our playlist
                loader.load(this, playlistName);

                // Make sure we have a good load
                if ( (loader.isCancelled()) || (loader.hasFailed()) ) {
                    // A cancelled load returns null with whatever status was set before, usually
                    // LOADING; a failed load records ERROR_LOADING.
                    playlist = null;
                    if (! loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // How old is the loaded playlist?
                    long playlistTimestamp = loader.timestamp;
                    // Worked example: now 1,000,000 and file written at 900,000 gives an age of
                    // 100,000 ms, which passes a max age of 86,400,000.
                    long playlistAgeInMillisecs = nowTimestamp - playlistTimestamp;

                    // If the config parameter passed is greater than 0, then we do
                    // a staleness check
                    if (maxAgeMillisecs > 0) {
                        // A playlist written in the future (negative age) or too long ago
                        // is treated as stale
                        if ( (playlistAgeInMillisecs < 0) || (playlistAgeInMillisecs > maxAgeMillisecs) ) {
                            // Returns before getPlaylist, so a stale file is never parsed or
                            // handed to the audio service.
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // If we didn't hit a staleness situation, load the playlist for use...
                    playlist = loader.getPlaylist(this);
                    // FRESH is recorded only once getPlaylist has returned without throwing.
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // If the playlist isn't found, then we'll have to load a new one
                playlist = null;

                // Log our status for the caller
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Loading the playlist failed
                e.printStackTrace();
                // Non-FileNotFound IO errors are kept apart so receivers can tell a missing file
                // from a broken one.
                playlist = null;

                // Log our status for the caller
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return our result
        return playlist;
    }

    // Records our current status
    private void setStatus(PlaylistStatus status) {
        // Save it internally
        this.status = status;

        // Save it to local storage
        SharedPreferences playlistSettings = this.getSharedPreferences("com.qualalix.dj.hamida.Audio616346.PlaylistManager", Context.MODE_PRIVATE);
        // Status is written on every change with commit, blocking until stored, so readers in
        // other components see each transition.
        if (null != playlistSettings) {
            SharedPreferences.Editor playlistSettingsEditor = playlistSettings.edit();
            if (null != playlistSettingsEditor) {
                // Stored by enum name; renaming a PlaylistStatus constant makes valueOf throw on
                // values saved under the old name.
                playlistSettingsEditor.putString("STATUS", status.name());
                playlistSettingsEditor.commit();
            }
        }
    }

    // Broadcasts the current error status
    private void broadcastError(String playlistName, String playlistId) {
        // Dispatch our error broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the last status set, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Include the playlist name if we have one...
        if (null != playlistName) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        }

        // Include the playlist ID if we have one...
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast it
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Construct the Intent and return to the caller
    static Intent createLoadIntent(Context context, String playlistName) {
        // Build our intent out
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio616346_PlaylistManager.class);

        // Setting the intent extras; a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_FILENAME, playlistName);
        // Load intents built here disable the staleness check; an intent without this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // Return it
        return intent;
    }

    // Get the stored playlist status, if available
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Hide our return value, which defaults to unknown
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve it, if we have it
        SharedPreferences playlistSettings = context.getSharedPreferences("com.qualalix.dj.hamida.Audio616346.PlaylistManager", Context.MODE_PRIVATE);
        // contains is checked first so an absent key yields UNKNOWN; a stored name that is no
        // longer an enum constant still throws from valueOf.
        if ( (null != playlistSettings) && (playlistSettings.contains("STATUS")) ) {
            status = PlaylistStatus.valueOf(playlistSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        // Return it
        return status;
    }

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Save it
        currentPlaylist = playlist;
    }

    // Get the current playlist, if available
    static Playlist getCurrentPlaylist() {
        // Return the current in-memory playlist
        return currentPlaylist;
    }

    // Is the playlist manager in the middle of expanding?
    static boolean isExpanding(ContextWrapper context)
    {
        // Find out the status
        PlaylistStatus status = getStatus(context);

        // We are in the middle of expanding if the status is such
        return (status == PlaylistStatus.EXPANDING);
    }

    // Is the playlist manager in the middle of loading?
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Find out the status
        PlaylistStatus status = getStatus(context);

        // We are in the middle of loading if the status is such
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    // Is the playlist manager in the middle of saving?
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // Find out the status
        PlaylistStatus status = getStatus(context);

        // We are in the middle of saving if the status is such
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    // Constructor...
    public Audio616346_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Audio616346_PlaylistManager");
    }

    // Invoked at service creation time
    @Override
    public void onCreate() {
        // Invoke our superclass
        super.onCreate();

        // Get the Local Broadcast Manager for later...
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Invoked at service destruction time
    @Override
    public void onDestroy() {
        // If our loader is still around, make sure and cancel it,
        // unless we're saving...
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && ( (loader.isRunning() || (loader.isPending())) ) ) {
            // Loader cancellation is skipped while saving so a save in progress is not interrupted
            // by service shutdown.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any playlist build in progress...
        if ( (builder != null) && (builder.isRunning() || (builder.isPending())) ) {
            // Builder cancellation is unconditional on status, unlike the loader above.
            builder.cancel();
        }

        // Make sure and do the work our superclass is expecting
        super.onDestroy();
    }

    // Invoked for each startService call
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If this is a cancel action, set our cancelled flag so any loading or expansion
        // will be stopped as soon as possible
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // an earlier intent is still being handled.
            String action = intent.getAction();
            // Once set, cancelled is never cleared, so later load or expand intents in the same
            // service instance report cancellation.
            if (ACTION_CANCEL.equals(action)) {
                // Store this value internally
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stops the service after queued work; the cancel intent itself still reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }

        // Make sure our superclass gets invoked
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread; intents are handled strictly one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // If our intent isn't null...
        if (intent != null) {
            // Get our action
            final String action = intent.getAction();
            Resources resources;

            // Depending on our action, load or expand the playlist as appropriate...
            if (ACTION_LOAD.equals(action)) {
                // Ready to start loading...
                setStatus(PlaylistStatus.LOADING);

                // Extract our data; the max age defaults to one day
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Default of one day (86,400,000 ms) applies only when the extra is absent; 0 or a
                // negative value disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // If the playlist name was invalid, there's nothing for us to do at this point
                if ( (null == playlistName) || ("".equals(playlistName)) ) {
                    // Status goes LOADING then ERROR_LOADING so pollers never see a stale success
                    // state.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                }
                // Otherwise it looks like we have a good playlist name to load
                else {
                    // Try to load the playlist from local storage
                    Playlist playlist = loadPlaylist(playlistName, maxAgeMillisecs);

                    // If loading was cancelled, report the cancellation
                    if ( (cancelled) || ( (loader != null) && (loader.isCancelled()) ) || ( (builder != null) && (builder.isCancelled()) ) ) {
                        // Cancellation is checked before the null result, since a cancelled loader
                        // also yields a null playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    }
                    // Otherwise, see whether we got something...
                    else if (null == playlist) {
                        // Broadcast the failure
                        Intent broadcastIntent = new Intent();
                        // Status is NOT_FOUND, STALE or ERROR_LOADING as set inside loadPlaylist.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast the playlist as loaded
                        if (null != playlist) {
                            // Dispatch our load broadcast
                            Intent broadcastIntent = new Intent();
                            // Receivers get the name and id only; the playlist itself is fetched
                            // through getCurrentPlaylist.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored it in memory so repeated requests will be fast...
                            Audio616346_PlaylistManager.setCurrentPlaylist(playlist);

                            // Include the playlist name...
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);

                            // Include the playlist ID...
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the change so we can get our UI updated
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Ready to start saving
                setStatus(PlaylistStatus.SAVING);

                // Extract our data
                final Playlist playlist = Audio616346_PlaylistManager.getCurrentPlaylist();
                // Save always writes the in-memory current playlist; the intent supplies only the
                // file name.
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(playlist, playlistName);
            } else if (ACTION_EXPAND.equals(action)) {
                // Extract our playlist and data for the expanding
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding fills a builder from four parallel string-array resources named by the
                // intent extras.
                resources = this.getResources();
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = Audio616346_PlaylistManager.getCurrentPlaylist();
                // The id is taken before building so error broadcasts can still name the source
                // playlist.
                final String currentPlaylistId = ( (currentPlaylist != null) ? currentPlaylist.id : null);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null name passes this empty-string test; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                        ! "".equals(playlistName);

                // Without a current playlist there's nothing to expand
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No id is sent because there is no current playlist to name.
                    broadcastError(null, null);
                } else {
                    // If the expanding was cancelled, report the cancellation
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent ran stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        // Attempt to expand the playlist...
                        if (null != resources) {
                            // Create our playlist builder...
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            // Always true; a constructor never returns null.
                            if (null != builder) {
                                // Load our data from the resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                // The four arrays are read in full before building; each ID must
                                // name an existing string array.
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Preserve the playlist metadata
                                builder.description = currentPlaylist.description;
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its description, category, author and artwork.
                                builder.category = currentPlaylist.category;
                                builder.author = currentPlaylist.author;
                                builder.imageUrl = currentPlaylist.imageUrl;

                                // Expand our playlist...
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }

                        // If our builder indicates we were cancelled, then bail now
                        if ( (builder != null) && (builder.isCancelled()) ) {
                            // A cancel during addTracks or build is reported here even if a
                            // playlist was produced.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }

                        // Otherwise, see if expanding was successful!
                        else {
                            // Save the expanded playlist as the active one
                            if (null != expandedPlaylist) {
                                // Expanding was successful
                                setStatus(PlaylistStatus.EXPANDED);

                                // Hand the playlist to the audio service
                                AudioService.onPlaylistExpanded(currentPlaylist);

                                // Broadcast the new playlist as expanded...
                                if (null != expandedPlaylist) {
                                    // Dispatch our expanded broadcast
                                    Intent broadcastIntent = new Intent();
                                    // The expanded playlist replaces the current one before the
                                    // broadcast, so receivers reading getCurrentPlaylist see it.
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Store it in memory so repeated requests will be fast...
                                    Audio616346_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                                    // Include the expanded playlist ID...
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                    // Broadcast the change so we can get our UI updated
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                }

                                // Save the expanded playlist if requested
                                if (saveAfterExpanding) {
                                    // Saving sets SAVING and then SAVED or ERROR_SAVING,
                                    // overwriting EXPANDED and sending a second broadcast.
                                    savePlaylist(expandedPlaylist, playlistName);
                                }
                            }

                            // If we failed to expand the playlist, log that as well...
                            else {
                                // Tell anyone who's still listening that we got nothin'
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                // A null result from build is reported with the source playlist's
                                // id.
                                broadcastError(null, currentPlaylistId);
                            }
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // If we are cancelling, then this has already been handled back in onStartCommand
            }
        }
    }
}
