/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * binds to a playback service and a cache service, and mirrors playback in a control bar with seek
 * bar, play/pause, prev/next, shuffle and repeat. onStart binds both services and registers three
 * local broadcast receivers. onServiceConnected hands the playlist to the playback service and
 * runs any pending auto-play, and broadcasts from that service and from the playlist manager
 * service then keep the controls and rows current. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist. Row context menus set sounds
 * after permission checks, share text, manage cache entries or fetch track details for a dialog,
 * and onStop undoes the bindings and registrations.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Serves as click listener for the control bar buttons and as the item-click and context-menu
 * listener that PlaylistAdapter rows call back into. Row taps go to playTrack, and long-press
 * menus are built in onCreateContextMenu and handled in onContextItemSelected. The fields hold the
 * bound service references, cached control views, the track-info dialog texts kept across
 * recreation, and pending permission work. Nearly every method reads audioService and playlist,
 * and either may be null, so each path checks them before use.
 */
public class Audio616360 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request. It is kept apart from the storage-permission request codes 1 to 3,
     * which onRequestPermissionsResult treats as ringtone request types.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityThemeHelper themeChecker = new AndromoActivity.ActivityThemeHelper();
    private int toolbarColor;
    private String statusText;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it. It is saved across recreation, and onCreate may then load the playlist
     * with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the lookup. It is cleared by showTrackInfo, by
     * a failed asset open, by cancelling the dialog and by onDestroy. It is parcelled into the
     * saved state, so a recreated screen knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Metadata task currently running for the info dialog. Holding it lets the progress dialog's
     * cancel listener and onDestroy cancel it. showTrackInfo sets it back to null once a result
     * arrives.
     */
    MetadataLoadTask currentTask;
    /**
     * A live stream whose URL equals this value is not queried again; onPrepareDialog shows empty
     * stream info instead. It is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track resource arrays must be expanded by the playlist manager service rather
     * than built inline. Computed in onCreate and saved, it decides whether onRestart reloads the
     * playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once both the playlist and the playback
     * service are available. onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Refresh action from the options menu, or null while the menu is not built or the action was
     * removed. startRefreshProgress and stopRefreshProgress expand and collapse its action view as
     * a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the menu exists; it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; onCreate makes it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private CacheStatusListener metadataLoader;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it after layout, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views and hides any empty section, and they travel through the saved state so a
     * recreated dialog shows the same content without another lookup.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ringtone request awaiting a permission outcome: type 1, 2 or 3 from the context menu, plus
     * the playlist position. -1 in both means nothing is pending. Grant, denial, dialog cancel and
     * the settings-screen result each reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private static boolean enabled = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so repeated shuffle or repeat toggles change the text of
     * one toast instead of creating a new one each time.
     */
    private Toast toast;

    {
        toast = null;
    }

    /**
     * Tint for play, pause, prev, next, the title and time labels, and for shuffle and repeat when
     * their mode is on. applyThemeColors replaces this default with a theme or swatch colour.
     */
    private int iconColor = -536870913;
    /**
     * Despite the name, applyThemeColors sets this from ThemeUtils.getInactiveColor. It tints the
     * shuffle and repeat indicators when their mode is off (SEQUENTIAL or OFF).
     */
    private int activeIconColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStop unbinds both
     * connections only when this is set.
     */
    private boolean serviceBound;

    {
        serviceBound = false;
    }

    /**
     * Set as soon as bindService is issued, before the connection callback arrives, so onStart
     * does not bind a second time in between; it is cleared only in onStop.
     */
    private boolean serviceBinding;

    {
        serviceBinding = false;
    }

    /**
     * Compared with -1 as 'unset'. onCreate fills it with AppUtils.getAppNameResId, and the share
     * paths pass it to AppUtils.getAppName to build fallback text.
     */
    int accentColor = -1;

    /**
     * This flag and the three below it gate both adding and acting on the matching context-menu
     * entries; all start true.
     */
    private boolean ringtoneMenuEnabled;

    {
        ringtoneMenuEnabled = true;
    }

    private boolean notificationSoundEnabled;

    {
        notificationSoundEnabled = true;
    }

    private boolean alarmSoundEnabled;

    {
        alarmSoundEnabled = true;
    }

    private boolean shareEnabled;

    {
        shareEnabled = true;
    }

    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker gives the current-time label on its next tick; it is toggled after
     * every tick.
     */
    private boolean blinkVisible;

    {
        blinkVisible = false;
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the asset-info failure path use it, so dialog changes run there even when called from a
     * task callback.
     */
    private final Handler handler = new Handler();
    private int rotation;

    {
        rotation = -1;
    }

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * read only on a fresh start, so a rotation does not replay it. Whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and the service plays it and
     * resets this to -1.
     */
    private int autoPlayTrack;

    {
        autoPlayTrack = -1;
    }

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to the playback service; bound in onStart and, when needed, again in playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
            /**
             * Called when a connection to the Service has been established, with
             * the {@link android.os.IBinder} of the communication channel to the
             * Service.
             *
             * <p class="note">Note: If this service is being hosted in a remote
             * process, this method is called on the UI thread and can not perform
             * IPC operations.  You may want to spawn another thread if this is
             * an issue.</p>
             *
             * @param name    The concrete component name of the service that has
             *                been connected.
             * @param service The IBinder of the Service's communication channel,
             *                which you can now make calls on.
             */
            @Override
            public final void onServiceConnected(
                final ComponentName name, IBinder service) {
                // The binder carries a reference to the service object itself, so the activity
                // calls it directly rather than through IPC.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Controls are refreshed before the playlist handoff below; if the service plays
                // another screen's list, they show the idle state.
                refreshControls();
                // A service already paused on this list makes the time label blink straight away,
                // as the Paused broadcast would.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState()
                        == AudioService.PlaybackState.Paused && Audio616360.this.blinker != null) {
                        Audio616360.this.blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An idle service with no playlist, or an empty one, simply takes this
                    // screen's list, with the error count reset and auto-resume off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already plays an equivalent list, the activity adopts
                        // the service's instance, so the current index and player state shown in
                        // the rows are the ones actually playing, and the adapter is pointed at
                        // it. A service playing a non-matching list is left alone.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Pending auto-play runs here once playlist and service are both known. Unlike
                    // refreshAdapter, this path plays without checking whether the service is
                    // stopped or paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The icons come from the stored preferences, which may differ from the service's
                // own modes.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }
            /**
             * Called when a connection to the Service has been lost.  This typically
             * happens when the process hosting the service has crashed or been killed.
             * This does <em>not</em> remove the ServiceConnection itself -- this
             * binding to the service will remain active, and you will receive a call
             * to {@link #onServiceConnected} when the Service is next running.
             *
             * <p class="note">Note: This callback is <em>not</em> invoked when the
             * local
             * service is stopped by calling {@link android.content.Context#unbindService}.
             * Also
             * in the case of some broken platform implementations if the service
             * crashes repeatedly
             * while connected you may not receive this callback; a well written
             * client should
             * have a fallback mechanism such as periodic polling to be sure it
             * recovers from this.</p>
             *
             * @param name The concrete component name of the service whose
             *             connection has been lost.
             */
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // later calls still reach the old object.
                serviceBound = false;
            }
        };
    /**
     * Connection to the cache service; bound in onStart alongside the playback service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            /**
             * Called when a connection to the Service has been established, with
             * the {@link android.os.IBinder} of the communication channel to the
             * Service.
             *
             * <p class="note">Note: If this service is being hosted in a remote
             * process, this method is called on the UI thread and can not perform
             * IPC operations.  You may want to spawn another thread if this is
             * an issue.</p>
             *
             * @param name    The concrete component name of the service that has
             *                been
             *                connected.
             * @param service The IBinder of the Service's communication channel,
             *                which you can now make calls on.
             */
            @Override
            public final void onServiceConnected(
                final ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // Selects the shared cache index file and merges this screen's own file into it
                // before the sync task reads cache entries, because the task works on the merged
                // state.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCache("Audio616360_cache.dat");
                // The task reads activity fields on its background thread, so its activity
                // reference must be set before execute(); onStop cancels the task.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio616360.this;
                cacheSyncTask.execute();
            }
            /**
             * Called when a connection to the Service has been lost.  This typically
             * happens when the process hosting the service has crashed or been killed.
             * This does <em>not</em> remove the ServiceConnection itself -- this
             * binding to the service will remain active, and you will receive a call
             * to {@link #onServiceConnected} when the Service is next running.
             *
             * <p class="note">Note: This callback is <em>not</em> invoked when the
             * local
             * service is stopped by calling
             * {@link android.content.Context#unbindService}.
             * Also in the case of some broken platform implementations if the service
             * crashes repeatedly
             * while connected you may not receive this callback; a well written
             * client should
             * have a fallback mechanism such as periodic polling to be sure it
             * recovers from this.</p>
             *
             * @param name The concrete component name of the service whose
             *             connection
             *             has been lost.
             */
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Only the cache flag and the loader are cleared; cacheService keeps its
                // reference.
                metadataLoader = null;
            }
        };

    /**
     * Ticks while playback is paused, hiding and showing the current-time label in turn. The
     * Paused broadcast and onServiceConnected start it. stopBlinking stops it and leaves the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Position poll that runs once a second. It reschedules itself only while the service reports
     * playing, so pausing or stopping ends the loop; refreshControls starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00, while -1
                // is passed to the bar unchanged.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        };
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs the ringtone action if storage write permission is already held, and otherwise asks for
     * it. Types 1, 2 and 3 become ringtone types 1, 2 and 4, which ringtoneTypeName names
     * ringtone, notification sound and alarm sound. The type doubles as the permission request
     * code, so onRequestPermissionsResult can map a grant back using pendingPermissionTrack.
     * Example: alarm for position 5 stores 3 and 5, and on grant calls setRingtone(5, 4).
     */
    private void requestPermissionsAndSet(final int type, final int track) {
        // Stored before any branch, so the rationale dialog and the permission callback can find
        // them later.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtone(track, 1);
                    break;
                case 2:
                    setRingtone(track, 2);
                    break;
                case 3:
                    setRingtone(track, 4);
                    break;
                default:
                    break;
            }
            // The action ran immediately, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            // After an earlier denial the platform asks for an explanation first. A confirm dialog
            // explains, and only its positive button issues the request; any other button or a
            // cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener
                    = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio616360.this,
                                        new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // First request, or the user chose not to be asked again; the result arrives in
                // onRequestPermissionsResult with requestCode equal to type.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds (86400000 is 24 hours; onCreate may pass 0). The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
            "com.qualalix.dj.hamida.Audio616360.PlaylistManager.action.LOAD",
            null,
            Audio616360.this,
            Audio616360_PlaylistManager.class);
        loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
            "Audio616360_playlist.json");
        loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds the share text for a track: the title, then whichever of album, artist and year are
     * non-empty, in that order, in parentheses, then the URL for remote tracks. Example: title
     * Song, empty album, artist Ann, year 1999 and remote URL u give 'Song (Ann, 1999) u'. Without
     * a title only the URL is used, with no parentheses, and a null item gives an empty string.
     * The result is always wrapped in the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String metaData = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses are added only if at least one of these fields exists, so a bare
                // title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    metaData += " (";
                    if (hasAlbum) {
                        metaData += trackAlbum;
                        if (hasArtist) {
                            metaData += ", " + trackArtist;
                        }
                        if (hasYear) {
                            metaData += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        metaData += trackArtist;
                        if (hasYear) {
                            metaData += ", " + trackYear;
                        }
                    } else {
                        if (hasYear) {
                            metaData += trackYear;
                        }
                    }
                    metaData += ")";
                }
                // The title goes in front only now, after the part in parentheses has been
                // assembled.
                metaData = trackTitle + metaData;
                // The space is added only when text precedes the URL; with a title present that is
                // always the case.
                if (item.isRemote()) {
                    if (metaData.length() > 0) {
                        metaData += " ";
                    }
                    metaData += item.url;
                }
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    metaData = item.url;
                }
            }
        }
        String nowListening = getString(R.string.listening_to, metaData);
        return nowListening;
    }

    /**
     * Result sink for the metadata lookups started in onPrepareDialog; it is also called directly
     * with empty info when no lookup is made. The task fields are cleared first. The dialog work
     * is then posted to the handler so it runs on the activity's thread: the progress dialog is
     * removed, the info texts are rebuilt and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfo) {
        currentTask = null;
        pendingTrack = null;
            /* Invoke on container's thread */
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DialogId.getTrackInfoPending);
                    String statusMessage;
                    // Stream details are used only when the info is non-null and is not the
                    // ShoutcastInfo.empty() object; otherwise the dialog shows just the title.
                    if (trackInfo != null
                        && trackInfo != ShoutcastInfo.empty()) {
                        final String eol
                            = System.getProperty("line.separator");
                        // A non-empty stream name goes under the track title after a blank line;
                        // with an empty name the title stands alone.
                        trackInfoTitle =
                            (trackInfo.getName().length() > 0) ?
                                trackItem.title + eol + eol + trackInfo.getName() :
                                trackItem.title;
                        // Builds one line each for online or offline state, current and unique
                        // listeners, peak listeners, max listeners and bitrate, joined by the
                        // platform line separator.
                        statusMessage = getString(
                            (trackInfo.status != 0) ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + eol
                            + getString(
                            R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners)
                            + eol
                            + getString(
                            R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)
                            + eol
                            + getString(
                            R.string.metadata_max_listeners,
                            trackInfo.maxListeners)
                            + eol
                            + getString(
                            R.string.metadata_bitrate,
                            trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        statusMessage = "";
                    }
                    trackInfoShoutcast = statusMessage;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; the description and the stream section are the only extra
                    // content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result opens the dialog at its top rather than at the previous scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.trackInfo);
                    isDifferentUrl(trackItem.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the stored preferences,
     * then updates the icon and optionally shows a toast. Switching to SHUFFLE reorders the local
     * list and redraws it; switching to SEQUENTIAL changes only the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = (audioService != null) ?
            audioService.getPlaylist()
            : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no local playlist or
                // hasSameOrder reports an order different from the local list just shuffled.
                boolean shouldShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE in the shared preferences file that getShuffleMode reads
        // back; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE gets iconColor and keeps its current drawable. SEQUENTIAL
     * and any other value get the standard shuffle drawable in activeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shufflebtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shufflebtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shufflebtn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shufflebtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shufflebtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shufflebtn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shufflebtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state. OFF and unknown values use the repeat drawable in activeIconColor,
     * ONE_TRACK uses the repeat-one drawable in iconColor, and ALL_TRACKS uses the repeat drawable
     * in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatbtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatbtn != null) {
            switch (repeatMode) {
                case OFF:
                    repeatbtn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatbtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatbtn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatbtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatbtn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatbtn.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set just above, so the final tint for
                    // ALL_TRACKS is iconColor.
                    repeatbtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatbtn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatbtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, the icon and the
     * REPEAT_MODE preference that getRepeatMode reads. A null or empty message shows no toast,
     * which keeps the options-menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Dismissing with back or a touch outside reaches the cancel listener
     * instead.
     */
    private void showConfirmDialog(
        String question,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question);
        builder.setPositiveButton(clickListener);
        builder.setNegativeButton(clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lowercases the activity type to form the analytics event name, audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A cache entry's file counts as present only when the cache service is bound to map the name
     * to a local path and that path exists; a null or empty name counts as missing.
     */
    private boolean fileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping playback on the right track.
     * Both callers have already assigned newPlaylist to playlist, so the isEqualTo check compares
     * the service list with the new one. When the service plays a list that does not match, the
     * method returns without touching the service. When the service has no playlist, the new one
     * is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first as an item and then by URL. Example: the service index is 3, but its
                    // current item now sits at 5 in the new list, so 5 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(
                        servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state over, so the rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Plays the row at index: it moves the local current index, hands the whole playlist to the
     * service and sends a play intent carrying the index. Nothing is sent when the adapter has no
     * item at that index or the service is not yet known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshControls fetch the track title from the
            // service, because its check treats a null view as stale.
            titleView = null;
            // After a disconnect the service reference may still be set while the flag is false.
            // Binding again with the same intent restores the connection, and onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * The manager is first seeded with an empty playlist carrying this screen's folder, source,
     * modes and id. The manager fills it from the arrays named in the extras and saves it to the
     * JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.qualalix.dj.hamida.Audio616360.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio616360_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio616360/playlist_990459_580866_616360";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio616360_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio616360_track_files);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio616360_track_titles);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio616360_track_descriptions);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio616360_track_types);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME",
            "Audio616360_playlist.json");
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry carries the playlist position as its item id and
     * the action as its group id, and onContextItemSelected decodes both. An invalid position gets
     * no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(GroupId.showInfo, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GroupId.ringtone, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GroupId.notificationSound, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GroupId.alarmSound, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    GroupId.share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Human-readable name for ringtone types 1, 2 and 4. Any other value throws
     * IllegalArgumentException, so callers must first map request types 1 to 3 to these.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Used when the app may not modify system settings. It records the pending action, then offers
     * to open the system screen that grants that right for this package. The screen's outcome
     * arrives in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which continues with
     * the storage check if access was granted.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Decodes a context-menu choice: the item id is the playlist position and the group id is the
     * action. Most branches return true directly; only the play entries and a started add-to-cache
     * download reach the analytics calls after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /* The select item command applies to the playlist position */
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GroupId.showInfo:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // The lookup itself starts in onPrepareDialog for the progress dialog,
                            // which reads pendingTrack.
                            pendingTrack = trackItem;
                            showDialog(DialogId.getTrackInfoPending);
                        }
                    }
                    return true;
                case GroupId.ringtone:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two rights: system-settings write first, then
                        // storage write inside requestPermissionsAndSet.
                        if (canWriteSettings()) {
                            requestPermissionsAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case GroupId.notificationSound:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionsAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case GroupId.alarmSound:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionsAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case GroupId.share:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String data = buildTrackLabel(trackItem);
                                if (data.length() == 0) {
                                    data = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                                }
                                // Plain-text share intent; the system chooser or a matching app
                                // receives the label.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, data);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Downloads a non-live, cacheable track. It prepares a PendingIntent that would
                // start playback of this position in AudioService, for the cache service to use.
                // The intent carries the playlist id, the manager's preference prefix, the title
                // and a nested PendingIntent that reloads the saved playlist.
                case GroupId.add_to_cache:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLive()) {
                                // Fresh request codes keep the two PendingIntents distinct;
                                // PendingIntents for the same component that differ only in extras
                                // are otherwise treated as one.
                                int requestCode = IdGenerator.next();
                                boolean autoplay = false;
                                Playlist servicePlaylist = playlist;
                                String trackName = trackItem.title;
                                Intent autoplayIntent
                                    = new Intent(
                                    "com.qualalix.dj.hamida.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                autoplayIntent.putExtra(
                                    "com.qualalix.dj.hamida.extra.TRACK_INDEX", position);
                                autoplayIntent
                                    .putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                                if (servicePlaylist != null) {
                                    autoplayIntent.putExtra(
                                        "com.qualalix.dj.hamida.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                                }
                                autoplayIntent.putExtra(
                                    "com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio616360_PlaylistManager.getPreferencePrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    autoplayIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", trackName);
                                }
                                Intent managerIntent =
                                    Audio616360_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio616360_playlist.json");
                                autoplayIntent.putExtra(
                                    "com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        managerIntent,
                                        0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                } else if (cacheService != null) {
                                    cacheService.download(trackItem.url, autoplay, true, pendingIntent);
                                } else {
                                    Intent i = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", trackItem.url);
                                    i.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
                                    i.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }
                                break;
                            }
                        }
                    }
                    return true;
                // Queues a non-live, cacheable track for download without starting playback.
                case GroupId.add_to_queue:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(trackItem.url);
                                } else {
                                    Intent i = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", trackItem.url);
                                    i.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                                return true;
                            }
                        }
                    }
                    return true;
                case GroupId.remove_from_cache:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                            return true;
                        }
                    }
                    return true;
                case GroupId.play:
                case GroupId.play_now:
                    playTrack(position);
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                case GroupId.pause:
                    if (audioService != null && playlist != null) {
                        boolean isShowingCurrent = playlist.matches(audioService.getPlaylist());
                        if (isShowingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case GroupId.stop:
                    if (audioService != null && playlist != null) {
                        boolean isShowingCurrent = playlist.matches(audioService.getPlaylist());
                        if (isShowingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                // For the current track of the playing list, restart rewinds the service to 0. For
                // any other row only its saved progress in the cache is reset. In both cases the
                // rows are redrawn to show the new progress.
                case GroupId.restart:
                    if (audioService != null && playlist != null) {
                        boolean isShowingCurrent = playlist.matches(audioService.getPlaylist());
                        boolean updated = false;
                        if (isShowingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file directly through the bound service, or by starting the
                // cache service with a DELETE intent.
                case GroupId.remove_from_cache2:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(trackItem.url);
                                return true;
                            } else {
                                Intent i = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", trackItem.url);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            eventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * False for a null URL or one equal to lastFailedUrl, true otherwise.
     */
    private boolean isDifferentUrl(String newUrl) {
        return ((newUrl != null) && (!newUrl.equals(lastFailedUrl)));
    }

    /**
     * Return from the write-settings screen. If the right is now held and an action is pending,
     * the storage check runs next; otherwise the pending action is dropped. Example: with alarm
     * for row 4 pending and the right granted, requestPermissionsAndSet(3, 4) runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        requestPermissionsAndSet(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                //no action
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands the current playlist to the service and starts
     * at its current index, or at 0 without a playlist. Prev and next go to the service only while
     * it plays this list. Otherwise they just move the local selection and redraw the rows, so a
     * later play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    // Player type 0 is sent with each play intent here, as in onStart and the
                    // cache autoplay intent.
                    intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
                    intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The button toggles between the two modes, reading the current one from
                // preferences.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to write it to the JSON file; the PLAYLIST_SAVED broadcast that follows needs no
     * action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.qualalix.dj.hamida.Audio616360.PlaylistManager.action.SAVE",
            null,
            this,
            Audio616360_PlaylistManager.class);
        saveIntent
            .putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616360_playlist.json");
        Audio616360_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row (0 if none), the player state and the current track in
     * the activity's own preferences file, not the shared file that getPrefs uses. refreshAdapter
     * reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentListIndex == RecyclerView.NO_POSITION) {
            currentListIndex = 0;
        }
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentListIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation
     * through the saved state, and refreshControls and the receiver can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label view is looked up once and cached; unlike titleView and seekBar, onStop does not
     * clear this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only when the service is known, this screen has a playlist and the service's playlist
     * matches it; most controls stay inactive otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean ret = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSame = playlist.matches(servicePlaylist);
            ret = isSame;
        }
        return ret;
    }

    /**
     * Attaches the playlist to the rows. The adapter is created once, with this activity in all
     * three listener roles; later calls just swap its playlist. The saved scroll position is then
     * restored and any pending auto-play is tried.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        int listIndex = 0;
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio616360);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position written by savePlaylistState; 0 when none was saved.
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // Auto-play runs only while the service is stopped, or when it is paused on
                // another list. A running list is not taken over.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending == true) {
                    boolean autoPlay = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Syncs the control bar with the service. The seek bar is looked up on every call, and nothing
     * happens without it. When the service plays this screen's list, the bar is enabled and sized
     * to the track duration, the title and times are refreshed and the one-second position poll
     * starts. Otherwise everything is reset to an idle no-track state.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean isPlayingCurrentPlaylist = false;
        boolean haveService = audioService != null;
        if (haveService) {
            isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
        }
        if (haveService && isPlayingCurrentPlaylist) {
            seekBar.setEnabled(true);
            boolean hasMedia = audioService.hasTrack();
            if (hasMedia) {
                seekBar.setMax(audioService.getDuration());
                final String noTrackText = getString(R.string.no_track);
                // The service title replaces the shown one only when there is no cached view, no
                // text yet or the no-track placeholder, so an error or now-playing text from a
                // broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(noTrackText)) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int currentPosition = 0;
                String currentTime = null;
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int totalTime = audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                String formattedTime = (totalTime != -1) ?
                    TimeFormatter.format(totalTime)
                    : "0:00";
                setTotalTime(formattedTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every refresh. Only user drags seek, and only while
            // the service still plays this list, but the time label follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn to match the idle state.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Before API 23 the settings-write right is granted at install time, so the result is true;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A phone is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Checks the preconditions for a sound, then hands the work to SetRingtoneService. External
     * storage must be mounted, the position must hold an item, the item must not be a live stream,
     * and type 1 (ringtone) also needs a phone. Each failure shows a toast naming the problem.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }
        AudioItem trackItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                trackItem = playlist.getItem(position);
            }
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The service gets the parcelled item, the playlist's asset folder and the
                    // ringtone type; its result broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by getShuffleMode and
     * getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.qualalix.dj.hamida.AudioActivity",
            android.content.Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is saved. Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
     * playlist and service fallbacks are used only if no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * it sets progressRunning instead, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Stops the blinker and leaves the time label visible, since a tick may have just hidden it;
     * without a label view the blinker is left running.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * plays this screen's list; play appears in every other case. Missing buttons are looked up
     * again and skipped if still absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Palette colours from the toolbar, where -1 means none. Otherwise the control bar background
     * takes the swatch colour, and the title colour then drives the icon tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    /**
     * Computes iconColor and activeIconColor and tints every control. With swatchTitleColor -1,
     * the toolbar theme's text colour is used when that theme resolves, and otherwise the current
     * value stays; any other value is used as is. activeIconColor is derived from iconColor
     * through the theme's inactive-colour rule, or equals iconColor when no toolbar theme
     * resolves.
     */
    private void applyThemeColors(int swatchTitleColor) {
        int id;
        if (swatchTitleColor == -1) {
            id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, id));
            }
        } else {
            iconColor = swatchTitleColor;
        }
        activeIconColor = iconColor;
        id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, id), iconColor);
        }
        // Shuffle and repeat get the off-state tint below; updateShuffleIcon and updateRepeatIcon
        // retint them to match the current mode.
        final ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText1 = (TextView) findViewById(R.id.track_title);
        if (titleText1 != null) {
            titleText1.setTextColor(iconColor);
        }
        final TextView titleText2 = (TextView) findViewById(R.id.time_current);
        if (titleText2 != null) {
            titleText2.setTextColor(iconColor);
        }
        final ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shfnImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shfnImg != null) {
            shfnImg.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView reptImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (reptImg != null) {
            reptImg.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText3 = (TextView) findViewById(R.id.time_total);
        if (titleText3 != null) {
            titleText3.setTextColor(iconColor);
        }
    }

    /**
     * Local broadcast receiver for playback service events. Each event is ignored unless the
     * service plays this screen's playlist, so another list's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
                intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing re-runs refreshControls, so the duration, title and position poll
                    // are set up for the new track.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time label; the position poll stops on its own.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the pause button is shown and the position is reset, so the
                    // bar looks busy before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their status marks follow.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions pushed by the service update the bar and the label directly.
            if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent
                        .getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Text that arrives while the service
                // is stopped blanks the title, unless the title already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState()
                        == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Errors are shown in place of the track title; a null message leaves the title
            // unchanged.
            if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the local one,
     * takes the stored repeat and shuffle modes, is merged into the service through
     * syncServicePlaylist and is shown. A missing playlist triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setToPlay is decided before playlist is replaced, so it compares the service
                // list with the previous local one: it is true when the service has no list or its
                // list matches.
                boolean setToPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)) {
                        setToPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616360_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back, so the JSON file holds the modes just
                    // applied.
                    savePlaylist();
                    // If the service had no list or had this one, it takes the new instance
                    // outright, even after syncServicePlaylist.
                    if (setToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState
                            = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused
                            && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops whether or not a playlist arrived.
                boolean setToPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .matches(playlist)) {
                        setToPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616360_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
                // Only an expansion error needs UI work, stopping the spinner; save and load
                // errors are ignored.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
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

    /**
     * Non-null means registered: onStart registers each receiver once, and onStop unregisters it
     * and sets it to null, which keeps registration balanced across start/stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Supplies the audio_main layout to the base activity's content setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize the Activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup order matters. Controls and rows are wired first and saved state is restored. Then
        // the playlist is either requested from the manager service or built inline. The services
        // are bound later in onStart, and the playlist reaches them through onServiceConnected or
        // PlaylistManagerReceiver.
        final Context context = this;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        setToolbarTitle(R.string.Audio616360_activity_title);
        // The control bar is a ViewStub filled with the music_controls layout; with inflated id -1
        // (View.NO_ID) the inflated root keeps its own id. If inflation returns nothing, the stub
        // is hidden.
        ViewStub content = (ViewStub) findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.music_controls);
            content.setInflatedId(-1);
            View inflatedView = content.inflate();
            if (inflatedView == null) {
                content.setVisibility(View.GONE);
            }
        }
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView and layout manager must exist before refreshAdapter or
        // savePlaylistState run.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(context);
        }
        boolean pending;
        // Restores dialog and progress state. pending is true when the info dialog was open or a
        // lookup was running, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(StateKey.showingTrackInfo);
            pending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(StateKey.lastFailedUrl);
            pendingTrack =
                (AudioItem) savedInstanceState.getParcelable(StateKey.trackToTrackInfoGetPlus);
            if (pendingTrack != null) {
                pending = true;
            }
            trackInfoTitle = savedInstanceState.getString(StateKey.trackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(StateKey.trackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(StateKey.trackInfoArtist);
            trackInfoYear = savedInstanceState.getString(StateKey.trackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(StateKey.trackInfoShoutcast);
            trackInfoDescription = savedInstanceState
                .getString(StateKey.trackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(StateKey.trackInfoScrollY, 0);
            statusText = savedInstanceState.getString(StateKey.statusText);
            // The restored title is shown right away; refreshControls may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning =
                savedInstanceState.getBoolean(StateKey.progressRunning);
            needRefreshAction =
                savedInstanceState.getBoolean(StateKey.needRefreshAction);
            playlistExpandable =
                savedInstanceState.getBoolean(StateKey.playlistExpandable);
        } else {
            pending = false;
        }
        final Intent callingIntent = getIntent();
        // Auto-play and notification extras are read only on a fresh start, so recreation does not
        // replay the track.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, the playlist is requested now. Expandable lists
        // load from the saved JSON with a max age of 24 hours, or 0 when info is showing or
        // pending. Plain lists are built directly from the resource arrays and shown immediately.
        if (!Audio616360_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio616360_track_types,
                R.array.Audio616360_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !pending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio616360/playlist_990459_580866_616360";
                Playlist.PlaylistBuilder tracks = builder.withTracks(this,
                    R.array.Audio616360_track_files,
                    R.array.Audio616360_track_titles,
                    R.array.Audio616360_track_descriptions,
                    R.array.Audio616360_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // A load already in progress broadcasts its result once the receivers register in
            // onStart. Here only the flags are set, and the spinner starts if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio616360_track_types,
                    R.array.Audio616360_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio616360_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text colour until a palette swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Reloads the content ad into the same container when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar with its icon. The
     * refresh item is kept only for expandable lists, where any deferred spinner start is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu submenu = shuffleParent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int checkId =
                    (sequential) ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu submenu = repeatParent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu actions. Repeat entries act only when there is a playlist. Shuffle
     * entries are not marked handled, so they also reach the parent handler.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, because refreshAdapter restores
                // it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The share text prefers the service's current track title, ignoring the
                // placeholder, plus the URL of a remote item. Without a loaded track it uses the
                // label of the local current item. As a last resort it uses the app name in the
                // listening_to format.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String metaData = audioService.getTrackTitle();
                    if (metaData != null && metaData.length() > 0
                        && !metaData.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, metaData);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (
                    playlist != null
                        && playlist.getCurrentIndex() != -1
                    ) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = buildTrackLabel(item1);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Handled actions return true; others go to the parent, and the result is false if it does
        // not handle them either.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The scroll and playback snapshot is saved on every pause, so it is current when
     * refreshAdapter runs later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * When returning from stopped, an expandable list is refreshed according to the manager's last
     * status: it is expanded again if it was expanded, or the saved file is reloaded with a
     * 24-hour max age if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio616360_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once per start, guarded by the bound and binding flags, registers the
     * three local receivers and refreshes the controls. The playback service is bound with a START
     * action intent carrying player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                "com.qualalix.dj.hamida.audio.action.START",
                null,
                this,
                AudioService.class);
            startIntent
                .putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service is bound inside the same guarded block, so it is bound and unbound
            // together with the playback service.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalix.dj.hamida.Audio616360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services when bound, unregisters the receivers and drops the
     * cached title and seek bar views so the next start finds fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio616360_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is reset together with the bound flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels an unfinished metadata lookup before the activity goes away, and drops the pending
     * track and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the info dialog and refresh state for recreation; the scroll position is read from the
     * dialog's live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(
                StateKey.trackToTrackInfoGetPlus,
                pendingTrack);
        }
        outState.putString(StateKey.lastFailedUrl, lastFailedUrl);
        outState.putBoolean(StateKey.showingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(StateKey.trackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(StateKey.trackInfoTitle,
            trackInfoTitle);
        outState.putString(StateKey.trackInfoAlbum,
            trackInfoAlbum);
        outState.putString(StateKey.trackInfoArtist,
            trackInfoArtist);
        outState.putString(StateKey.trackInfoYear,
            trackInfoYear);
        outState.putString(StateKey.trackInfoShoutcast,
            trackInfoShoutcast);
        outState.putString(StateKey.trackInfoDescription,
            trackInfoDescription);
        outState.putBoolean(StateKey.progressRunning,
            progressRunning);
        outState.putBoolean(StateKey.needRefreshAction,
            needRefreshAction);
        outState.putBoolean(StateKey.playlistExpandable,
            playlistExpandable);
        outState.putString(StateKey.statusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; OK and cancel clear
     * showingTrackInfo. Cancelling the progress dialog aborts a running lookup and removes the
     * dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogId.trackInfo:
                LayoutInflater inflater = LayoutInflater.from(this);
                View details = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = details;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(details);
                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface arg0, int arg1) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DialogId.getTrackInfoPending:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DialogId.getTrackInfoPending);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills the title, or a no-title
     * placeholder, and shows only the non-empty sections. For the progress dialog it starts the
     * lookup that suits the pending track, whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DialogId.trackInfo:
                if (showingTrackInfo && trackInfoView != null) {
                    final View view = trackInfoView;
                    TextView titleText1 = (TextView) view.findViewById(R.id.title_text);
                    if (titleText1 != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText1.setText(title);
                    }
                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);
                    TextView albumText = (TextView) view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);
                    TextView yearText = (TextView) view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView) view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView) view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            final ScrollView parentScrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (parentScrollView != null) {
                                parentScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        parentScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DialogId.getTrackInfoPending:
                final AudioItem trackToGetInfoFor = pendingTrack;
                if (trackToGetInfoFor != null) {
                    // Live streams are queried with StreamInfoTask unless their URL equals
                    // lastFailedUrl; in that case empty info is shown at once.
                    if (trackToGetInfoFor.type.isLive()) {
                        if (isDifferentUrl(trackToGetInfoFor.url)) {
                            pendingTrack = trackToGetInfoFor;
                            final StreamInfoTask.ResultListener resultListener = new Audio616360_ResultListener(this, trackToGetInfoFor);
                            StreamInfoTask task =
                                new StreamInfoTask(resultListener);
                            currentTask = task;
                            task.execute(new String[] {trackToGetInfoFor.url});
                        } else {
                            showTrackInfo(trackToGetInfoFor, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = trackToGetInfoFor;
                        final TrackInfoCallback resultListener = new Audio616360_TrackInfoCallback(this, trackToGetInfoFor);
                        // For non-live tracks, bundled assets are read through an asset file
                        // descriptor, and anything else through RemoteMetadataTask on its URL.
                        if (trackToGetInfoFor.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultListener);
                            currentTask = task;
                            try {
                                String url = trackToGetInfoFor.url;
                                String folder = playlist != null ? playlist.folder : "Audio616360/playlist_990459_580866_616360";
                                // The asset path is folder/url: folder F and url a.mp3 give
                                // F/a.mp3, and a null or empty folder means the url is used alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackToGetInfoFor, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(resultListener);
                            currentTask = task;
                            task.execute(new String[] {trackToGetInfoFor.url});
                        }
                    }
                } else {
                    /* No track to look up: dismiss the pending dialog */
                    if (handler != null) {
                        // With nothing to look up, the progress dialog is removed on a later pass
                        // of the handler rather than during its own prepare call.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DialogId.getTrackInfoPending);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Reconciles cache states with disk and the cache settings. Cached files count as missing while
     * caching is off, queued items are downloaded when auto-download is on, and the playing or
     * streaming mark is moved to the service's current track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every field read in the task goes through it.
         */
        Audio616360 activity;

        @Override
        protected final Object doInBackground(final Object[] ignore) {
            boolean changed = false;
            boolean isMatch = false;
            // Without a playlist or a cache service the task only reports that nothing changed.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean canCache = CacheSettings.isCacheEnabled();
                final boolean canDownload = CacheSettings.isAutoDownload();
                // With the service known, rows are also compared with its current item to set
                // playing, streaming, paused or stopped marks.
                if (activity.audioService != null) {
                    isMatch = activity.playlist
                        .matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service plays another list, AudioItem.empty() is used as current,
                    // and isMatch being false keeps the marking below from running.
                    if (isMatch) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation from onStop is checked before each row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            final boolean isCurrent = trackItem.isSameAs(current);
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    // Completed entries whose file is missing, or any completed
                                    // entry while caching is off, are marked incomplete.
                                    if (!canCache || !activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that are cacheable and not
                                // live are handed to the download queue again.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        activity.cacheService.enqueueDownload(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isMatch || !isCurrent) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves the row as
                            // it is.
                            if (isMatch && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file-versus-flag checks run, so playing marks
                    // are left untouched.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    if (!canCache || !activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // true tells onPostExecute that some cache state changed and the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean updateView = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updateView && (activity.recycler != null)) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone request types from requestPermissionsAndSet, mapped to
     * ringtone types 1, 2 and 4 on grant. An empty grantResults array counts as denial. The
     * pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    public static class DialogId {
        public static final int trackInfo = 2;
        public static final int getTrackInfoPending = 3;
    }

    /**
     * Context-menu group ids: the group names the action, while the item id carries the playlist
     * position.
     */
    private static class GroupId {
        private static final int ringtone = 1;
        private static final int notificationSound = 2;
        private static final int alarmSound = 3;
        private static final int share = 4;
        private static final int showInfo = 6;
        private static final int add_to_cache = 11;
        private static final int add_to_queue = 12;
        private static final int remove_from_cache = 13;
        private static final int play = 14;
        private static final int play_now = 15;
        private static final int pause = 16;
        private static final int stop = 17;
        private static final int restart = 18;
        private static final int remove_from_cache2 = 19;
    }

    /**
     * Keys for the saved instance state bundle. onSaveInstanceState and onCreate must use the same
     * strings, and changing one drops that value on the next restore.
     */
    private static class StateKey {
        private static final String lastFailedUrl = "LastBad7Html";
        private static final String showingTrackInfo = "ShowingTrackInfo";
        private static final String trackToTrackInfoGetPlus = "GettingTrackInfo";
        private static final String trackInfoTitle = "TrackInfoTitle";
        private static final String trackInfoAlbum = "TrackInfoAlbum";
        private static final String trackInfoArtist = "TrackInfoArtist";
        private static final String trackInfoYear = "TrackInfoYear";
        private static final String trackInfoShoutcast = "TrackInfoShoutcast";
        private static final String trackInfoDescription = "TrackInfoDescription";
        private static final String trackInfoScrollY = "TrackInfoScrollY";
        private static final String progressRunning = "StartProgressWhenActionReady";
        private static final String needRefreshAction = "NeedRefreshAction";
        private static final String playlistExpandable = "PlaylistIsExpandable";
        private static final String statusText = "StatusText";
    }
}
