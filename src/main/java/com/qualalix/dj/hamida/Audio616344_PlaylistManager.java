/*
 * Runs playlist work on the IntentService's single worker thread. A load request reads a file
 * through PlaylistLoader and checks its age. An expand request adds string-array resources to the
 * current playlist through PlaylistBuilder, and a save request writes the current playlist back.
 * Each request records a PlaylistStatus both in the status field and in private SharedPreferences,
 * so the static getStatus and is… helpers can read progress from any component. The static
 * currentPlaylist links the requests: a successful load or expansion replaces it, and expansion
 * and save read it, so they need it set by an earlier load, expansion or setCurrentPlaylist call.
 */
package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.qualalix.dj.hamida.Playlist.PlaylistBuilder;
import com.qualalix.dj.hamida.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <code>Audio616344_PlaylistManager</code> loads, saves and shuffle-expands a playlist
 * in an {@link IntentService} thread.
 * <p>Results and errors are reported to client components as local broadcasts.
 */
public class Audio616344_PlaylistManager extends IntentService {

    /**
     * Loader of the request in progress; volatile because onStartCommand and onDestroy run on the
     * main thread and mark it cancelled while the worker thread uses it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Builder of the expansion in progress, cancelled from the main thread in the same way as
     * loader.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand; load and expand requests test it after their
     * slow step.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Every result and error broadcast goes through this, so they reach only receivers registered
     * in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These extra keys are private, so outside code can fill them only through this class's static
     * methods such as createLoadIntent.
     */
    private static final String FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
            /*
            May be used to abort loading a playlist if it was last saved
            before this many milliseconds ago
             */
            MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS",
            PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID",
            SAVE_AFTER_EXPANSION = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS",
            FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID",
            TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID",
            DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String LOAD_PLAYLIST_FILE = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.action.LOAD",
            REPLACE_PLAYLIST_FILE = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.action.SAVE",
            SHUFFLE_EXPAND_PLAYLIST ="com.qualalix.dj.hamida.Audio616344.PlaylistManager.action.EXPAND",
            CANCEL_LOAD_EXPAND_OR_SAVE ="com.qualalix.dj.hamida.Audio616344.PlaylistManager.action.CANCEL",
            PLAYLIST_LOADED = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.broadcast.PLAYLIST_LOADED",
            PLAYLIST_NOT_LOADED = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST_EXPANDED = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            PLAYLIST_SAVED = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.broadcast.ERROR";
    /**
     * PREFERENCES_NAME and STATUS_KEY locate the persisted status that setStatus writes and
     * getStatus reads.
     */
    private static final String BASE_KEY_PREFIX = "com.qualalix.dj.hamida.Audio616344.PlaylistManager.",
            PREFERENCES_NAME = "com.qualalix.dj.hamida.Audio616344.PlaylistManager",
            STATUS_KEY = "STATUS";
    private static Playlist currentPlaylist;

    /**
     * Creates an {@link Intent} that starts this service loading a playlist file,
     * with no limit on the file's age.
     * @param context context used to address {@link Audio616344_PlaylistManager}.
     * @param filename the name of the playlist file to load.
     * @return the load request.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Creates an intent
        Intent intent = new Intent(LOAD_PLAYLIST_FILE, null, context, Audio616344_PlaylistManager.class);
        // Adds data to the intent
        intent.putExtra(FILENAME, filename);
        // Zero turns off the age check in loadPlaylist; if this extra were missing, onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist in filename, or null when the read is cancelled, fails, is too old or
     * throws. Every outcome except cancellation stores a status (FRESH, ERROR_LOADING, STALE or
     * NOT_FOUND) for onHandleIntent to report. On success it also notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        long startTimeMs, diffMs;
        // Starts as ERROR_LOADING so that an IOException other than FileNotFoundException reaches
        // the shared setStatus call below with that status.
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

        try {
            startTimeMs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns null without setting a status, which leaves LOADING
            // stored for onHandleIntent to report the cancellation; a failed read stores
            // ERROR_LOADING for its not-loaded broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(errorStatus);
                return playlist;
            }
            // Age of the saved file. For example, a start of 100,000,000 and a timestamp of
            // 10,000,000 give 90,000,000 ms, over the one-day limit of 86,400,000, so the result
            // is STALE. A timestamp later than the start gives a negative age, which is also
            // STALE, and a maxAgeMillis of 0 skips the test.
            diffMs = startTimeMs - loader.timestamp;
            if ((maxAgeMillis > 0) && ((diffMs < 0) || (diffMs > maxAgeMillis))) {
                errorStatus = PlaylistStatus.STALE;
                setStatus(errorStatus);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            errorStatus = PlaylistStatus.FRESH;
            setStatus(errorStatus);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }catch (FileNotFoundException fnfe) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(errorStatus); // An error occurred.

        return playlist;
    }

    /**
     * Gets the type of activity the playlist manager last engaged in.
     *
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnedValue = PlaylistStatus.UNKNOWN;
        String statusString;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings == null) {
            return returnedValue;
        }

        if (settings.contains(STATUS_KEY)) {
            statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            returnedValue = PlaylistStatus.valueOf(statusString);
        }

        return returnedValue;
    }

    /**
     * @return the common prefix of this service's action and broadcast names.
     */
    public static String getKeyPrefix() {
        return BASE_KEY_PREFIX;
    }

