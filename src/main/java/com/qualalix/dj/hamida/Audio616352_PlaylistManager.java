/*
 * Handles playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one queued
 * intent at a time. Each step records a PlaylistStatus in the volatile field and in shared
 * preferences, so the static readStatus helpers can report progress to other components, and each
 * outcome is announced by a local broadcast. LOAD puts the loaded playlist in the static
 * currentPlaylist. EXPAND reads currentPlaylist as its source and replaces it with the result, and
 * SAVE writes it to a file. A CANCEL intent is caught in onStartCommand on the main thread, where
 * it sets a flag and cancels the active loader or builder while the worker is still busy.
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

public class Audio616352_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives any one service instance. LOAD, EXPAND and setCurrentPlaylist set it,
     * and it serves as the EXPAND source and the SAVE target.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent, and nothing in this class resets it, so every later LOAD or
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The loader or builder currently at work, kept in fields so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio616352_PlaylistManager()
    {
        super("Audio616352_PlaylistManager");
        // UNKNOWN is set only in memory; the preferences keep whatever status was stored last.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for this service with a maximum age of 0, which loadPlaylist treats as
     * accepting a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.LOAD", null, context, Audio616352_PlaylistManager.class);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from the file, or null if the read is cancelled, fails, is stale
     * or finds no file. Every null case except cancellation leaves its reason in status. On
     * success it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if(currentLoader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // Age is measured from a time taken before the file is read.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAgeMillis 1000 and a stored timestamp 1500 ms before now,
                    // age is 1500, so the result is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts any stored playlist
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent updates currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Failed header reads report ERROR_LOADING; cancelled ones return null without
                // setting a status, leaving LOADING in place for the caller to resolve.
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException notFound)
            {
                // A missing file gets NOT_FOUND, apart from every other IOException, which gets
                // ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it shows whatever status was stored last, even
     * after the service is gone. It returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.qualalix.dj.hamida.Audio616352.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * Every action and broadcast name here starts with this prefix; the extra keys do not.
     */
    public static String getActionPrefix()
    {
        return "com.qualalix.dj.hamida.Audio616352.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED
     * with the file name. A null playlist, a null or empty name, or an IOException each end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in loader lets a CANCEL intent reach it, while onDestroy leaves it
            // alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.qualalix.dj.hamida.Audio616352.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must be called first for the
     * cause to be correct. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not a live instance, so any component holding a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through broadcastManager; onCreate runs before any
        // intent is handled, so it is ready in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is marked cancelled unless a save is in progress, so a file
        // write is not cut off. A pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME");
                // This default maximum age applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(fileName != null && !"".equals(fileName))
                {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // A result is reported only if nothing was cancelled: not the service flag,
                    // not the loader, and not a builder left in the field by an earlier EXPAND.
                    // Otherwise the request ends as CANCELLED_LOADING, even if a playlist was
                    // read.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(loaded != null)
                        {
                            if(loaded != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced only by a successful, uncancelled
                                // load, so a failed load keeps the previous playlist.
                                currentPlaylist = loaded;
                                loadedIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null or empty file name gives ERROR_LOADING without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND builds a new playlist from currentPlaylist plus tracks from four
                // string-array resources whose ids come in the intent. It carries over the
                // source's metadata, attributes, settings and options.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if(source != null)
                {
                    // The id is taken before building so that later error broadcasts name the
                    // source playlist.
                    String playlistId = source.id;
                    int saveAfterExpanding = 0;
                    // Each id defaults to 0 when the extra is absent. getStringArray throws
                    // Resources.NotFoundException for an id with no array resource.
                    int filesResId = intent.getIntExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME");
                    // A save is requested only when SAVE_AFTER_EXPANDING is true and the name is
                    // not empty. A null name passes this test, because "".equals(null) is false,
                    // and savePlaylist later rejects it with ERROR_SAVING.
                    if(!"".equals(fileName)
                            && intent.getBooleanExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = 1;
                    Playlist expanded;
                    // A cancel that came before building started ends the request here, before any
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                        return;
                    } else
                    if(source != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The builder is stored in the field before tracks are added, so a
                            // CANCEL that arrives during addTracks or build can reach it.
                            expander = new Playlist.PlaylistBuilder(source.id, source.folder);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.metadata = source.metadata;
                                builder.attributes = source.attributes;
                                builder.settings = source.settings;
                                builder.options = source.options;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // Checked after build because a cancel during addTracks or build may still
                    // yield a playlist, which is then discarded.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, not the expanded one, and is told
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(source);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // With a save requested, the final status becomes SAVED or ERROR_SAVING
                        // instead of EXPANDED.
                        if(saveAfterExpanding != 0)
                        {
                            savePlaylist(expanded, fileName);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // With no current playlist, the error broadcast carries neither a file name nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; if that is null,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * CANCEL is handled here because onHandleIntent runs queued intents one at a time and could
     * not interrupt the request in progress. The intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then runs its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
