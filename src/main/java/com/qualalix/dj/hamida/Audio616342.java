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

/**
 * Audio playlist activity.
 */
public class Audio616342 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean LOG_ENABLED = true;

    /**
     * Static, so one helper serves every instance of the activity; isParentReachable is its only
     * user here.
     */
    private static ActivityThemeHelper themeHelper = new ActivityThemeHelper();

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; the share paths later pass
     * it to AppUtils.getAppName to build the fallback text when no track label is available.
     */
    int themeColor = -1;

    // Preferences
    private static final String PLAYER_ACTIVITY_PREFS = "com.qualalix.dj.hamida.AudioActivity";
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written to the activity's own getPreferences
     * file by savePlaybackState, while PLAYLIST_MODE and REPEAT_MODE go to the named file that
     * getPrefs opens. The stored mode values are enum names read back with valueOf, so renaming a
     * ShuffleMode or RepeatMode constant makes older stored values throw.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu when the refresh action is kept; while it is null,
     * showRefreshIndicator cannot show the spinner and defers it through progressRunning instead.
     */
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    // UI state
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
     * instance state.
     */
    private boolean progressRunning;
    /**
     * True when the track arrays describe a playlist that the playlist manager must load or expand
     * rather than one built in place; it decides whether onStop saves the playlist and whether
     * onRestart fetches it again.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;  // auto play track index 0 after expanding playlist
    /**
     * Read from the AutoPlayTrack intent extra on a fresh start. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and a bound service consumes it and
     * resets it to -1, so the track is started at most once per request.
     */
    private int autoPlayTrackIndex = -1;  // for auto-playback after expanding playlist

    // Playlist
    private Playlist playlist;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice. The audio service and ringtone receivers follow the same
     * pairing.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Audio service and broadcast receiver
    private boolean serviceStarted = false;
    /**
     * Null until playerConnection connects and again after onDestroy. Control paths test it before
     * building intents, because the service object supplies the play, pause, stop, previous and
     * next action strings.
     */
    private AudioService audioService;
    /**
     * Set by playerConnection; onStop unbinds both connections only while it is true and then
     * clears it together with serviceStarted, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;  // receives appropriate local messages
    private LocalBroadcastManager broadcastManager;

    // Cache
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheStatusListener cacheBinding;

    // Ringtone
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The ringtone request code and playlist index carried across the Write Settings screen and
     * the storage permission prompt; -1 in either means nothing is pending, and the paths that
     * finish or abandon a request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * These codes serve both as runtime permission request codes and as the selector of the sound
     * type: 1 sets the ringtone, 2 the notification sound and 3 the alarm sound.
     */
    private static final int REQUEST_ACCESS_FILES_PERMISSION = 1;
    private static final int REQUEST_ACCESS_NOTIFICATIONS_PERMISSION = 2;
    private static final int REQUEST_ACCESS_ALARMS_PERMISSION = 3;

    // Support
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps on the shuffle and repeat indicators
     * replace its text instead of queuing one toast after another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for indicators showing an active mode; applyThemeColors
     * replaces it from the toolbar text color, and iconColor is then derived from it.
     */
    private int accentIconColor = -536870913;
    private int iconColor = -536870913;
    private static final String STATE_TEXT_KEY = "StatusText";

    /**
     * Feature switches: each one gates both adding its context menu entry and acting on it in
     * onContextItemSelected; shareMenuEnabled separately keeps or removes the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused on this playlist.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * replace it.
     */
    private String statusText;
    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so its posts run on the main looper; showTrackInfo relies on that to touch views
     * from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Service connection for the player service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once binding succeeds. It stores the service, refreshes the
        // controls, restarts the blinking time when the service is paused on this playlist,
        // reconciles the service's playlist with ours and then consumes any pending auto-play
        // request; the shuffle and repeat indicators are redrawn last from the stored preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // audioService is null-checked below before use, so a null from serviceRef leaves the
            // controls in their no-service state rather than failing here.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so at this point
            // they reflect whichever playlist the service already holds.
            updatePlaybackUi();

            // When the service is paused on this playlist, the time display starts blinking again.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // ##### HERE IS WHERE NEW PLAYLIST IS SENT TO AUDIO SERVICE #####
            if (playlist != null && audioService != null)
            {
                // Three cases: an empty service gets our list outright; a service holding a list
                // that matches ours hands its own instance back, so the activity, adapter and
                // service share one current index and state; a service busy with some other list
                // is left alone.
                Playlist storedPlaylist = audioService.getPlaylist();
                // If audio service has no items, set it to current items
                if (storedPlaylist == null || storedPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;  // start at first item
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(storedPlaylist))
                {
                    // From here on the activity works on the service's object, so changes such as
                    // setCurrentIndex in playTrackAt act directly on the list the service plays.
                    playlist = storedPlaylist;
                    audioService.errorCount = 0;  // start at first item
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(storedPlaylist);
                }

                // An explicit track index wins over the pending flag, and both are cleared so a
                // later reconnect does not start playback again. Unlike refreshPlaylistView, this
                // path starts the track without checking whether the service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Set shuffle mode and repeat mode indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connecting it points the cache service at its shared cache file, merges in this
     * activity's own cache file and only then starts a CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio616342_cache.dat");
            // The task receives the activity through a field rather than a constructor argument,
            // and reads the playlist and both services from it on its worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616342.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Drives the paused indication: started when the service pauses on this playlist, stopped by
     * stopTitleBlink, which also makes the time visible again whatever the last tick left.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
        new Runnable()
        {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the time view's visibility. stopTitleBlink makes the view
                // visible again after stopping the blinker.
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar and the time label, and reposts itself
     * one second later only while the service is playing, so pausing or stopping ends the loop.
     * After onStop clears seekBar, the next tick does nothing and does not repost.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available; the seek bar receives -1, which
                    // ProgressBar clamps to its minimum of 0, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop is tied to the seek bar's message queue through postDelayed, and
                    // updatePlaybackUi is the method that starts it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives cache broadcasts but takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving audio_event.
     */
    private static String buildEventName()
    {
        return new StringBuilder().append("Audio").toString().toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The analytics title uses the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio616342_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared theme helper with the theme name material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the music controls stub is inflated before the buttons are looked up,
     * the recycler view exists before any playlist path calls refreshPlaylistView, and saved state
     * is restored before the load decision, since a restored track-info dialog changes the maximum
     * playlist age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio service, the ringtone service and the playlist manager
        // are registered against this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616342_activity_title);

        // Inflate and hook up the custom music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout instead of
            // replacing it with another id.
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up to the music controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat buttons are looked up only once here; their clicks
        // all reach onClick, which switches on the view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Initialize recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view's own size does not depend on its contents, which lets it skip
        // relayout of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as unset; a value kept from elsewhere is not overwritten.
        if (themeColor == -1)
            themeColor = AppUtils.getAppNameResId(this);

        // This local shadows the field: it becomes true when the info dialog was showing or when a
        // track-info fetch was still pending, and either case makes the playlist load below ask
        // for a maximum age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState exactly, including
            // the LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle also puts it back in statusText, so later
            // comparisons with no_track see the restored value.
            statusText = savedInstanceState.getString(STATE_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay an auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            // ##### HERE IS WHERE INTENT ARGS ARE PROCESSED #####
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; from here only autoPlayTrackIndex can request auto-play.
        autoPlayPending = false;

        // If we don't have a stored playlist yet, then load or build one now
        if (!Audio616342_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is judged from the track types and files arrays; expandable lists go
            // through the playlist manager, others are built directly in the else branch below.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio616342_track_types, R.array.Audio616342_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;  // show action bar button
                // 24 hours is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                int maxAgeInMS = (1000 * 60 * 60 * 24);  // 24h
                // Either the field or the restored local can force the maximum age down to 0.
                if (this.showingTrackInfo || showingTrackInfo)
                    maxAgeInMS = 0;
                loadPlaylist(maxAgeInMS);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and this class name as its id, then
                // shown at once.
                Playlist.PlaylistBuilder build = new Playlist.PlaylistBuilder(this);
                build.folder = "Audio616342/playlist_990459_580866_616342";
                Playlist.PlaylistBuilder tracksBuild = build.withTracks(this,
                        R.array.Audio616342_track_files,
                        R.array.Audio616342_track_titles,
                        R.array.Audio616342_track_descriptions,
                        R.array.Audio616342_track_types);
                tracksBuild.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuild.shuffleMode = getShuffleMode();
                tracksBuild.repeatMode = getRepeatMode();
                tracksBuild.id = getClass().getName();
                playlist = tracksBuild.build();

                // Refresh UI
                refreshPlaylistView();
            }
        }
        else
        {
            // Reached when the playlist manager is already loading or expanding, so no new request
            // is sent and the result arrives later through PlaylistManagerReceiver. On a fresh
            // start the expandable flag is recomputed so the refresh action appears; on recreation
            // the values restored above are kept.
            if (savedInstanceState == null)
            {
                // This is where it comes in the FIRST time
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio616342_track_types, R.array.Audio616342_track_files);
                needRefreshAction = playlistExpandable;  // show action bar button
            }

            // A spinner is shown only while expanding; if the menu does not exist yet,
            // showRefreshIndicator defers it until onCreateOptionsMenu.
            if (Audio616342_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call after
        // the superclass has run.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Records the pending request and asks the user to open the system Write Settings screen for
     * this package with request code 50, so onActivityResult can resume the request; declining or
     * cancelling the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(final int code, int index)
    {
        pendingRequestCode = code;
        pendingRequestIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
                                startActivityForResult(intent, 50);
                                break;
                            default:  // includes BUTTON_NEGATIVE
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted: canWriteSettings is checked again, since the screen's
        // result does not say whether access was granted. With access and a pending request, it
        // continues to the storage permission step; without access the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click listener serves both buttons and tells them apart through its which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(clickListener)
                .setNegativeButton(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so true is returned;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Negative indexes, such as -1 for a row without a position, are ignored.
     */
    @Override  // for PlaylistAdapter
    public void onItemClick(int index)
    {
        if (index < 0) return;

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the playlist index: group 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share and 6 track info, since Menu.NONE is
     * 0. A long press on row 3 thus yields items such as group 1 with id 3.
     */
    @Override  // for PlaylistAdapter
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Nothing is added for an invalid index or when there is no playlist, so the menu then
        // stays empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Set a menu header for the item the context menu is being created for
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.NONE + 6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // The ringtone entry is left out on devices whose phone type is PHONE_TYPE_NONE.
                if (hasPhoneService())
                    menu.add(Menu.NONE + 1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(Menu.NONE + 2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu.NONE + 3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.NONE + 4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the playlist index from the item id and dispatches on the group id. Handled groups end
     * in return true even when their feature is off or the playlist is missing, because their
     * cases break to the final return; only an id of -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Handle the selection; the index is used as the item ID
        Intent sendIntent = null;
        AudioItem audioItem = null;
        switch (item.getGroupId())
        {
            case Menu.NONE + 1:
            {
                // Writing system settings is checked first: with it, the request moves straight on
                // to the storage permission step; without it, the Write Settings screen is
                // requested and the request resumes in onActivityResult.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ACCESS_FILES_PERMISSION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ACCESS_FILES_PERMISSION, index);
                    return true;
                }
                break;
            }
            case Menu.NONE + 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ACCESS_NOTIFICATIONS_PERMISSION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ACCESS_NOTIFICATIONS_PERMISSION, index);
                    return true;
                }
                break;
            }
            case Menu.NONE + 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ACCESS_ALARMS_PERMISSION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ACCESS_ALARMS_PERMISSION, index);
                    return true;
                }
                break;
            }
            case Menu.NONE + 4:
            {
                // The share text comes from buildTrackLabel, with the app name used when the label
                // is empty; a missing playlist or item only shows a toast and the click is still
                // consumed.
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        String infoString = "";
                        AudioItem menuItem = playlist.getItem(index);
                        if (menuItem != null)
                        {
                            infoString = buildTrackLabel(menuItem);
                            if (infoString.length() == 0)
                                infoString = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, infoString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start share activity if we have info to share
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Live or not, the item is stored and the progress dialog shown; onPrepareDialog then
            // chooses the fetching task from the item type, and showTrackInfo dismisses the dialog
            // when the data is in.
            case Menu.NONE + 6:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        AudioItem.AudioSource audioSource = audioItem.type;
                        if (audioSource.isLive())
                        {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else
                        {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }

                return true;
            }
            // Download and play: the cache service receives a PendingIntent that later starts
            // AudioService with this track's index, playlist id and manager prefix, plus a second
            // PendingIntent that can reload the saved playlist. Only cacheable, non-live items
            // take this path.
            case Menu.NONE + 11:  // download and play
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator: the
                        // system ignores extras when matching PendingIntents, so with a shared
                        // code and flags of 0 the earlier PendingIntent, with its earlier track
                        // extras, would be returned.
                        int requestCode = IdGenerator.next();

                        Playlist thisPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playbackIntent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
                        playbackIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                            playbackIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", thisPlaylist.id);
                        playbackIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX", Audio616342_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playbackIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", itemTitle);

                        // Load playlist intent so the service can get the playlist if it has been lost
                        Intent loadIntent = Audio616342_PlaylistManager.createLoadIntent(this, "Audio616342_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playbackIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Use a pending intent with its own request code so each track gets its own
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD intent that starts the cache service.
                            if (audioCacheService != null)
                            {
                                // Running in this process
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                // Pass data to start service
                                Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
                                intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Download only: the item is queued without auto-play, under the same cacheable and
            // non-live test as download and play.
            case Menu.NONE + 12:  // download only
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the click is still
            // consumed by the final return.
            case Menu.NONE + 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }
            // Both groups simply play the track at the index, as a row click does.
            case Menu.NONE + 14:
            case Menu.NONE + 15:
            {
                playTrackAt(index);

                buildEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case Menu.NONE + 16:  // pause
            {
                // Make sure we're controlling the service for the currently playing playlist
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Pause, stop and seek act only when the service is playing this exact
                    // playlist and the index is its current track. Otherwise the item falls
                    // through to the default return of true with no effect.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case Menu.NONE + 17:  // stop
            {
                // Make sure we're controlling the service for the currently playing playlist
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Seek to start: when the service plays this playlist at this index it seeks to 0 and
            // the cache progress is reset; for any other track only the cache progress is reset,
            // and only when the cache service is bound. The adapter then redraws so the row shows
            // the new progress.
            case Menu.NONE + 18:  // seek to beginning
            {
                boolean updated = false;
                if (audioService != null && playlist != null)
                {
                    // Make sure we're controlling the service for the currently playing playlist
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Let cache know the new position
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        // Notify adapter to show the new progress
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletion goes straight to a bound cache service, or is sent as a DELETE intent that
            // starts it.
            case Menu.NONE + 19:  // delete from cache
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(item2.url);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", item2.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by every case that breaks out of the switch, so disabled features and missing
        // items still count as handled.
        return true;
    }

    /**
     * Second step of setting a sound: with storage permission granted the sound is set at once and
     * the pending request cleared. Otherwise the permission is requested with the same code, so
     * onRequestPermissionsResult can map it back to the sound type, first through an explanation
     * dialog when the system asks for one.
     */
    private void setRingtoneWithPermission(int code, int index)
    {
        pendingRequestCode = code;
        pendingRequestIndex = index;

        // Check to see whether or not we have the permission
        int permissionState = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we have permission, copy the ringtone file
        if (permissionState == PackageManager.PERMISSION_GRANTED)
        {
            // Do the ringtone-specific action
            switch (code)
            {
                case REQUEST_ACCESS_FILES_PERMISSION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ACCESS_NOTIFICATIONS_PERMISSION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ACCESS_ALARMS_PERMISSION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
        else
        {
            // If we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // shouldShowRequestPermissionRationale is true after the user has denied the
                // permission before without choosing not to be asked again, so the message is
                // shown before asking a second time.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is pressed; it holds the code stored at the
                                        // start of this method.
                                        ActivityCompat.requestPermissions(Audio616342.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
    }

    /**
     * Maps the request code back to a sound type, using the index kept in pendingRequestIndex. An
     * empty grantResults, as happens when the request is interrupted, sets nothing; other codes go
     * to the superclass. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ACCESS_FILES_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_ACCESS_NOTIFICATIONS_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ACCESS_ALARMS_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /*
     * Used to show toast messages instead of randomly accumulating them.
     */
    private void showToast(String msg)
    {
        // Null or empty messages are dropped without touching the toast.
        if (msg != null && msg.length() > 0)
        {
            // Reuse a single toast
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh actions according to the
     * flags, captures the refresh item so the spinner can attach to it, and finishes through the
     * superclass's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            // Always show the share action
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Start progress after inflating menu
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now; showRefreshIndicator
            // then clears progressRunning.
            if (progressRunning)
                showRefreshIndicator();
        }
        else
        {
            // With no refresh item, showing and hiding the spinner have nothing to act on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs each time the menu is about to show, so the checked radio items follow the stored
     * modes: SEQUENTIAL checks shuffle off and anything else shuffle on; ONE_TRACK checks
     * repeat_mode_single, ALL_TRACKS repeat_mode_all, and OFF keeps the default repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(
                        currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Called when the user clicks a menu item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items set handled to false after acting, so they also reach the superclass;
        // repeat items are handled only when a playlist exists, and otherwise fall through to the
        // superclass without changing anything.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.stop:  // stop
                if (audioService != null)
                {
                    // Start intent
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            // The scroll position is saved before the expansion, since refreshPlaylistView scrolls
            // back to the stored LIST_INDEX when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Save the list position, then expand the playlist again
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                Intent sendIntent = null;
                String infoString = "";
                // When the service has a track, the text is the listening_to string with the
                // service's title, unless that title is empty or equals no_track, followed by a
                // space and the URL for remote items. Without a service track the playlist's
                // current item is labelled by buildTrackLabel, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Use the track name in the message
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        infoString = getString(R.string.listening_to, trackName);
                    }

                    // Add the URL if we have it
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null &&
                            streamItem.isRemote())
                    {
                        if (infoString.length() > 0)
                            infoString += " ";
                        infoString += streamItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    infoString = buildTrackLabel(playlist.getCurrentItem());
                }
                if (infoString.length() == 0)
                    infoString = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, infoString);

                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Builds the title, then artist, album and year in parentheses joined by ", ", skipping empty
     * parts, and wraps the result in the listening_to string. For title A, artist B, an empty
     * album and year C the inner label is "A (B, C)". Without a title only the URL is used, and a
     * null item gives an empty inner label.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackLabel = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                trackLabel += title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean needsArtist = (artist != null && artist.length() > 0);
                boolean needsAlbum  = (album != null && album.length() > 0);
                boolean needsYear   = (year != null && year.length() > 0);
                if (needsArtist || needsAlbum || needsYear)
                {
                    trackLabel += " (";
                    if (needsArtist)
                    {
                        trackLabel += artist;
                        if (needsAlbum)
                        {
                            trackLabel += ", ";
                            trackLabel += album;
                        }
                        if (needsYear)
                        {
                            trackLabel += ", ";
                            trackLabel += year;
                        }
                    }
                    else
                    {
                        if (needsAlbum)
                        {
                            trackLabel += album;
                            if (needsYear)
                            {
                                trackLabel += ", ";
                                trackLabel += year;
                            }
                        }
                        else if (needsYear)
                        {
                            trackLabel += year;
                        }
                    }
                    trackLabel += ")";
                }
                // The URL is appended only in the branch with a title, so a titled remote item
                // becomes "A (B, C) url".
                if (item.isRemote())
                {
                    if (trackLabel.length() > 0)
                        trackLabel += " ";
                    trackLabel += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    trackLabel = item.url;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the inactive iconColor;
     * SHUFFLE keeps the current drawable and switches it to the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Set the shuffle mode image and color
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist first, then to the service's playlist, then updates the
     * indicator, stores the mode name and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Change my playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // The rows show the tracks in their new order
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // Change audio service playlist
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            boolean doShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            // The service's list is shuffled only when its order differs from ours; when it is the
            // same object, which onServiceConnected can arrange, or already in the same order, it
            // is not shuffled a second time.
            if (doShuffle)
            {
                // Only shuffle if my playlist is not already the audio service's playlist
                if (playlist != null)
                    doShuffle = !serviceList.hasSameOrder(playlist);
                if (doShuffle)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes to disk before returning, so the stored mode is in place for the
                // next getShuffleMode call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat drawable with the inactive color, ONE_TRACK the repeat-one
     * drawable with the accent color, and ALL_TRACKS the plain drawable with the accent color; in
     * that case the later setColorFilter call replaces the earlier primary-color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null)
        {
            // Set the repeat mode image and color
            switch (repeatMode)
            {
                case OFF:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeImage.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeImage.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated before our playlist, then the indicator, the stored preference and
     * the optional message follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Change audio service playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Every instance reads and writes the same named private file, so shuffle and repeat modes
     * survive restarts of the activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PLAYER_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; PHONE_TYPE_NONE, as on devices without
     * a cellular radio, gives false.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    /**
     * The stored name defaults to OFF, so whenever a SharedPreferences object is returned the
     * playlist and service fallbacks are skipped; valueOf throws IllegalArgumentException on an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String savedRepeatMode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        if (repeatMode == null)
        {
            // No preferences, check playlist
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)  // check service
                return audioService.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default name, so the fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String savedShuffleMode = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        if (shuffleMode == null)
        {
            // No preferences, check playlist
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)  // check service
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * True when both exist and the service's playlist matches ours, regardless of whether audio is
     * currently playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = audioService != null && playlist != null;
        if (isPlaying)
            isPlaying = playlist.matches(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. refreshPlaylistView scrolls back to
     * LIST_INDEX; onPause and the refresh action call this method.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;  // start from here

            // Update preferences
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // Keep it synchronous - use commit instead of apply()
                    editor.commit();
                }
            }
        }
    }

    /**
     * All instance state is read in onCreate; here only the view hierarchy is restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from the stopped state re-fetches an expandable playlist according to the
     * manager's status: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio616342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can show them again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The scroll offset is read from the dialog view only while the info dialog is showing and
     * inflated; otherwise TrackInfoScrollY is not written and onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // A track whose info was still being fetched is saved, so the progress dialog's
        // onPrepareDialog can start the fetch again after recreation.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATE_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when a non-configuration instance is requested; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // State is saved on every pause, so the scroll position survives both rotation and leaving
        // the screen.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled and the pending item dropped so no fetch result is shown
        // for this instance; the service reference is cleared last.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /** Called when the activity is about to become visible. */
    @Override
    protected void onStart()
    {
        // Binds the player and cache services once per start, registers the three local receivers,
        // each only if not already registered, and finally refreshes the controls; onStop undoes
        // each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted stays true between here and onStop, so a second onStart before a stop
        // does not bind again.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);

            // ##### HERE IS WHERE THE SERVICE CONNECTION HAPPENS #####
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the same guard, so onStop unbinds both services together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register an audio service receiver; it is unregistered in onStop()
        if (audioServiceReceiver == null)
        {
            // Register to receive local audio broadcasts
            IntentFilter iFilter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
            iFilter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive messages
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }

        // Register for ringtone broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();  // this class
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }

        // Register for new playlist broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter(
                    "com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();  // this class
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
        }

        updatePlaybackUi();
    }

    /** Called when activity is visually disappearing */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist when the manager is not already saving or expanding,
        // cancels the cache sync, unbinds, unregisters the receivers, forgets cached views and
        // hides the spinner.
        super.onStop();

        // Save the playlist if it hasn't been saved yet
        if (playlistExpandable)
        {
            if (!Audio616342_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelling keeps the sync task from redrawing a list that is no longer visible;
        // onPostExecute also checks isCancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these views makes the next setTrackTitle and updatePlaybackUi look them up
        // again, and stops progressUpdater from reposting itself.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise sets progressRunning so
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressRunning = false;
        }
        else
        {
            // Start it once the menu item exists
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared even when there is no menu item, which cancels any deferred
     * spinner.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Sends the LOAD request for Audio616342_playlist.json with maxAgeInMS as the
     * MAX_AGE_MILLISECS extra; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMS)
    {
        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616342.PlaylistManager.action.LOAD", null,
                this, Audio616342_PlaylistManager.class);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616342_playlist.json");
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request is
     * sent.
     */
    private void savePlaylist()
    {
        // Hand the current playlist to the playlist manager for saving
        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616342.PlaylistManager.action.SAVE", null, this,
                Audio616342_PlaylistManager.class);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616342_playlist.json");

        Audio616342_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the stored row and then handles a pending
     * auto-play. Auto-play needs both a playlist and a bound service; without the service the
     * request stays for onServiceConnected to consume.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // Update adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio616342));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Start on the item they were last on
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // A missing LIST_INDEX scrolls to row 0.
            final int listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playListMatches = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on another
                // playlist. A service already busy with this list is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playListMatches))
                {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (!autoPlayPending)
            {
                // With nothing to auto-play there is no more work.
                return;  // get out when not autoplaying
            }
            else
            {
                boolean playListMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playListMatches))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands the manager an empty playlist shell carrying folder, source, stored modes and id, then
     * sends EXPAND with the resource ids of the four track arrays and the file name;
     * SAVE_AFTER_EXPANDING asks the manager to save the result. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status ends the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616342.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio616342_PlaylistManager.class);
        Playlist.PlaylistBuilder build = new Playlist.PlaylistBuilder(this);
        build.folder = "Audio616342/playlist_990459_580866_616342";
        build.source = Playlist.PlaylistSource.AUTOMATIC;
        build.shuffleMode = getShuffleMode();
        build.repeatMode = getRepeatMode();
        build.id = getClass().getName();
        Audio616342_PlaylistManager.setPlaylist(build.build());
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616342_track_files);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616342_track_titles);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616342_track_descriptions);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616342_track_types);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616342_playlist.json");
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    // Hand a newly loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a list that is neither equal to the new one nor a match for it,
        // nothing is handed over. Otherwise the new list takes over the service's current track
        // and player state and is set on the service. Callers assign the playlist field before
        // calling, so isEqualTo compares against the new list itself.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's current index is kept when its item is the item the service is
                    // on; otherwise the service's current item is looked up in the new list, first
                    // as an item and then by URL. If the new list has that track at row 5, row 5
                    // becomes current; if it is missing, the new list's index stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service already had a list, including an
                // equal one.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list at all simply receives the new one, with its error count
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // Update onscreen controls
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop forgets the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service busy with another playlist, the controls are reset and
            // the title shows no_track while the time stays visible.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // The title is replaced by the service's title only when no title view is cached,
                // no status is set or the status is no_track; playTrackAt clears the cached view
                // to force that. Positions and durations of -1 show as 0 and 0:00.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int savedProgress = audioService.getPosition();
                    String timeString;
                    if (savedProgress != -1)
                    {
                        seekBar.setProgress(savedProgress);
                        timeString = TimeFormatter.format(savedProgress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    savedProgress = audioService.getDuration();
                    setTotalTimeText((savedProgress != -1 ?
                            TimeFormatter.format(savedProgress) : "0:00"));
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Only seek if we're controlling the playlist
                            if (isPlayingCurrentPlaylist())
                            {
                                // Send to service
                                audioService.seekTo(progress);
                            }

                            // Show position change on screen
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up through setCurrentTimeText; otherwise
     * it stops the blinker and leaves the time visible, whatever state the last tick left it in.
     */
    void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Show or hide the appropriate play/pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Must be playing this playlist for the pause button to display
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Play button is visible when stopped or paused
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of play and pause is visible, and pause only when the service is playing
        // this playlist.
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause button if currently playing
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes index current in our playlist, then, when the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends the play action with the
     * index. With no adapter item or no service, only the current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null)
        {
            // ##### HERE IS WHERE AUDIO SERVICE STARTS PLAYBACK #####
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;  // at first item in this list
            audioService.setAutoResume(false);

            // ##### HERE'S WHERE A MESSAGE IS SENT TO START THE SERVICE #####
            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi replace the title with the new
            // track's name.
            trackTitleView = null;

            // ##### HERE IS WHERE THE SERVICE CONNECTION HAPPENS #####
            if (!serviceBound)
            {
                serviceStarted = true;
                // When not yet bound, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing when the layout lacks it; setTotalTimeText works
     * the same way.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText is updated before the view check, so saved state keeps the title even when the
     * view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Empty override: leaving the app through Home does nothing here, and the superclass version
     * is not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /** Called when the user clicks a toolbar button */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // Play hands our playlist to the service and plays its current index, or 0 when there
            // is no playlist; the index is sent as getCurrentIndex returns it.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // ##### HERE'S WHERE A MESSAGE IS SENT TO START THE SERVICE #####
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
                    intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                    // Start/resume playback
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    // ##### HERE IS WHERE PAUSE IS REQUESTED #####
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:  // stop
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service plays this playlist it gets the previous action; otherwise only our
            // selection moves back and the list redraws, without starting playback.
            case R.id.prev:  // previous
                // Make sure we're controlling the service for the currently playing playlist
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Select the previous for this playlist; does not start playback
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Notify adapter to show the new bolded track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            // Next mirrors previous, advancing the local selection with reason MANUAL when the
            // service is not on this playlist.
            case R.id.next:  // next
                // Make sure we're controlling the service for the currently playing playlist
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Select the next one for this playlist; does not start playback
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Notify adapter to show the new bolded track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming
            // the new state.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each new mode.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
                }
                break;
            }
        }
    }

    /**
     * A background color of -1 leaves the controls bar untinted; the text color is passed on to
     * applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Sets accentIconColor from the given toolbar text color, or from the toolbar theme's text
     * color when -1 is passed; if that theme cannot be resolved, the previous accent stays.
     * iconColor is the theme's inactive variant of the accent, and the controls and labels are
     * tinted with these two colors.
     */
    private void applyThemeColors(int toolbarTextColor)
    {
        // Use toolbar text/controls color for track title/time; -1 means take it from the toolbar theme
        if (toolbarTextColor == -1)
        {
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarResId));
                accentIconColor = toolbarTextColor;
            }
        }
        else
        {
            accentIconColor = toolbarTextColor;
        }

        iconColor = accentIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), accentIconColor);

        // Play, pause, previous, next, the title and both time labels take the accent; shuffle and
        // repeat take the inactive color until their indicator methods recolor them by mode.
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentIconColor);

        TextView timeIndicator = (TextView) findViewById(R.id.time_current);
        if (timeIndicator != null)
            timeIndicator.setTextColor(accentIconColor);

        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeIndicator = (TextView) findViewById(R.id.time_total);
        if (totalTimeIndicator != null)
            totalTimeIndicator.setTextColor(accentIconColor);
    }

    /**
     * Ids passed to showDialog: 3 shows the fetching progress dialog, 2 the finished info dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_GOT_TRACK_INFO = 2;

    /**
     * True for a non-null string that differs from lastBadHtml; onPrepareDialog passes the item
     * URL, and a live item whose URL equals it skips the network fetch.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    /**
     * volatile, so a value written by one thread is seen by others; restored from saved state in
     * onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    MetadataLoadTask pendingTrackTask;

    /**
     * Called when metadata fetching finishes. It clears the pending task and item at once, then on
     * the main thread dismisses the progress dialog, builds the title and station text, stores
     * them in the trackInfo fields and shows the info dialog; artist, album and year are blanked
     * here.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        // Always clear the pending task
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            final AudioItem item2 = item;
            final ShoutcastInfo shoutcastInfo2 = shoutcastInfo;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Always dismiss the progress dialog here
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackTitle;
                    String shoutcastString;
                    // ShoutcastInfo.empty() is compared by reference, as a marker for "no station
                    // data".
                    if (shoutcastInfo2 != null && shoutcastInfo2 != ShoutcastInfo.empty())
                    {
                        String endLine = System.getProperty("line.separator");
                        trackTitle = item2.title;
                        // A non-empty station name is added below the title after two line
                        // separators.
                        if (shoutcastInfo2.getName().length() > 0)
                            trackTitle += endLine + endLine + shoutcastInfo2.getName();
                        // A status of 0 reads offline and any other value online; listener counts
                        // and bitrate fill their format strings, one per line.
                        shoutcastString = getString(shoutcastInfo2.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                endLine +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo2.currentListeners,
                                        shoutcastInfo2.uniqueListeners) +
                                endLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo2.peakListeners) +
                                endLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo2.maxListeners) +
                                endLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo2.bitrate);
                    }
                    else
                    {
                        trackTitle = item2.title;
                        shoutcastString = "";  // don't have any meaningful value
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastString;
                    trackInfoDescription = item2.description;

                    // Newly fetched info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_GOT_TRACK_INFO);

                    isNewHtml(item2.url);
                }
            });
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the new list,
     * NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING status hides the spinner, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was on the previous list; a service with no list counts as matching, and no
                // service counts as not matching.
                boolean playListMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio616342_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // The new list takes the stored shuffle and repeat modes instead of the ones
                    // it was saved with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set content to adapter and UI to playlist
                    refreshPlaylistView();

                    // Set shuffle mode and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is handed back to the manager to be saved again
                    // straight away.
                    savePlaylist();

                    // When the service was on the previous list, it is given the new one even if
                    // syncServicePlaylist declined to.
                    if (playListMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;  // at first item in this list
                    }

                    // Controls and blinker are refreshed only after loading; the EXPANDED branch
                    // below does not repeat this step.
                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playListMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio616342_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set content to adapter and UI to playlist
                    refreshPlaylistView();

                    // Set shuffle mode and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playListMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;  // at first item in this list
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshIndicator();
            }
            else if (!"com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches here; a missing STATUS extra leaves everything as
                // it is.
                String statusString = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's result and error broadcasts and takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action);
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Runs once per cache connection, walking the playlist on a worker thread and bringing each
     * cached item's state in line with the files on disk and with playback. It returns whether any
     * state changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio616342 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            int changeState = 0;
            boolean ensureKept;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, ensureKept is false for every item, so each completed
                // item is marked not completed and each DOWNLOADED item drops to NONE.
                boolean deleteOlder = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    // If this playlist is currently playing, find the current track
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and isCurrent is only acted on together with matches.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem audioItem;
                    String url;
                    boolean isCurrent;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            url = audioItem.url;
                            isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(url))
                            {
                                // See what status the URL has
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A completed entry keeps its flag only when caching is on and its
                                // local file exists; otherwise it is reset and counted.
                                if (cacheItem.completed)
                                {
                                    // Whether file from URL is cached
                                    ensureKept = deleteOlder &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                    // If file not cached, then reset it
                                    if (!ensureKept)
                                    {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changeState++;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Whether file from URL is cached
                                    ensureKept = deleteOlder &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(
                                                        activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                    // If file not cached, then reset it
                                    if (ensureKept)
                                        activity.audioCacheService.setCompleted(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    // A DOWNLOADED entry becomes completed when caching is on and
                                    // its file exists, or NONE otherwise, and is counted either
                                    // way.
                                    changeState++;
                                }

                                // The state comes from the cache item fetched before the updates
                                // above, so a change just made is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items still QUEUED are queued again if
                                // cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Must be cacheable if auto-download
                                    if (audioItem.isCacheable() &&
                                    !audioItem.type.isLive())
                                        activity.audioCacheService.enqueueDownload(audioItem.url);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Only the current track may be playing or streaming
                                    if (!matches || !isCurrent)
                                    {
                                        // A row left PLAYING or STREAMING that is not the
                                        // service's current track is set to STOPPED.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changeState++;
                                    }
                                }
                            }

                            // Update current track status
                            if (matches && isCurrent)
                            {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; this runs whether or not the cache has the
                                // URL, and is counted each time.
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(url,
                                            activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changeState++;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changeState++;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service not bound yet (if playlist loads first)
                    AudioItem audioItem;
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    String url;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            url = audioItem.url;
                            if (activity.audioCacheService.isAvailable(url))
                            {
                                // See what status the URL has
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed)
                                {
                                    // Whether file from URL is cached
                                    ensureKept = deleteOlder &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                    // If file not cached, then reset it
                                    if (!ensureKept)
                                    {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changeState++;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Whether file from URL is cached
                                    ensureKept = deleteOlder &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                    // If file not cached, then reset it
                                    if (ensureKept)
                                        activity.audioCacheService.setCompleted(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changeState++;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The count only matters as zero or not.
            return new Boolean(changeState > 0);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Update UI to indicate changed cache states
            Boolean stateChanged = (Boolean)result;
            // Runs on the main thread; a cancelled task or a missing recycler view skips the
            // redraw.
            if (!isCancelled() && stateChanged && activity.recyclerView != null)
            {
                // Update the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other type.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not live and, for ringtones only, that the device has phone service; each
     * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneOfType(int selectedIndex, int ringtoneType)
    {
        // Check for external storage
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // Get the item at the selected long-press index
            AudioItem audioItem = null;
            if (playlist.isValidIndex(selectedIndex))
                audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null)
            {
                // Live streams can't be used
                if (audioItem.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(ringtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores every broadcast unless the service's playlist matches ours, then updates the
     * controls according to the action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore audio service notifications that don't pertain to the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
                intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState)
                {
                    // Preparing shows the pause button early, resets the slider and time and sets
                    // the title from the service.
                    case Preparing:
                        // Set the banner text to the track name
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Set slider to zero and timer to 0:00
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the progress loop while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // Stopped resets slider and time; a real title is cleared to an empty string,
                    // while no_track is left showing.
                    case Stopped:  // reset slider and time
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so their playing marks follow the service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
                    // Seeks reported by the service move the slider and label directly, without
                    // asking the service for its position.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the player text
                String nowPlayingText = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and a real title is
                // showing, the text is blanked, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)
                    && "com.qualalix.dj.hamida.broadcast.ERROR".equals(action))
            {
                // Forward the message to the user
                String errorMsg = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
                // Reached only for ERROR; TRACK_CHANGED passes the filter but is not acted on, and
                // a null message leaves the title alone.
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills them on each show. Cancelling the
     * progress dialog cancels the running task; closing the info dialog clears showingTrackInfo so
     * recreation does not bring it back.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_GOT_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = infoDialog;
                break;
        }
        return (dialog != null ? dialog : super.onCreateDialog(id));
    }

    /**
     * For the info dialog it fills the title and the artist, album, year, station and description
     * sections, hiding each heading, line and text when its value is empty. For the progress
     * dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GOT_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Title
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String titleText = trackInfoTitle;
                        // An empty or null title shows track_has_no_title.
                        if (titleText == null || titleText.length() == 0)
                            titleText = getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }

                    // Artist - artist sets visibility for heading and line
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Album - album sets visibility for heading and line
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Year - year sets visibility for heading and line
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Shoutcast - shoutcast sets visibility for heading and line
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Description - description sets visibility for heading and line
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the description is laid
                                // out; it restores trackInfoScrollY, which is 0 for newly fetched
                                // info.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A live item with a new URL starts StreamInfoTask; a live item whose URL equals
                // lastBadHtml goes straight to showTrackInfo with empty station info. Other items
                // use AssetInfoTask for assets and RemoteMetadataTask otherwise.
                AudioItem pendingItem = pendingTrackItem;
                // With no pending item, Audio616342_UnableToGetInfoRunnable is posted instead of
                // starting any task.
                if (pendingItem != null)
                {
                    AudioItem.AudioSource audioSource = pendingItem.type;
                    if (audioSource.isLive())
                    {
                        // Create the task and start it (thread will end when its task ends)
                        if (isNewHtml(pendingItem.url))
                        {
                            pendingTrackItem = pendingItem;
                            Audio616342_ResultListener resultHandler = new Audio616342_ResultListener(this, pendingItem);
                            StreamInfoTask streamTask = new StreamInfoTask(resultHandler);
                            pendingTrackTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.url});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // Create the task and start it (thread will end when its task ends)
                        pendingTrackItem = pendingItem;
                        Audio616342_TrackInfoCallback resultHandler = new Audio616342_TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                            pendingTrackTask = assetTask;
                            try
                            {
                                String url = pendingItem.url;
                                // Assets are opened at folder plus "/" plus URL: folder F and URL
                                // a.mp3 give F/a.mp3, and an empty or null folder uses the URL
                                // alone; without a playlist the fixed folder string is used.
                                String folder = playlist != null ? playlist.folder : "Audio616342/playlist_990459_580866_616342";
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the pending task and item and posts
                                // Audio616342_ShowInfoRunnable for the item.
                                e.printStackTrace();

                                // Hide dialog also
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Audio616342_ShowInfoRunnable(this, pendingItem));
                            }
                        }
                        else
                        {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(resultHandler);
                            pendingTrackTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.url});
                        }
                    }
                }
                else
                {
                    // Dismiss progress dialog
                    if (handler != null)
                        handler.post(new Audio616342_UnableToGetInfoRunnable(this));
                }
                break;
        }
    }
}
