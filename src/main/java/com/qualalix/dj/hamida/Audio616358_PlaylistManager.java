/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expansion block or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which keeps it in a field and also writes it to private shared preferences,
 * so the static readStatus helpers can answer from any context. The static currentPlaylist holds
 * the latest loaded or expanded playlist and is the input for expand and save. A cancel intent is
 * caught in onStartCommand before it is queued, stopping any loader or builder in flight.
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

public class Audio616358_PlaylistManager extends IntentService {

    /**
     * Action names route intents in onHandleIntent, extras carry inputs and results, and the
     * broadcast names are what LocalBroadcastManager receivers must register for. Action and
     * broadcast names begin with the getPrefix value; the extra keys use a shorter prefix without
     * Audio616358.
     */
    private static final String
        ACTION_CANCEL = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.CANCEL",
        ACTION_LOAD = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.LOAD",
        ACTION_SAVE = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.SAVE",
        ACTION_EXPAND = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.EXPAND",
        EXTRA_FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_STATUS = "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS",
        EXTRA_PLAYLIST_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        BROADCAST_PLAYLIST_LOADED = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_ERROR = "com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. A new object is assigned for each load, save
     * or expand.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private static final String PREFS_NAME = "com.qualalix.dj.hamida.Audio616358.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * In-memory copy of the last status; broadcastError reads it for the STATUS extra, and
     * onDestroy checks it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a stopped service instance while the process lives, letting a later
     * EXPAND or SAVE intent find the playlist a LOAD produced.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and never reset within an instance, so once a cancel arrives any
     * load or expand still handled reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio616358_PlaylistManager() {
        super("Audio616358_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; the caller must still
     * pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio616358_PlaylistManager.ACTION_LOAD, null, context, Audio616358_PlaylistManager.class);
        intent.putExtra(Audio616358_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio616358_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null unless the load finishes and the saved timestamp is within the max age. Example
     * with max age 86400000 ms (one day): a playlist saved two hours ago has age 7200000, is
     * accepted and marked FRESH; one saved 25 hours ago is marked STALE and null is returned. With
     * a positive max age a timestamp later than now gives a negative age and is rejected. A
     * cancelled loader sets no status here, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Taken before load, so the time spent reading the file is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if(max_age_millisecs <= 0l || (age >= 0l && age <= max_age_millisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio616358_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(Audio616358_PlaylistManager.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio616358_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.qualalix.dj.hamida.Audio616358.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or save throws IOException. On success the early return skips that path and a
     * SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is persisted before the next step runs and
     * readStatus elsewhere sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString(KEY_STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must be called first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a service field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast path can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, letting the write finish; loads and any pending
        // or running expansion are cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24*60*60*1000 = 86400000 ms, when the extra is missing;
                // createLoadIntent always sets 0.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
                if(filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is left
                    // as it was.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    final String playlist_id = playlist.id;
                    Playlist new_playlist = null;
                    // Every resource id needs to be supplied: the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String new_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save_after_expansion = ! "".equals(new_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The builder is seeded with the base playlist's id, folder,
                            // description, category, author and image URL, and then gets the four
                            // resource arrays through addTracks.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if(playlistExpander != null) {
                                final String files[] = resources.getStringArray(files_res_id);
                                final String titles[] = resources.getStringArray(titles_res_id);
                                final String descriptions[] = resources.getStringArray(descriptions_res_id);
                                final String track_types[] = resources.getStringArray(track_types_res_id);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                new_playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, track_types)
                                    .build();
                            }
                        }
                    }
                    // Checks a cancel issued by onStartCommand or onDestroy while building, before
                    // any result is used.
                    if((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if(new_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(new_playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a later SAVE get the
                            // expanded playlist.
                            currentPlaylist = new_playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if(save_after_expansion) {
                            savePlaylist(new_playlist, new_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still queued by super and reaches onHandleIntent, which
     * does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
