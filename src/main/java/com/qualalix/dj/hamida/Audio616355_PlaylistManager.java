/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in shared preferences, so the static query helpers can read progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save then read. Cancel intents are caught in onStartCommand on the main thread, which
 * sets the flags and cancels the active loader or builder that the worker checks after each step.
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

public class Audio616355_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.qualalix.dj.hamida.Audio616355.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME =
      "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
      "com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      "com.qualalix.dj.hamida.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.qualalix.dj.hamida.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE =
      "com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * The volatile fields are written by the worker thread in onHandleIntent and also touched from
   * the main thread by onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistBuilder builder;
  private volatile Playlist.PlaylistLoader loader;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance and is shared with getPlaylist and setPlaylist.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs maxAge >
   * 0.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio616355_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE, (long) 0);
    return intent;
  }

  public Audio616355_PlaylistManager() {
    super("Audio616355_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Returns the playlist only when loading succeeds and the file is young enough; otherwise it
   * returns null and leaves the reason in status for the NOT_LOADED broadcast.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus error = PlaylistStatus.UNKNOWN;
      try {
        // The time is taken before the load, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long playlistAge = now - loader.timestamp;
          // A future timestamp (negative age) also counts as stale; for example, with maxAge
          // 86400000 and a file saved 90000000 ms earlier, the age exceeds the limit and the
          // status becomes STALE.
          if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
            error = PlaylistStatus.STALE;
            setStatus(error);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          error = PlaylistStatus.ERROR_LOADING;
          setStatus(error);
        }
      } catch (FileNotFoundException e) {
        error = PlaylistStatus.NOT_FOUND;
        setStatus(error);
      } catch (IOException e) {
        e.printStackTrace();
        error = PlaylistStatus.ERROR_LOADING;
        setStatus(error);
      }
    }
    return playlist;
  }

  /**
   * The stored value must be an enum constant name, which setStatus ensures by writing
   * status.name(); with no entry, the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.qualalix.dj.hamida.Audio616355.PlaylistManager", 0);
    if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(
        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setPlaylist(Playlist playlist) {
    Audio616355_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null or empty playlist or file name is rejected before any loader is created, and it is
   * reported as ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, fileName);
      // The SAVED broadcast is sent only after the save returns without an IOException.
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Audio616355_PlaylistManager.EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit() writes synchronously, so readStatus called by other components right after this sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.qualalix.dj.hamida.Audio616355.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers must call setStatus before this
   * method.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast manager must exist before any intent is handled, because every branch of
    // onHandleIntent ends in a broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is in progress the loader is not marked cancelled, so shutting down does not
    // abort a write.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (builder != null && (builder.isRunning() || builder.isPending())) builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      String fileName = "";

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // With no max-age extra the limit is 86400000 ms; createLoadIntent always supplies 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000); // default to 24 hrs
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A cancel that arrived from onStartCommand during the load wins over any result, even a
          // playlist that was loaded successfully.
          if (cancelled || (loader != null && loader.isCancelled())
              || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast is sent, so receivers calling
              // getPlaylist see the new one.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, fileName);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist set last, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expand the current playlist with the tracks from the given resource arrays.
        Playlist playlistToExpand = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          boolean saveAfterExpanding = false;

          fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(fileName) && intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }

          // A cancel received before building starts stops the expansion without touching the
          // resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else {
            if (playlistToExpand != null) {
              // Build an expanded copy of the playlist.
              Resources r = getResources();
              if (r != null) {
                // The builder starts from the current playlist's id and folder; the description,
                // author, annotation and source are then copied, and the tracks come from the four
                // string arrays.
                builder = new Playlist.PlaylistBuilder(playlistToExpand.id,
                    playlistToExpand.folder);
                if (builder != null) {
                  String[] files = r.getStringArray(filesResId);
                  String[] titles = r.getStringArray(titlesResId);
                  String[] descriptions = r.getStringArray(descriptionsResId);
                  String[] trackTypes = r.getStringArray(trackTypesResId);
                  builder.description = playlistToExpand.description;
                  builder.author = playlistToExpand.author;
                  builder.annotation = playlistToExpand.annotation;
                  builder.source = playlistToExpand.source;
                  expandedPlaylist =
                      builder.addTracks(files, titles, descriptions, trackTypes).build();
                } // end if builder not null
              } // end if resources not null
            } // end if playlistToExpand not null
          } // end if not cancelled (else)

          // A builder cancelled from onStartCommand while tracks were being added turns the result
          // into CANCELLED_EXPANDING, even if build() returned a playlist.
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlistToExpand);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist becomes the expanded copy before the broadcast, so both
              // receivers and a later save see it.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs on this same worker thread after the EXPANDED broadcast, so it can add
            // a SAVED broadcast or an error broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } // end if playlistToExpand not null (else)
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static current playlist, which is null if nothing has been loaded or set,
        // giving ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    } // end if intent not null
  }

  /**
   * This runs on the main thread as each intent arrives, before it is queued, so a cancel takes
   * effect while the worker is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null) builder.cancel();
        // The cancel intent is still passed to super, so it also reaches onHandleIntent, where it
        // does nothing.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