    /**
     * Lets other components supply the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException stores
     * ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || ((filename == null)) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so getStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(STATUS_KEY, newStatus.name());

        editor.commit();
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, which each caller sets just before,
     * and adds the filename or playlist id only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a service instance; a request
     * that stops before its final setStatus leaves its busy status stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Required no-argument constructor
     */
    public Audio616344_PlaylistManager() {
        super("Audio616344_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load or expansion when the service stops, but leaves the loader
        // alone while the status is SAVING so that a write can finish.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.isPending() || loader.isRunning()))) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (LOAD_PLAYLIST_FILE.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME);
            // Defaults to one day
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancel flag wins over the load result: a playlist read just before a cancel is
            // dropped, and CANCELLED_LOADING replaces the status that loadPlaylist stored.
            if ((cancelled) || (loader != null && (loader.isCancelled())) ||
                    (expander != null && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Creates, prepares and broadcasts an intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared playlist that later expand and
                    // save requests use.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Found and loaded the playlist file
                return;
            }

            // Creates, prepares and broadcasts an intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever loadPlaylist stored, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(STATUS, status.name());
            broadcastIntent.putExtra(FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
            // Failed to load playlist
            return;
        }

        if (SHUFFLE_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared currentPlaylist; when nothing has set it, the request
            // fails at once with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist, expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Each id names a string-array resource of tracks to add; a missing extra gives 0.
            int fileListResId = intent.getIntExtra(FILES_RES_ID, 0),
                    titleListResId = intent.getIntExtra(TITLES_RES_ID, 0),
                    descriptionListResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0),
                    trackTypeArrayResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // A null filename passes this test, because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean shouldSavePlaylist = (!("".equals(filename))) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANSION, false);
            Resources resources;

            // A cancel that arrives before this point stops the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if ((playlist == null) || ((resources = getResources()) == null)) {
                expandedPlaylist = null;
            }
            else {
                expander = new PlaylistBuilder(playlist.id, playlist.folder);
                String[] fileList, titleList, descriptionList, trackTypeArray;

                // Prepares the playlist to be shuffle-expanded
                if (expander != null) {
                    fileList = resources.getStringArray(fileListResId);
                    titleList = resources.getStringArray(titleListResId);
                    descriptionList = resources.getStringArray(descriptionListResId);
                    trackTypeArray = resources.getStringArray(trackTypeArrayResId);
                    // The expander begins from the current playlist's own lists; the resource
                    // arrays are passed in afterward through addTracks.
                    expander.fileUrls= playlist.fileUrls;
                    expander.titles = playlist.titles;
                    expander.descriptions = playlist.descriptions;
                    expander.trackTypes = playlist.trackTypes;
                    expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList,
                            trackTypeArray).build();
                }
            }
            // A cancel during build discards the result even if build returned a playlist.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // EXPANDED is stored before the optional save, which then moves the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
                // Prepares an intent and broadcasts it
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one, so a later save request writes
                // the expanded version.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (!shouldSavePlaylist) {
                // User didn't ask to save the playlist
                return;
            }

            savePlaylist(expandedPlaylist, filename);

            return;
        }

        if (REPLACE_PLAYLIST_FILE.equals(action)) {
            // User asked to save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expansion left in currentPlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            return;
        }

        if (CANCEL_LOAD_EXPAND_OR_SAVE.equals(action)) {
            // Cancellation is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread rather than in the worker queue, so the cancel
            // reaches a loader or expander that is still busy; the cancel intent is still queued
            // and later does nothing in onHandleIntent.
            if (CANCEL_LOAD_EXPAND_OR_SAVE.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
