package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued Intent one at a time on a single worker thread, except CANCEL, which
 * onStartCommand acts on at once on the main thread. The volatile fields carry state between those
 * two threads.
 */
public class Audio616361_PlaylistManager extends IntentService {

    /**
     * Keeps a static reference to the current Track Collection.
     * -- Note that since it is static, it will be missing if the App process is stopped.
     */
    private static Playlist currentPlaylist;

    /** Keeps track of the Status of the PlaylistManager, which might differ vs. LoaderState. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set to true when a CANCEL request is received. */
    private volatile boolean cancelled;
    /** Keeps a reference to enable cancelling. */
    private volatile Playlist.PlaylistLoader loader;
    /** Keeps a reference to enable cancelling. */
    private volatile Playlist.PlaylistBuilder expander;
    /** Passes PlaylistManager's status as Broadcast Intents. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** PlaylistManager extras. */
    static final String EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS",
            EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** PlaylistManager actions. */
    public static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD",
            ACTION_EXPAND = getKeyPrefix() + "action.EXPAND",
            ACTION_SAVE = getKeyPrefix() + "action.SAVE",
            ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";

    /**
     * Creates an Intent that loads the given playlist file, ignoring any cached age.
     *
     * @param context
     * @param filename the file name to open or create.
     */
    static Intent createLoadIntent(Context context, String filename) {
        /* --Using EXPLICIT Intent, so it's ok to pass the context here. */
        Intent intent = new Intent(Audio616361_PlaylistManager.ACTION_LOAD, null, context, Audio616361_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /* Setting maxAgeMilliSecs to zero means--ignore cache and refresh the playlist now. */
        long maxAgeMilliSecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
    }
    /**
     * Tries to load the specified Playlist.
     * If not found, the status is set to NOT_FOUND.
     *
     * If found, but if the Last-Modified time stamp is not
     * newer than (currentTimeMillis - maxAgeMilliSecs),
     * returns null.
     *
     * @param filename the file to be read
     * @param maxAgeMilliSecs the maximum age of the Files.
     * @return The newly-created Playlist instance.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist tracks = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus playlistStatus = PlaylistStatus.ERROR_LOADING;
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null. A failure sets ERROR_LOADING; a cancel leaves the status for the
                // caller, which reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(playlistStatus);
                    }
                    return null;
                }
                else {
                    long millisSinceLastModified = currentTimeMillis - loader.timestamp;
                    // Example: with maxAgeMilliSecs = 86400000 (24 h), a file modified 25 h ago
                    // gives 90000000 > 86400000, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // STALE.
                    if (maxAgeMilliSecs<=0) {
                        /* If maxAgeMilliSecs is set <=0, ignore cache and just refresh it now. */
                    }
                    else {
                        /* If maxAgeMilliSecs set at >0, apply cache rules. */
                        if (millisSinceLastModified<0 || millisSinceLastModified>maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }


                    // The playlist is read only after the age check, so a STALE file is never
                    // parsed.
                    tracks = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    /* -- Once the Playlist has been loaded, it's passed to the AudioService. */
                    AudioService.onPlaylistLoaded(tracks);
                    return tracks;
                }
            }
            catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // This is reached only after one of the exceptions above. The success and STALE paths
            // return earlier.
            setStatus(playlistStatus);
        }
        return tracks;
    }

    /**
     * Expands the current Playlist with the tracks listed in the
     * given String array resources and broadcasts the result.
     * Saves the new Playlist afterwards if requested.
     */
    private void expandPlaylist(String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean savePlaylist) {
        Playlist currentPlaylist = Audio616361_PlaylistManager.currentPlaylist;
        if (currentPlaylist==null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);  /* --Also broadcasts an ERROR */
            return;
        }
        /* --Bookkeeping to know who requested the expansion. */
        String cacheId = currentPlaylist.id;

        /* Make sure no CANCEL request has been received. */
        Playlist newPlaylist = null;
        // This only checks for a CANCEL received before the build starts. A cancel during the
        // build is caught by expander.isCancelled() further down.
        if (cancelled) {
            /* -- Note that if we're cancelled at this stage, the Playlist is not expanded. */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);  /* --Also broadcasts an ERROR */
            return;
        }
        else {
            Resources res = getResources();
            if (res!=null) {
                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                if (expander != null) {
                    String[] filenames = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Settings, options, metadata and extras are carried over by reference from
                    // the old playlist, so the new one keeps the same configuration.
                    expander.settings = currentPlaylist.settings;
                    expander.options = currentPlaylist.options;
                    expander.metadata = currentPlaylist.metadata;
                    expander.extras = currentPlaylist.extras;

                    /* --Add all the files and build the newPlaylist. */
                    newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                }

            }
        }

        // The cancel check comes before the newPlaylist check, so a playlist that was built but
        // then cancelled is never published or saved.
        if (expander!=null && expander.isCancelled()) {
            /* -- Note that if we're cancelled at this stage, don't broadcast it as expanded. */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, cacheId);  /* --Also broadcasts an ERROR */
        }
        else if (newPlaylist!=null) {
            setStatus(PlaylistStatus.EXPANDED);

            /* --We can now tell the AudioService to remove the old Playlist. */
            AudioService.onPlaylistExpanded(currentPlaylist);

            if (newPlaylist!=null) {
                /* --Broadcast a new success Intent. */
                Intent successIntent = new Intent();
                String action = "com.qualalix.dj.hamida.Audio616361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                successIntent.setAction(action);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio616361_PlaylistManager.currentPlaylist = newPlaylist;
                successIntent.putExtra(Audio616361_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(successIntent);
            }

            // Saving happens only after the EXPANDED broadcast, so listeners can see EXPANDED
            // followed by SAVED or ERROR_SAVING.
            if (savePlaylist==true) {
                savePlaylist(newPlaylist, filename);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, cacheId);  /* --Also broadcasts an ERROR */
        }
    }
    /**
     * Tries to save the specified Playlist as a File
     * and broadcasts the result.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, skips writing and goes straight to
        // ERROR_SAVING.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the field that CANCEL and onDestroy use, so from here on they act on
            // this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    /* --Broadcast a new success Intent. */
                    Intent successIntent = new Intent();
                    successIntent.setAction("com.qualalix.dj.hamida.Audio616361.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra(Audio616361_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(successIntent);
                    // Returns so that only the failure path below reaches ERROR_SAVING.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);  /* --Also broadcasts an ERROR */
    }
    /**
     * Sets the current status by writing it to Shared Preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = this.getSharedPreferences("com.qualalix.dj.hamida.Audio616361.PlaylistManager", MODE_PRIVATE);
        if (pref!=null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus called from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * Broadcasts an ERROR message, which includes configuration params.
     */
    private void broadcastError(String filename, String cacheId) {
        /* --Broadcast a new error Intent. */
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.qualalix.dj.hamida.Audio616361.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always set, so error listeners can tell CANCELLED_*, NOT_FOUND and ERROR_* apart.
        errorIntent.putExtra(Audio616361_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename!=null) {
            errorIntent.putExtra(Audio616361_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (cacheId!=null) {
            errorIntent.putExtra(Audio616361_PlaylistManager.EXTRA_PLAYLIST_ID, cacheId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /** Many of the static methods take a ContextWrapper as arg. This just gives them a shorthand way of reading the latest Preference. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.qualalix.dj.hamida.Audio616361.PlaylistManager", Context.MODE_PRIVATE);
        if (pref!=null && pref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name does not match any
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving as well, because an expansion may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * ACTION_* constants are built from this prefix. Receivers must match the full resulting
     * strings.
     */
    public static String getKeyPrefix() {
        return "com.qualalix.dj.hamida.Audio616361.PlaylistManager.";
    }

    public Audio616361_PlaylistManager() {
        super(Audio616361_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set here before any Intent is handled, because every broadcast goes through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing during SAVING is left to finish. Otherwise the file could be
        // cut off partway through.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!= null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a normal command, or possibly a CANCEL command, which might be called by anybody.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!=null) {
            final String action = intent.getAction();

            /* --Handle CANCEL commands as special cases. */
            if (ACTION_CANCEL.equals(action)) {
                /* --Set the cancelled flag, and cancel the loader/expander if there's an instance of it. */
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // The flags set above make any LOAD or EXPAND that is still running report
                // CANCELLED_* instead of success.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String cachePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent. createLoadIntent always sets
                // 0, which means no age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  /* --24 hours (1000>millisecs,60>sec,60>min,24>hr). */

                // An empty or missing file name fails at once, before any loader is created.
                if (cachePlaylistName == null || "".equals(cachePlaylistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(cachePlaylistName, null);  /* --Also broadcasts an ERROR */
                }
                else {
                    Playlist newPlaylist = loadPlaylist(cachePlaylistName, maxAgeMilliSecs);

                    // Checked after loading, because a CANCEL can arrive on the main thread while
                    // loadPlaylist runs. A loaded playlist is then thrown away and not broadcast.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        /* -- Note that if we're cancelled at this stage, don't broadcast it as loaded. */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(cachePlaylistName, null);  /* --Also broadcasts an ERROR */
                    }
                    else if (newPlaylist!=null) {
                        if (newPlaylist!=null) {
                            /* --Broadcast a new success Intent. */
                            Intent successIntent = new Intent();
                            successIntent.setAction("com.qualalix.dj.hamida.Audio616361.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on success. Cancelled,
                            // STALE and failed loads leave the previous one in place.
                            Audio616361_PlaylistManager.currentPlaylist = newPlaylist;
                            successIntent.putExtra(Audio616361_PlaylistManager.EXTRA_FILENAME, cachePlaylistName);
                            successIntent.putExtra(Audio616361_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    }
                    else {
                        /* --Broadcast a new ERROR Intent. */
                        Intent errorIntent = new Intent();
                        String action2  = "com.qualalix.dj.hamida.Audio616361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                        errorIntent.setAction(action2);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells listeners why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        errorIntent.putExtra(Audio616361_PlaylistManager.EXTRA_STATUS, status.name());
                        errorIntent.putExtra(Audio616361_PlaylistManager.EXTRA_FILENAME, cachePlaylistName);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                /* --Unpack the Extras. */
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // A null filename with the save flag set still gives true. savePlaylist then
                // rejects it and reports ERROR_SAVING after the expansion.
                if ("".equals(filename) || intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)==false) {
                    savePlaylist = false;
                }
                else {
                    savePlaylist = true;
                }
                expandPlaylist(filename, filesResId, titlesResId, descriptionsResId, trackTypesResId, savePlaylist);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                /* --Currently, PlaylistManager requires a cachePlaylistName[FILENAME] extra. */
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* --..this action should be handled by onStartCommand before it gets to here. */
            }
        }

    }

}
