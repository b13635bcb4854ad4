/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can answer status queries
 * from any component without a service instance. The static currentPlaylist links the jobs: a
 * successful load or expand replaces it, and expand and save read it. Cancel intents are acted on
 * in onStartCommand on the main thread, where they flag the running loader or builder, because
 * queued intents would otherwise wait behind the current job.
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

public class Audio616343_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the persisted status under KEY_PLAYLIST_STATUS.
     */
    public static final String PREFS_NAME = "com.qualalix.dj.hamida.Audio616343.PlaylistManager";
    public static final String ACTION_LOAD = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
     * get them, and each carries the DEFAULT category.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Shared by every instance of the service and by static callers; it is written from the worker
     * thread and by setCurrentPlaylist with no locking.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it refers to whichever of those jobs
     * ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio616343_PlaylistManager() {
        super("Audio616343_PlaylistManager");
    }

    /**
     * Builds the LOAD intent that starts the service; a max age of 0 switches off the staleness
     * check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio616343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its data is
     * fresh enough; each null return except cancellation leaves a status that says why. Example:
     * maxAgeMillis 86400000 and a loader.timestamp 90000000 ms before start give an age of
     * 90000000, so the result is STALE; a timestamp after start gives a negative age, which is
     * also STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began and the
                // time spent loading does not count.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load is marked ERROR_LOADING; a cancelled load returns without a status
                // change, leaving LOADING for onHandleIntent to replace.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = start - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException _ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last job of any service instance, and returns
     * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The ACTION_ constants share this prefix, but the EXTRA_ keys and PREFS_NAME do not, so
     * receivers can match these broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return "com.qualalix.dj.hamida.Audio616343.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that the next expand or save job works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any I/O.
     * This method replaces loader, which is why onDestroy checks for SAVING before it cancels the
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is stored before the
     * next step or broadcast runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status field as it is at this moment, so each caller sets the
     * failure status first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the Context is usable only from onCreate on; every broadcast in
        // this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A live builder is cancelled as well; if the worker is still building, it then reports
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so isLoadingOrExpanding is
                // true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0 so that data of any age is accepted.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancel that lands after a successful
                    // load still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // A null result without cancellation sends NOT_LOADED with the status that
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever currentPlaylist holds, whether it came from a load,
                // an expand or setCurrentPlaylist; with none, the job ends in ERROR_EXPANDING with
                // no playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the id and folder and copies name, type, source
                            // and items, so the built playlist carries the old playlist's data
                            // plus whatever addTracks adds.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.name = playlist.name;
                                builder.type = playlist.type;
                                builder.source = playlist.source;
                                builder.items = playlist.items;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building because a cancel from onStartCommand can arrive while
                    // addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is set and AudioService notified before currentPlaylist is
                        // switched to the new playlist and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent i2 = new Intent();
                            i2.setAction(ACTION_PLAYLIST_EXPANDED);
                            i2.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            i2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i2);
                        }
                        // The save runs on the same worker thread, so its SAVED or error broadcast
                        // follows EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        // A null result without cancellation, such as when getResources returned
                        // null, counts as an expand error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The save uses currentPlaylist as it is when this intent is handled, so it
                // follows any load or expand queued earlier.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else {
                // Cancel intents are acted on in onStartCommand, so by the time one is dequeued
                // here nothing remains to do.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
        // reach it only after the current job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below, which queues it for
            // onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
