/*
 * Runs a screen that lists the tracks of one playlist and drives playback and caching through two
 * bound services, AudioService and AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers; onStop saves, cancels the cache task, unbinds and unregisters,
 * so every service call here is guarded by a null check on the bound reference. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio616355_PlaylistManager,
 * whose results arrive through PlaylistManagerReceiver and replace the playlist field. Context
 * menu actions (track info, share, cache, set as ringtone, notification or alarm) pass through
 * permission dialogs, with pendingRequestCode and pendingTrackIndex carrying the chosen action and
 * track across them. Shuffle and repeat modes live in SharedPreferences and are pushed to both the
 * local playlist and the service's copy.
 */
package com.qualalix.dj.hamida;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

/**
 * Acts as its own click, item-click and context-menu listener, so the buttons, the playlist
 * adapter and the row context menus all call back into this instance. The playlist field is shared
 * with the bound service when both hold a matching list, so index changes made here or there show
 * up on both sides.
 */
public class Audio616355 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Ids for the managed dialogs; DIALOG_TRACK_INFO_PROGRESS is shown first, its onPrepareDialog
   * starts the metadata fetch, and the result then opens DIALOG_TRACK_INFO.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Static, so one helper serves every instance; it is read only by isParentReachable.
   */
  private static AndromoActivity.ActivityThemeHelper themeHelper = new AndromoActivity.ActivityThemeHelper();

  /**
   * Set only in onToolbarSwatchReady when the swatch colour is not white, and then used as the
   * background of the music controls layout.
   */
  private int toolbarColor;

  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects; serviceBinding
   * marks a bind that was requested but has not connected yet, so onStart does not bind twice.
   */
  private boolean serviceBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private static boolean enabled = true;
  private boolean serviceBinding;
  private boolean cacheServiceBound;

  /**
   * Mirrors the text last given to setTrackTitle, even when the title view is missing; it is saved
   * in the instance state and compared against the no_track string to decide when a title may be
   * overwritten.
   */
  private String statusText;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * refreshItem exists only after onCreateOptionsMenu kept the refresh entry; refreshInProgress
   * records a spinner request made before the item existed; needsRefreshAction decides whether the
   * refresh entry is kept at all.
   */
  private MenuItem refreshItem;
  private boolean refreshInProgress;
  private boolean needsRefreshAction;

  private LocalBroadcastManager localBroadcastManager;

  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * Backing values for the track info dialog; onPrepareDialog reads them and onSaveInstanceState
   * stores them so the dialog can be rebuilt after a configuration change.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Translucent white ARGB defaults used until applyToolbarColors derives real colours from the
   * toolbar theme; highlightColor marks active controls and inactiveColor dims the shuffle and
   * repeat indicators.
   */
  private int highlightColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * Created with the activity on the main thread, so runnables posted here run on the UI thread;
   * task callbacks use it to touch dialogs and views.
   */
  private final Handler handler = new Handler();

  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it is distinct
   * from the context menu group ids that serve as runtime-permission request codes.
   */
  private static final int RC_WRITE_SETTINGS = 50;

  /**
   * autoPlayFirst asks for track 0 to start once the service and playlist are ready;
   * playlistExpandable says the tracks come from Audio616355_PlaylistManager rather than a direct
   * build; retainingInstance is set while a configuration change is retaining state.
   */
  private boolean autoPlayFirst;
  private boolean playlistExpandable;
  private boolean retainingInstance;

  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;

  /**
   * Feature switches that gate the matching context menu entries and their handlers; all start
   * true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  /**
   * The activity's current playlist; onServiceConnected may replace it with the service's matching
   * copy and the playlist manager receiver replaces it with a loaded or expanded list.
   */
  private Playlist playlist;
  private CacheStatusListener playlistLoader;

  /**
   * Context menu group ids; each menu item's group selects the action and its item id carries the
   * track position. The ringtone, notification and alarm values 1, 2 and 3 are also used as
   * runtime-permission request codes in onRequestPermissionsResult, so they must stay distinct
   * from other request codes sent to that callback.
   */
  private static final int RC_CONTEXT_MENU = 11;
  private static final int RC_CONTEXT_MENU_CACHE = 12;
  private static final int RC_CONTEXT_MENU_DELETE_CACHED = 13;
  private static final int RC_CONTEXT_MENU_PLAY = 14;
  private static final int RC_CONTEXT_MENU_PLAY_NATIVE = 15;
  private static final int RC_CONTEXT_MENU_PAUSE = 16;
  private static final int RC_CONTEXT_MENU_STOP = 17;
  private static final int RC_CONTEXT_MENU_REWIND = 18;
  private static final int RC_CONTEXT_MENU_DELETE = 19;
  private static final int RC_CONTEXT_MENU_RINGTONE = 1;
  private static final int RC_CONTEXT_MENU_NOTIFICATION = 2;
  private static final int RC_CONTEXT_MENU_ALARM = 3;
  private static final int RC_CONTEXT_MENU_SHARE = 4;
  private static final int RC_CONTEXT_MENU_TRACK_INFO = 6;

  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private CachePlaylistTask cacheTask;
  /**
   * showingTrackInfo keeps the info dialog state across restarts; pendingItem is the track whose
   * metadata is being fetched; pendingTask is the running fetch so it can be cancelled from the
   * dialog or onDestroy.
   */
  boolean showingTrackInfo;
  AudioItem pendingItem;
  MetadataLoadTask pendingTask;
  /**
   * Volatile, so a value written from a task callback on any thread is seen by the UI thread when
   * onPrepareDialog next compares against it.
   */
  volatile String lastBadHtml;
  /**
   * Flipped on each blink tick to alternate the current-time view between visible and invisible.
   */
  private boolean blinkVisible = false;
  private View trackInfoView;

  /**
   * Display rotation captured in onCreate; stays -1 when no default display is available.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none, and it is reset to -1 once consumed so a reconnect does not replay it.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Resolved once in onCreate and used to put the app name in the share text fallback.
   */
  int appNameResource = -1;

  /**
   * The context menu action and track index waiting on a permission or settings dialog; both are
   * -1 when nothing is pending and are cleared together on every outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Each tick toggles the current-time text while playback is paused; stopBlinking stops the timer
   * and forces the view back to visible, and the null check skips ticks before the view has been
   * looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Defines callbacks for service binding, passed to bindService()
   */
  private ServiceConnection playerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Cast the IBinder and get the service instance
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // serviceRef is dereferenced through get(), so audioService can be null here, which the
      // checks below allow for.
      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;
      // Refreshing first makes the seek bar, times and buttons match the service before the
      // playlist reconciliation below.
      refreshPlaybackUi();
      // When the service is paused on this same playlist, start blinking so a screen reopened
      // during a pause shows the paused state at once.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // Three outcomes: the service holds a non-empty list that matches ours, and we adopt its
      // object so both share one current index and order; the service holds nothing, and we hand
      // ours over; or it holds a different non-empty list, and both are left as they are.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopt the service's copy when it holds the same playlist
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The adapter must be pointed at the adopted object, or the rows would keep drawing
            // the replaced list.
            PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // An explicit launch index wins over autoPlayFirst; both flags are cleared so a later
        // reconnect does not start playback again.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }
      // The icons follow the stored preferences, which the service's own modes do not override.
      updateShuffleIcon(getShuffleModeSetting());
      updateRepeatIcon(getRepeatModeSetting());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference, so later calls still
      // reach that object until onDestroy clears it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Cast the IBinder and get the service instance
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheServiceBound = true;
      // The current cache file is set before mergeCache so the merged entries land in it; only
      // then does CachePlaylistTask reconcile the track states.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio616355_cache.dat");
      cacheTask = new CachePlaylistTask();
      // The task reads the activity's playlist and services through this reference from its
      // background thread.
      cacheTask.activity = Audio616355.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // playlistLoader is cleared together with the flag when the cache service goes away.
      playlistLoader = null;
    }
  };

  /**
   * Polled once a second while playing: reads the service position, moves the seek bar and time
   * text, and reposts itself only while isPlaying is true, so it stops on pause or stop until
   * refreshPlaybackUi posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getPosition();
      // -1 means the service has no position yet, so the text shows "0:00".
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        // Posting through the seek bar ties the next tick to that view; onStop nulls the field so
        // a later tick returns at the null check.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Builds "title (album, artist, year) uri", leaving out empty parts and the uri when it is
   * not shareable. For example, title "A" and artist "B" with no album give "A (B)". An untitled
   * track shares only its uri. A null track still yields the listening_to text with an empty
   * argument.
   */
  private String getShareText(AudioItem track) {
    String message = "";
    if (track != null) {
      String trackTitle = track.title;
      if (trackTitle != null && trackTitle.length() > 0) {

        String album = track.album;
        String artist = track.artist;
        // The track's year fills the third slot of the parenthesised part.
        String shoutcast = track.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

        message = trackTitle;
        if (hasAlbum || hasArtist || hasShoutcast) {
          message = trackTitle + " (";
          if (hasAlbum) {
            message += album;
            if (hasArtist) {
              message += ", " + artist;
            }
            if (hasShoutcast) {
              message += ", " + shoutcast;
            }
          } else if (hasArtist) {
            message += artist;
            if (hasShoutcast) {
              message += ", " + shoutcast;
            }
          } else if (hasShoutcast) {
            message += shoutcast;
          }
          message += ")";
        }

        // Only remote tracks append their url, separated by one space; a local track with title
        // "A" and artist "B" yields just "A (B)".
        if (track.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += track.url;
        }
      } else {
        String url = track.url;
        if (url != null && url.length() > 0) {
          message = track.url;
        }
      }
    }
    return getString(R.string.listening_to, message);
  }

  @Override
  public void onItemClick(int position) {
    // A negative position, such as a row no longer bound to data, is ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each added item keeps the row position as its item id, which onContextItemSelected reads
    // back; invalid positions get no menu at all.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(RC_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when the device reports a phone type, since
        // setTrackAsSound rejects ringtones without one.
        if (ringtoneEnabled && hasPhoneService()) {
          menu.add(RC_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(RC_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(RC_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(RC_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * True only when the service's playlist matches this screen's list; most UI updates and
   * broadcast handling are gated on it so events for another list are ignored.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio616355_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The theme helper decides from the "material" style whether the parent screen can be reached.
    return themeHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write-settings screen, the permission is checked again instead of
    // trusting the result code; if granted, the pending action continues into the
    // storage-permission step, otherwise it is dropped.
    if (requestCode == RC_WRITE_SETTINGS) {
      if (canWriteSystemSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          handleStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {

    if (v == null) {
      return;
    }

    int viewId = v.getId();

    // Play re-sends the playlist and resets the error count before starting the service, using the
    // playlist's current index, or 0 when there is no playlist, with player type 0.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getAudioEventName();
        getActivityTitleForAnalytics();
      }

    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }

    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }

    } else if (viewId == R.id.prev) {
      // When the service plays this list, previous and next go to the service; otherwise only the
      // local cursor moves and the rows are redrawn, with no playback started.
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio616355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio616355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (viewId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so a tap always toggles between the two.
      if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatModeSetting();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // An item id of -1 means the item was not one of the per-track entries, so the base class
    // handles it.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {

      // Only records the track and shows the progress dialog; the fetch itself starts in
      // onPrepareDialog, which runs each time that dialog is shown.
      case RC_CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            track.type.isLive();
            pendingItem = track;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;

      // Setting a sound takes two grants in order: write-settings first, which only applies from
      // API 23, then external storage through handleStoragePermission.
      case RC_CONTEXT_MENU_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSystemSettings()) {
            handleStoragePermission(groupId, index);
          } else {
            requestWriteSettingsPermission(groupId, index);
          }
        }
        break;

      case RC_CONTEXT_MENU_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSystemSettings()) {
            handleStoragePermission(groupId, index);
          } else {
            requestWriteSettingsPermission(groupId, index);
          }
        }
        break;

      case RC_CONTEXT_MENU_ALARM:
        if (alarmEnabled) {
          if (canWriteSystemSettings()) {
            handleStoragePermission(groupId, index);
          } else {
            requestWriteSettingsPermission(groupId, index);
          }
        }
        break;

      case RC_CONTEXT_MENU_SHARE:
        if (shareEnabled) {
          Intent shareIntent = null;
          int errorMessageResId = 0;
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              String text = getShareText(track);
              // Falls back to an app-name message when the share text comes back empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResource));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              errorMessageResId = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorMessageResId = R.string.error_no_playlist;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          } else {
            Toast.makeText(Audio616355.this, errorMessageResId, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Downloads the track with autoplay: the cache service gets a PendingIntent that starts
      // AudioService's play action for this index and playlist, plus a nested PendingIntent that
      // reloads the saved playlist through the playlist manager.
      case RC_CONTEXT_MENU:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isCacheable() && !track.type.isLive()) {
            // Each PendingIntent takes its own IdGenerator request code, so an earlier download's
            // pending intent with equal contents is not reused in place of this one.
            int intentId = IdGenerator.next();

            // Read once into a local that shadows the field, so the extras below all see the same
            // list.
            Playlist playlist = this.playlist;

            // Intent that starts playback once the track is cached
            String text = track.title;
            Intent notificationIntent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null, Audio616355.this, AudioService.class);
            notificationIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
            notificationIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              notificationIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", playlist.id);
            }

            // The manager prefix lets the service reach Audio616355_PlaylistManager's playlist
            // from the notification.
            notificationIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX", Audio616355_PlaylistManager.getPrefix());

            if (text != null && !text.isEmpty()) {
              notificationIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", text);
            }

            // Get intent to restore playlist
            Intent playlistManagerIntent = Audio616355_PlaylistManager.createLoadIntent(Audio616355.this, "Audio616355_playlist.json");

            // Wrap the playlist manager intent in a PendingIntent
            PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);

            // Pass this into the audio service
            notificationIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

            // Now wrap the notification intent in a PendingIntent
            PendingIntent pending = PendingIntent.getService(this, intentId, notificationIntent, 0);

            // When no PendingIntent is produced, the user gets a toast and the item still counts
            // as handled.
            if (pending == null) {
              Toast.makeText(
                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // Uses the bound cache service directly when it is connected; otherwise starts it with
            // a DOWNLOAD intent carrying the url, the autoplay flag and the pending intent.
            if (audioCacheService != null) {
              audioCacheService.download(track.url, false, true, pending);
            } else {
              Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", track.url);
              intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
              intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", pending);
              startService(intent);
            }
            getAudioEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      // Queues a plain download with no autoplay; live or non-cacheable tracks are skipped
      // silently.
      case RC_CONTEXT_MENU_CACHE:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            if (track.isCacheable() && !track.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(track.url);
              } else {
                Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", track.url);
                intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; when it is not bound the item does nothing.
      case RC_CONTEXT_MENU_DELETE_CACHED:
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              audioCacheService.cancelDownload(track.url);
            }
          }
        }
        break;

      case RC_CONTEXT_MENU_PLAY:
      case RC_CONTEXT_MENU_PLAY_NATIVE: {
        playTrackAt(index);
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
      }

      // Pause and stop only act when the chosen row is the current track of the list the service
      // is playing; any other row is ignored.
      case RC_CONTEXT_MENU_PAUSE: {
        if (audioService != null && playlist != null
          && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
          Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(playIntent);
        }
        break;
      }

      case RC_CONTEXT_MENU_STOP: {
        if (audioService != null && playlist != null
          && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
          Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(playIntent);
        }
        break;
      }

      // Rewinding the playing track seeks the service to 0 and resets its saved cache progress;
      // any other track only has its stored progress reset, which needs the cache service. Rows
      // are redrawn only when something changed.
      case RC_CONTEXT_MENU_REWIND: {
        if (audioService != null && playlist != null) {
          boolean updated = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(index), 0);
            }
            updated = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(index), 0);
            updated = true;
          }

          if (updated) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      // Deletion goes to the bound cache service, or through a DELETE intent when it is not bound.
      case RC_CONTEXT_MENU_DELETE: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(track.url);
            } else {
              Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", track.url);
              startService(intent);
            }
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Every matched group is reported as consumed, even when its guards skipped the action.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio616355_activity_title);

    // The controls layout is inflated into the stub; NO_ID lets the inflated view keep the id from
    // its own layout, and a null result hides the stub.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons switches their visibility
    // on every state change.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Later code calls trackList.getAdapter() without a null check, so the layout must provide
    // this recycler.
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (appNameResource == -1) {
      appNameResource = AppUtils.getAppNameResId(this);
    }

    boolean isRestored = false;

    // Restores the info dialog state; isRestored is true when a metadata fetch was running, which
    // makes the playlist load below use a zero max age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match the ones written in onSaveInstanceState, including the
      // "LastBad7Html" spelling.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      isRestored = pendingItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh launch, so a rotation does not start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // When the playlist manager is idle, an expandable list is loaded through it with a max age of
    // 0 after a restore or 86400000 ms (24 hours) otherwise, and a plain list is built at once
    // from the resource arrays and shown.
    if (!Audio616355_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
        this, R.array.Audio616355_track_types, R.array.Audio616355_track_files);
      if (playlistExpandable) {
        needsRefreshAction = true;
        loadPlaylist(showingTrackInfo || isRestored ? 0L : 86400000L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio616355/playlist_990459_580866_616355";
        builder = builder.withTracks(
          this,
          R.array.Audio616355_track_files,
          R.array.Audio616355_track_titles,
          R.array.Audio616355_track_descriptions,
          R.array.Audio616355_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored shuffle and repeat modes are applied at build time so the first list matches
        // the indicator icons.
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        // The activity's class name serves as the playlist id that matches() and the service
        // compare.
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      }
    } else {
      // While the manager is busy, nothing is loaded again; the flags are recomputed only on a
      // fresh start, and a running expansion shows the refresh spinner until PLAYLIST_EXPANDED or
      // an error arrives.
      if (savedInstanceState == null) {
        needsRefreshAction = playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio616355_track_types, R.array.Audio616355_track_files);
      }
      if (Audio616355_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // White is the signal to take colours from the toolbar theme instead of a given colour.
    applyToolbarColors(Color.WHITE);
  }

  /**
   * Sets highlightColor from the theme's text colour when given white, or from headerColor
   * otherwise, derives inactiveColor from the theme, then tints the controls: playback buttons,
   * title and times get the highlight and the shuffle and repeat indicators start dimmed. For
   * example, headerColor red makes red the highlight and a dimmed form of it the inactive colour.
   */
  private void applyToolbarColors(int headerColor) {
    // Without a given colour, take the icon colour from the toolbar theme
    if (headerColor == Color.WHITE) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        highlightColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
      }
    } else {
      highlightColor = headerColor;
    }

    // Starts equal to the highlight, so without a toolbar theme the indicators are not dimmed.
    inactiveColor = highlightColor;

    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      // dim non-current icons
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme), highlightColor);
    }

    View view = findViewById(R.id.play);
    if (view != null) {
      ImageView imageView = (ImageView) view;
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.pause);
    if (view != null) {
      ImageView imageView = (ImageView) view;
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    view = findViewById(R.id.track_title);
    if (view != null) {
      ((TextView) view).setTextColor(highlightColor);
    }

    view = findViewById(R.id.time_current);
    if (view != null) {
      ((TextView) view).setTextColor(highlightColor);
    }

    view = findViewById(R.id.prev);
    if (view != null) {
      ImageView imageView = (ImageView) view;
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.next);
    if (view != null) {
      ImageView imageView = (ImageView) view;
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    // Only the starting tint; updateShuffleIcon and updateRepeatIcon later switch it to the
    // highlight when a mode is on.
    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      ImageView imageView = (ImageView) view;
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      ImageView imageView = (ImageView) view;
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    view = findViewById(R.id.time_total);
    if (view != null) {
      ((TextView) view).setTextColor(highlightColor);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and forgets the item, so no
        // result later opens the info dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        dialog = progressDialog;
        break;
      case DIALOG_TRACK_INFO:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Closing the info dialog either way clears the flag so it is not rebuilt after a
              // restore.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is forced onto the toolbar with its icon when visible, and removed from the menu
    // otherwise.
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry is kept only for expandable playlists; a spinner requested before the menu
    // existed starts now.
    if (needsRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same container as onCreate.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // A fetch still running is cancelled so its callbacks do not show dialogs on a finished
    // activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        // Share prefers what the service is playing: its title unless it is the no_track
        // placeholder, plus the url for remote items. Without a loaded service track, the
        // playlist's selected track goes through getShareText, and an empty result falls back to
        // the app-name message.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          // Show current player's info
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }

          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            if (track.isRemote()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += track.url;
            }
          }
        } else {
          // Show selected track info
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              text = getShareText(currentItem);
            }
          }
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResource));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding so the rebuilt list can scroll back to it.
        savePlaybackState();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // The shuffle entries leave handled false, so the item is also passed to super after the
      // mode changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Repeat entries count as handled only when a playlist exists; otherwise the mode is left
      // unchanged and the item goes to super.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and playback state each time the screen loses focus, so
    // refreshTrackList can scroll back.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Does nothing unless a result was stored; each optional section below shows its heading,
        // divider and text only when its value is non-empty.
        if (!showingTrackInfo) {
          break;
        }

        if (trackInfoView != null) {
          TextView textView;
          View labelView;
          View valueView;

          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A missing title shows the track_has_no_title string instead of an empty line.
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          labelView = trackInfoView.findViewById(R.id.artist_heading);
          valueView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          labelView = trackInfoView.findViewById(R.id.album_heading);
          valueView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          labelView = trackInfoView.findViewById(R.id.year_heading);
          valueView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
          valueView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          labelView = trackInfoView.findViewById(R.id.description_heading);
          valueView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog lays out; scrolling before
                // layout would have no room to move.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }

            }
          } else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (valueView != null) {
              valueView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_TRACK_INFO_PROGRESS:
        final AudioItem track = pendingItem;
        // A null pending item means the fetch already finished or was cancelled; the dialog is
        // removed through a post because it is being prepared at this moment.
        if (track == null) {
          // task already finished
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            });
          }
          break;
        }
        // For live items, a url that is null or equal to lastBadHtml skips the network fetch and
        // shows the basic info at once.
        if (track.type.isLive()) {
          if (!isHtmlChanged(track.url)) {
            showTrackInfo(track, ShoutcastInfo.empty());
            break;
          }
          pendingItem = track;
          StreamInfoTask pendingTaskStream = new StreamInfoTask(
            new StreamInfoTask.ResultListener() {

              public View getView() {
                return findViewById(android.R.id.content);
              }

              // Error codes -3 and -1 record the returned html so later requests can be skipped; a
              // non-empty result clears it again.
              public void onError(String html, int code) {
                if (code == -3 || code == -1) {
                  lastBadHtml = html;
                }
              }

              public void onResult(ShoutcastInfo shoutcastInfo) {
                if (shoutcastInfo != ShoutcastInfo.empty()) {
                  lastBadHtml = null;
                }
                showTrackInfo(track, shoutcastInfo);
              }
            });

          pendingTask = pendingTaskStream;
          // The task is kept in pendingTask before it runs so the progress dialog's cancel can
          // stop it.
          pendingTaskStream.execute(new String[]{track.url});
        } else {
          pendingItem = track;
          TrackInfoCallback task = new TrackInfoCallback() {

            public View getView() {
              return findViewById(android.R.id.content);
            }

            // May be called off the UI thread, so dialog removal and the error toast are posted to
            // the handler.
            public void setResult(AudioItem item, String errorMessage) {
              final String messageText = errorMessage;
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  pendingTask = null;
                  pendingItem = null;
                  if (messageText != null) {
                    Toast.makeText(Audio616355.this, messageText, Toast.LENGTH_LONG).show();
                  }
                }
              });
            }

            public void onTrackInfo(TrackInfo ti) {
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              // When all four strings concatenate to nothing, for example every field "", the
              // basic info from the playlist item is shown instead.
              if (ti == null || (ti.title + ti.artist + ti.album + ti.year).length() == 0) {
                showTrackInfo(track, ShoutcastInfo.empty());
                return;
              }

              // Each field falls back to empty or the no-title placeholder, and only non-empty
              // metadata replaces it.
              String title = getString(R.string.track_has_no_title);
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoShoutcast = "";
              if (ti.artist.length() > 0) {
                trackInfoArtist = ti.artist;
              }
              if (ti.title.length() > 0) {
                title = ti.title;
              }
              if (ti.album.length() > 0) {
                trackInfoAlbum = ti.album;
              }
              if (ti.year.length() > 0) {
                trackInfoYear = ti.year;
              }

              trackInfoTitle = title;
              // The description always comes from the playlist item, since the metadata carries
              // none.
              trackInfoDescription = track.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }

          };
          if (track.isAsset()) {
            AssetInfoTask pendingTaskMetadata = new AssetInfoTask(task);
            pendingTask = pendingTaskMetadata;
            try {
              String trackFile = track.url;
              // Asset tracks live under the playlist folder, or the built-in folder when there is
              // no playlist; a url "a.mp3" opens "<folder>/a.mp3" from the assets.
              String audioFolder = playlist != null ? playlist.folder : "Audio616355/playlist_990459_580866_616355";
              if (audioFolder != null && !"".equals(audioFolder)) {
                trackFile = audioFolder + "/" + trackFile;
              }
              AssetFileDescriptor afd = getAssets().openFd(trackFile);
              pendingTaskMetadata.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException ex) {
              ex.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(track, ShoutcastInfo.empty());
                  }
                });
              }
              break;
            }
          } else {
            RemoteMetadataTask pendingTaskMetadata = new RemoteMetadataTask(task);
            pendingTask = pendingTaskMetadata;
            pendingTaskMetadata.execute(new String[]{track.url});
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the stored mode each time the menu opens, so the
    // checks follow changes made from the indicator buttons.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        int res;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          res = R.id.shuffle_mode_off;
        } else {
          res = R.id.shuffle_mode_on;
        }
        menuItem = subMenu.findItem(res);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        int res = R.id.repeat_mode_off;
        // Any mode other than ONE_TRACK or ALL_TRACKS keeps the off entry checked.
        switch (repeatMode) {
          case ONE_TRACK:
            res = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            res = R.id.repeat_mode_all;
            break;
        }
        menuItem = subMenu.findItem(res);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the context menu group id passed by handleStoragePermission; a granted
    // result sets the pending track as the matching sound type.
    switch (requestCode) {
      case RC_CONTEXT_MENU_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {  // permission was granted
          setTrackAsSound(
            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case RC_CONTEXT_MENU_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {  // permission was granted
          setTrackAsSound(
            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case RC_CONTEXT_MENU_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {  // permission was granted
          setTrackAsSound(
            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        // pass any other permission request results to super
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Pending state is cleared after every result, including denial and codes handled by super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists, reads the manager's status again when returning to the screen: an
    // EXPANDED status expands once more, a SAVED status reloads with a 24-hour max age.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus newStatus = Audio616355_PlaylistManager.readStatus(this);
      if (newStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (newStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that state is being retained for a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a fetch runs; onCreate treats its presence as a restore
    // in progress.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog shows; otherwise no key is written
    // and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

    outState.putBoolean("NeedRefreshAction", needsRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is refreshed on each start in case the preference changed elsewhere.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service here to precipitate the binding
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The play service is bound with its START action and player type 0; the cache service is
      // bound in the same guarded step.
      Intent audioIntent = new Intent("com.qualalix.dj.hamida.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop nulls them after
    // unregistering, so starts and stops stay paired.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Runs after the receivers are registered so state broadcasts arriving later are not missed.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on every stop unless the manager is already saving or
    // expanding.
    if (playlistExpandable) {
      if (!Audio616355_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();              // save playlist every time nav to another screen.
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The player and cache services are unbound here.
    if (serviceBound) {
      unbindService(playerServiceConnection);
      unbindService(cacheServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes the next refresh look them up again and lets progressUpdater
    // stop at its null check.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int basicColor, int color) {
    // White means no usable swatch, so the controls background is left as it was while the icon
    // colours are still recomputed.
    if (basicColor != Color.WHITE) {
      toolbarColor = basicColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(color);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Chooses the layout the base class inflates; onCreate's view lookups depend on ids in it.
    setContentView(R.layout.audio_main);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
   * private preferences, plus the player state name and current index when a playlist exists;
   * refreshTrackList reads "listIndex" back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit != null) {
          prefsEdit.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            prefsEdit.putString("playerState", playlist.playerState.name());
            prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEdit.commit();
        }
      }
    }
  }

  /**
   * A named preferences file separate from getPreferences; the shuffle and repeat settings live
   * here.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.qualalix.dj.hamida.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name wins; when none is stored the default is OFF, and an unknown stored name makes
   * valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences object
   * is returned.
   */
  private Playlist.RepeatMode getRepeatModeSetting() {
    // SharedPreferences has overriding say
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same rules as the repeat setting, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleModeSetting() {
    // SharedPreferences has overriding say
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Asks the playlist manager to load the saved JSON with the given max age; the outcome comes
   * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long statusTimeoutMillisecs) {

    Intent intent = new Intent(
      "com.qualalix.dj.hamida.Audio616355.PlaylistManager.action.LOAD", null, this, Audio616355_PlaylistManager.class);
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616355_playlist.json");
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", statusTimeoutMillisecs);
    startService(intent);

  }

  /**
   * Reports a phone unless the telephony service says the phone type is NONE; a missing telephony
   * manager counts as having one.
   */
  private boolean hasPhoneService() {
    boolean hasService = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      hasService = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasService;
  }

  /**
   * When the refresh item does not exist yet, refreshInProgress stays true and onCreateOptionsMenu
   * starts the spinner later; once expanded, the flag is cleared.
   */
  private void showRefreshProgress() {
    refreshInProgress = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshInProgress = false;
    }
  }

  /**
   * Always clears the flag, even when there is no item to collapse.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshInProgress = false;
  }

  /**
   * Returns "audio_event".
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Looks up the seek bar again on each call, since onStop clears it. When the service plays this
   * list, the bar is enabled and synced to duration and position and the updater starts if
   * playing; otherwise everything resets to "0:00", the no_track title and stopped blinking.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the current text only when no title view is cached, no
          // status exists or the placeholder shows, so an error or now-playing text is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int timeMsecs = audioService.getDuration();
          if (timeMsecs != -1) {
            setTotalTimeText(TimeFormatter.format(timeMsecs));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }

        // The listener is set again on each refresh; only user drags seek, and only while the
        // service plays this list, though the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing to do onProgressChanged handles this
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing to do onProgressChanged handles this
          }
        });

        // Play and pause follow the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The playlist is handed to the manager through its static setter before the SAVE intent starts,
   * since the manager reads it from there.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
      "com.qualalix.dj.hamida.Audio616355.PlaylistManager.action.SAVE", null, Audio616355.this, Audio616355_PlaylistManager.class);
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616355_playlist.json");
    Audio616355_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Gives the manager an empty builder-made list with the stored modes plus the resource array
   * ids; the manager fills, saves and reports back with PLAYLIST_EXPANDED or an error, and the
   * spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.qualalix.dj.hamida.Audio616355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616355_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio616355/playlist_990459_580866_616355";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleModeSetting();
    builder.repeatMode = getRepeatModeSetting();
    builder.id = getClass().getName();
    Audio616355_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616355_track_files);
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616355_track_titles);
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616355_track_descriptions);
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616355_track_types);
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616355_playlist.json");
    intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Looks the view up lazily and ignores the call when the layout has no such view.
   */
  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void refreshTrackList() {

    if (trackList == null) {
      return;
    }

    // The adapter is created once, with this activity as all three listeners, and later only has
    // its playlist swapped, keeping the list scroll state.
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(
        this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_audio616355));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the row saved by savePlaybackState, or 0 when nothing is saved.
      int firstVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }

    if (playlist != null) {
      if (audioService != null) {
        // Autoplay starts only when the service is stopped, or paused on a different list, so a
        // paused session of this same list is not restarted; either way the request is used up.
        // For example, paused on this list with index 2 pending means no play and the index resets
        // to -1.
        if (autoPlayTrackIndex >= 0) {
          boolean sameList = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrackAt(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          boolean sameList = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrackAt(0);
          }
          autoPlayFirst = false;
        }
      }
    }
  }

  /**
   * Moves the playlist cursor to the index, looks the track up through the adapter, then sends the
   * service the playlist and a play intent for that index; nothing plays when the track or the
   * service is missing, though the cursor has already moved.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem track = null;
    if (playlistAdapter != null) {
      track = playlistAdapter.getItem(index);
    }
    if (track != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing the cached title view lets refreshPlaybackUi write the new track's title.
        trackTitleView = null;

        // If the service is not bound, the play intent is also used to bind, and
        // onServiceConnected refreshes the UI; otherwise the refresh happens now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * statusText is updated even when the view is missing, so it still feeds the instance state and
   * title checks.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String name = "";
    int strId = -1;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        strId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        strId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        strId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    if (strId != -1) {
      name = getString(strId);
    }
    return name;
  }

  /**
   * Needs mounted external storage and a playlist; rejects live streams and, without a phone,
   * ringtones, each with a toast; otherwise starts SetRingtoneService with the item, the playlist
   * folder and the sound type.
   */
  private void setTrackAsSound(int index, int soundType) {

    // External storage must be mounted
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem trackItem = null;
        // Invalid indexes leave the item null, which leads to the could-not-get-item toast.
        if (playlist.isValidIndex(index)) {
          trackItem = playlist.getItem(index);
        }
        if (trackItem != null) {
          if (trackItem.type.isLive()) {
            Toast toast = Toast.makeText(
              this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
          } else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
        this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Records the action and track first, since the dialog and the permission callback read them
   * from the fields. Without the storage grant it shows a rationale dialog or asks directly, using
   * the group id as the request code; with the grant it sets the sound now and clears the pending
   * pair.
   */
  private void handleStoragePermission(int groupId, int index) {
    pendingRequestCode = groupId;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored pendingRequestCode, so the permission result maps back to the
                  // same sound type.
                  ActivityCompat.requestPermissions(Audio616355.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
      }
    } else {
      // Permission has already been granted
      switch (pendingRequestCode) {
        case RC_CONTEXT_MENU_RINGTONE:
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case RC_CONTEXT_MENU_NOTIFICATION:
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case RC_CONTEXT_MENU_ALARM:
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument; cancelling
   * goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
      .setMessage(message)
      .setPositiveButton(listener)
      .setNegativeButton(listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Before API 23 (M) there is no write-settings permission, so the result is always true there.
   */
  private boolean canWriteSystemSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Records the pending pair, then on a positive answer opens the system write-settings screen for
   * this app's package; onActivityResult resumes the action. A negative answer or cancel clears
   * the pair.
   */
  private void requestWriteSettingsPermission(int groupId, int index) {
    pendingRequestCode = groupId;
    pendingTrackIndex = index;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          switch (i) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
              startActivityForResult(intent, RC_WRITE_SETTINGS);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Applies the mode to the service, the local playlist and the icon, then stores it; commit
   * writes synchronously so getRepeatModeSetting reads the new value at once.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("REPEAT_MODE", repeatMode.name());

        prefsEdit.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    int color;
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // SHUFFLE keeps the current drawable and only switches to the highlight tint; every other
      // mode resets the drawable and dims it.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = highlightColor;
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    int color;
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
      // drawable, told apart by tint.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = highlightColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = highlightColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    Playlist audioServicePlaylist = null;

    // Turning shuffle on reshuffles the local list and redraws rows; this assumes the adapter
    // exists whenever a playlist does.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        trackList.getAdapter().notifyDataSetChanged();
      }
    }

    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }

    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when its order differs from the local list, so an
        // adopted shared object is not shuffled twice.
        boolean samePlaylist = (playlist != null) && audioServicePlaylist.hasSameOrder(playlist);
        if (!samePlaylist) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());

        prefsEdit.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  // Hands the loaded playlist to the audio service, keeping the current track when it is the same list
  private void setTargetPlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new list. When the service has a list, it is compared
    // with the playlist field, which the receivers set to newPlaylist before calling; if they
    // differ, a service list that does not match newPlaylist makes the call return without handing
    // it over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Keeps the service's index when it still points at the item being played; otherwise
          // finds that item in the new list by identity, then by url. For example, the service at
          // index 3 playing X, with X at 5 in the new list, sets index 5.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          // Out-of-range results, including -1, leave the new list's current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The player state is copied so the new list reports the same playback state as the
        // service.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
    // Pending state is cleared at once; the dialog work is posted because callers may run off the
    // UI thread.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);

          // A non-empty stream result builds five lines, status, current and unique listeners,
          // peak, max and bitrate, joined by the system line separator; the stream's name is
          // appended to the title after a blank line.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            String info = "";
            // Any non-zero status counts as online.
            info += getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            info += lineSeparator;
            info += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            info += lineSeparator;
            info += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            info += lineSeparator;
            info += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            info += lineSeparator;
            info += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            trackInfoShoutcast = info;

            trackInfoTitle = trackItem.title;
            if (shoutcastInfo.getName().length() > 0) {
              String statusCurrentTitle = shoutcastInfo.getName();
              trackInfoTitle = trackInfoTitle + lineSeparator + lineSeparator + statusCurrentTitle;
            }
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared so values from a previous track do not show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isHtmlChanged(trackItem.url);
        }
      });
    }
  }

  private boolean isHtmlChanged(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the
   * service's local path.
   */
  private boolean isCacheFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getLocalPath(fileName)).exists();
  }

  /**
   * Handles playback broadcasts from AudioService; it is registered in onStart and unregistered in
   * onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this screen's list.
      if (!isPlayingThisPlaylist()) {
        return; // it's not us
      }
      if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {

        String stateMessage = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
        intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
        // A missing or unknown state extra makes valueOf throw, so the service must send a
        // PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateMessage)) {

          // Preparing shows the new title and the pause button and resets the position before
          // playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused swaps back to the play button and starts blinking the time; Playing and
          // Preparing stop it.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopped clears the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Rows are redrawn after every state change so each row reflects the new state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only while a seek bar is cached, which is not the case after
        // onStop.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }

      } else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder; a non-empty text is blanked when the
        // service is stopped and a real title is showing.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            // Don't display previous title once audio is stopped
            if (audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);

      } else if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {
        // A service error message replaces the track title.
        String errorMessage = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and unregistered
   * in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Handles the playlist manager's replies; it is registered in onStart and unregistered in
   * onStop.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is computed before the field is replaced, so it compares the service's list
        // with the old one; a service with no list counts as the same, and it can only be true
        // when audioService is non-null.
        boolean samePlaylist = false;
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          samePlaylist = (audioPlaylist == null) || audioPlaylist.matches(playlist);
        }
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        Playlist loadedPlaylist = Audio616355_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          // The loaded list gets the stored modes so it agrees with the icons and preferences.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setTargetPlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleModeSetting());
          updateRepeatIcon(getRepeatModeSetting());
          // A loaded list is saved again at once.
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list could be loaded, the list is built from the resource arrays instead.
        expandPlaylist();
      } else if ("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as PLAYLIST_LOADED, but without saving, since the expand request asked the
        // manager to save after expanding; the spinner is hidden whether or not a list came back.
        boolean samePlaylist = false;
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          samePlaylist = (audioPlaylist == null) || audioPlaylist.matches(playlist);
        }
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        Playlist loadedPlaylist = Audio616355_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setTargetPlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleModeSetting());
          updateRepeatIcon(getRepeatModeSetting());

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

        }
        hideRefreshProgress();
      } else if ("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status = null;
        String statusString = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only an expansion error hides the spinner; load and save errors are ignored here, and
          // an unknown status name makes valueOf throw.
          status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * The timer is stopped only once the time view has been looked up, and the view is forced
   * visible so blinking never leaves it hidden.
   */
  private void stopBlinking() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of play and pause is visible; pause shows only when playing and the service is
    // on this list.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Reconciles the cache service's record for each track with the files on disk on a background
   * thread, reading the activity's fields through its activity reference, then redraws the rows
   * when anything changed. Cancelling from onStop ends the loop early and skips the redraw.
   */
  final class CachePlaylistTask extends AsyncTask {
    Audio616355 activity;

    @Override
    protected Object doInBackground(Object params[]) {
      boolean modified = false;
      // Needs both a playlist and a bound cache service; otherwise it reports no change.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean cachingOffline = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentTrack = null;
          if (isPlayingPlaylist) {
            currentTrack = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another list, an empty placeholder item makes every isSameAs
            // check false.
            currentTrack = AudioItem.empty();
          }
          int numTracks = activity.playlist.size();
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String trackUri = track.url;
              boolean isCurrentTrack = track.isSameAs(currentTrack);
              if (activity.audioCacheService.isAvailable(trackUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                // A completed record whose file is gone is marked incomplete; with caching
                // disabled every file counts as missing.
                if (cacheItem.completed) {
                  boolean cacheFileExists = cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                  if (!cacheFileExists) {
                    activity.audioCacheService.setCompleted(trackUri, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                  if (cacheFileExists) {
                    activity.audioCacheService.setCompleted(trackUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, a QUEUED cacheable, non-live track is enqueued again.
                if (cachingOffline && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (track.isCacheable()) {
                    if (!track.type.isLive()) {
                      activity.audioCacheService.enqueueDownload(track.url);
                    }
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                  (cacheState == CacheItem.CacheState.STREAMING)) &&
                  (!isPlayingPlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isPlayingPlaylist) {
                if (isCurrentTrack) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                    }
                    modified = true;
                  } else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                    modified = true;
                  }
                }
              }
            }
          }
        } else {
          // Without an audio service only the file checks run; records with nothing to fix
          // continue past the modified flag.
          int numTracks = activity.playlist.size();
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String trackUri = track.url;
              if (activity.audioCacheService.isAvailable(trackUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                if (cacheItem.completed) {
                  boolean cacheFileExists = cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                  if (!cacheFileExists) {
                    activity.audioCacheService.setCompleted(trackUri, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                  if (cacheFileExists) {
                    activity.audioCacheService.setCompleted(trackUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                modified = true;
              }
            }
          }
        }
      }
      return new Boolean(modified);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      final Boolean modified = (Boolean) result;
      // A cancelled task leaves the rows as they are.
      if (isCancelled()) {
        return;
      }
      if (modified) {
        if (activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
