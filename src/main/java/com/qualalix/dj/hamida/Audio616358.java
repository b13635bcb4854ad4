/*
 * Drives one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * sends play, pause, seek and navigation commands to AudioService, and mirrors the service's state
 * in the music controls. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers; onStop saves, cancels the cache sync task, unbinds and unregisters,
 * so service references and receivers are live only between those calls. Playlists built straight
 * from resource arrays are used as they are, while expandable ones go through
 * Audio616358_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field and
 * resync it with the service. The context menu also starts metadata lookups shown in managed
 * dialogs, cache downloads, and a two-step permission chain (write settings, then storage) that
 * ends in SetRingtoneService.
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
 * Listens for clicks on the control buttons and receives the adapter's row-click and row-menu
 * callbacks, so list rows reach onItemClick and onCreateContextMenu(menu, position).
 */
@SuppressWarnings("ConstantConditions")
public class Audio616358
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    // REQUEST CODES

    private static final int REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as storage permission request codes and as pendingPermissionRequest
     * values; onRequestPermissionsResult and requestStoragePermission map each one back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult uses it to resume the
     * ringtone request stored before that screen opened.
     */
    private static final int REQUEST_SETTINGS_ACCESS = 50;

    // DIALOGS

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids passed to showDialog; the framework rebuilds managed dialogs after a
     * configuration change, which runs onCreateDialog and onPrepareDialog again with the restored
     * fields.
     */
    private static final int DIALOG_PROGRESS_METADATA = 3;

    private static boolean loggingEnabled = true;

	/**
	 * Set from the binder in audioServiceConnection and cleared only in onDestroy; callers
	 * null-check it because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Filled by cacheServiceConnection; while it is null, the context menu cache actions fall back
	 * to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created each time the cache service connects and cancelled in onStop; it reads this
	 * activity's playlist and services through a back reference.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the service's title may overwrite it.
	 */
	private String statusText;
	
    /**
     * Return the activity type for analytics.
     *
     * @return Returns the activity type that will be used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Return the title of the activity for analytics.
     *
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616358_activity_title);
    }
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched both in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and reapplied by
     * a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by showTrackInfo and kept in the saved state so the
     * dialog can be refilled after recreation; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. onPrepareDialog reads it to start the task, and it is
     * saved so the lookup restarts when the progress dialog is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog and onDestroy can cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * URL of the last stream whose status page failed with code -1 or -3; hasNewHtml compares
     * against it to skip asking that URL again. It is volatile because the task's error callback
     * writes it.
     */
    volatile String lastBadHtml;
    
    /**
     * Builds share text for one item: the title with any artist, album and year in parentheses,
     * then the URL for remote items, or the URL alone when the title is empty. Title Song, artist
     * Band, year 1999 gives Song (Band, 1999); the result is always formatted into the
     * listening_to string, so a null item yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
    
        if (null != item) {
            String myTitle = item.title;
            if ((null != myTitle) && (myTitle.length() > 0)) {
                final String myArtist = item.artist;
                final String myAlbum = item.album;
                final String myYear = item.year;
    
                final boolean hasArtist = (null != myArtist) && (myArtist.length() > 0);
                final boolean hasAlbum = (null != myAlbum) && (myAlbum.length() > 0);
                final boolean hasYear = (null != myYear) && (myYear.length() > 0);
    
                // Parentheses are added only when at least one detail exists, so a bare title is
                // kept unchanged; every detail after the first is preceded by a comma and a space,
                // as in Song (Band, Album, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = myTitle + " (";
                    if (hasArtist) {
                        details += myArtist;
                        if (hasAlbum) {
                            details += ", " + myAlbum;
                        }
                        if (hasYear) {
                            details += ", " + myYear;
                        }
                    } else if (hasAlbum) {
                        details += myAlbum;
                        if (hasYear) {
                            details += ", " + myYear;
                        }
                    } else if (hasYear) {
                        details += myYear;
                    }
                    myTitle = details + ")";
                }
    
                // Remote items append their URL after one space, so the URL can be opened from the
                // shared text.
                if (item.isRemote()) {
                    result = ((myTitle.length() > 0) ? myTitle + " " : myTitle) + item.url;
                } else {
                    result = myTitle;
                }
            } else if ((null != item.url) && (item.url.length() > 0)) {
                result = item.url;
            }
        }
    
        return getString(R.string.listening_to, result);
    }

    /**
     * Return whether parent activity is available for this class.
     * @return Returns whether parent activity is available for this class.
     */
    @Override
    protected boolean isParentReachable() {
        // Whether the Toolbar offers parent navigation is decided by the shared theme helper for
        // the material theme.
        return themeChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        // -1 means no swatch colour was found: the controls background keeps its colour, but the
        // control colour is still applied below.
        if (-1 != swatchColor) {
        	toolbarColor = swatchColor;
        	
            // Tint the music controls layout
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != controlsLayout) {
            	controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }
    @Override
    protected void onUserLeaveHint() {
        // Intentionally blank.
    }

    /**
     * Return whether the action bar is enabled (`true`) or disabled (`false`).
     * @return Returns whether the action bar is enabled (`true`) or disabled (`false`).
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Return whether the Toolbar should handle custom window colors.
	 *
	 * @return Returns `true` if the Toolbar should handle custom window colors, `false` if not.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Return the parent activity class names for navigation.
	 *
	 * @return Returns the parent activity class names for navigation
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities come from a string array resource rather than being fixed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
     * Return whether this is a detail activity that should show a parent link on the Toolbar.
     * @return Returns whether this is a detail activity that should show a parent link on the Toolbar.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set the layout to use for the current content view.
     *
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Activity variables
    private static AndromoActivity.ActivityThemeHelper themeChecker = new AndromoActivity.ActivityThemeHelper();
    /**
     * Starts at -1 and is set in onCreate from AppUtils.getAppNameResId; it is later passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * True while the track info dialog should be open; onPrepareDialog fills the dialog only when
     * it is set, either dialog exit clears it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources require Audio616358_PlaylistManager; it controls saving in
     * onStop, reloading in onRestart, and whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track was requested, track 0 is played once both the service and
     * the playlist are available.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared on every pause.
     */
    private boolean retainingConfig;

    /**
     * Ringtone request type (1 to 3) and playlist position held across the settings screen, the
     * rationale dialog and the permission prompt; -1 in either field means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start;
	 * consumed by whichever of onServiceConnected or refreshPlaylistAdapter first has both a
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
     * Player type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast for displaying status messages.
     */
    private Toast toast = null;

    /**
     * Color for active controls.
     */
    private int activeColor = -536870913;

    /**
     * Color for inactive controls.
     */
    private int inactiveColor = -536870913;

    /**
     * If this variable is `true`, that means the audio service is bound to the activity.
     */
    private boolean serviceBound = false;

    /**
     * If this variable is `true`, that means the audio service bind request has been made.
     */
    private boolean serviceBinding = false;

    /**
     * If this variable is `true`, that means the ringtone feature is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * If this variable is `true`, that means the notification sound feature is enabled.
     */
    private boolean notificationEnabled = true;

    /**
     * If this variable is `true`, that means the alarm sound feature is enabled.
     */
    private boolean alarmEnabled = true;

    /**
     * If this variable is `true`, that means the share feature is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * If this variable is `true`, that means the share menu action is enabled.
     */
    private boolean shareMenuEnabled = true;

    /**
     * AudioService broadcast receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Current playlist
     */
    private Playlist playlist;

    /**
     * Audio cache status listener for adapter.
     */
	private CacheStatusListener cacheStatusListener;

    /**
     * Control views are cached on first lookup; trackTitleView and seekBar are nulled in onStop,
     * so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * If this variable is `true`, that means that the blink state is 'on'.
     */
    private boolean blinkVisible = false;

    /**
     * Timer that will be used to blink the current time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick shows or hides the current time according to blinkVisible and then
                // flips it, so the time flashes while playback is paused; stopBlinking leaves it
                // visible.
                @Override
                public void run() {
                    if (null != currentTimeView) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Handler for UI operations.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * Set in onCreate, before onStart binds the service or registers receivers, so callbacks that
     * read its adapter find it assigned.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Current refresh menu item
     */
    private MenuItem refreshItem;

    /**
     * Flag to indicate progress should be restarted on action menu show
     */
    private boolean progressActive;

    /**
     * Flag to indicate need for refresh button
     */
    private boolean needRefreshAction;

    // This is the service connection that will be passed to the bindService method.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The Android system calls this when the audio service is connected to the activity.
        // We cast the service binder to the audio service type and save the reference for later.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef holds the service; the cast assumes AudioService hands out a
            // ServiceBinder.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI based on service settings
            updateServiceUi();

            // If the audio service is playing, but paused, make the time indicator blink
            if ((null != audioService) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (null != blinkTimer)) {
                blinkTimer.start();
            }

            // Playlist handoff: a service with no or an empty playlist takes this screen's
            // playlist; a service already holding a matching playlist wins, so the activity adopts
            // that instance with its current index and state and points the adapter at it. A
            // service playing a playlist that does not match is left alone.
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The error counter is reset and auto-resume turned off together with the
                    // handoff.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Update the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track wins over autoPlayPending; both are cleared afterwards, so a
                // later reconnection does not repeat the autoplay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle mode
            updateShuffleIcon(getShuffleMode());

            // Update repeat mode
            updateRepeatIcon(getRepeatMode());
        }

        // The Android system calls this when the audio service is disconnected from the activity.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // This is the service connection that will be passed to the bindService method.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The Android system calls this when the cache service is connected to the activity.
        // We cast the service binder to the cache service type and save the reference for later.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects audio_cache.dat as the cache file and merges this screen's
            // Audio616358_cache.dat into it. The sync task is created only after audioCacheService
            // is assigned, because doInBackground reads it through the activity.
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio616358_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616358.this;
            cacheSyncTask.execute();
        }

        // The Android system calls this when the cache service is disconnected from the activity.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        	cacheStatusListener = null;
        }
    };

    // The progressRunnable updates the seekBar progress and the time indicator once per second while the audio service is playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop; updateServiceUi is the only place in this class
            // that starts it again.
            if (null != audioService) {
                if (null != seekBar) {
                    final int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known; the bar is still given -1 and the
                    // label shows 0:00.
                    if (-1 != currentPosition) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is created. Set up the layout and connect the play
     * button and buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and status state, then either builds
        // the playlist from resources or asks the playlist manager for it; the services are bound
        // later, in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio616358_activity_title);

        // Inflate the music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(-1), which is View.NO_ID, leaves the inflated layout's own root id in
        // place; if inflation returns nothing the stub is hidden.
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the music control buttons
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        // Every control is optional in the layout; a missing button is simply not wired.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // Initialize the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter changes do not alter the RecyclerView's own size, so it can skip relayout of
        // itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once; a value already set is not replaced.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        /**
         * Showing track info retention
         */
        boolean restartMetadataTask = false;
        // Restores dialog and status state. progressActive and needRefreshAction let
        // onCreateOptionsMenu replay the refresh spinner once the menu exists.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingTrackItem means a metadata lookup was in flight. onPrepareDialog
            // restarts it when the managed progress dialog is recreated, and this flag also makes
            // the playlist load below use a max age of 0.
            restartMetadataTask = (null != pendingTrackItem);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
            	// Restores the title text without waiting for the service to connect.
            	setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        final Intent intent = getIntent();

        autoPlayTrack = -1;
        // The autoplay request is read only on a fresh start, not when recreating from saved
        // state, so a rotation does not start the track again.
        if (null != intent && null == savedInstanceState) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from
        // Audio616358_playlist.json with max age 0 if track info is involved, otherwise 1000 * 60
        // * 60 * 24 = 86,400,000 ms, one day; a plain playlist is built here from the four
        // resource arrays. When the manager is busy, its broadcast delivers the playlist later
        // through PlaylistManagerReceiver.
        if (!Audio616358_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio616358_track_types, R.array.Audio616358_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
                loadPlaylist((showingTrackInfo || restartMetadataTask) ? 0L : 1000L * 60 * 60 * 24);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset folder holding the tracks; the asset metadata lookup in onPrepareDialog
                // prefixes track URLs with the playlist's folder.
                builder.folder = "Audio616358/playlist_990459_580866_616358";
                builder = builder.withTracks(
                                this,
                                R.array.Audio616358_track_files,
                                R.array.Audio616358_track_titles,
                                R.array.Audio616358_track_descriptions,
                                R.array.Audio616358_track_types
                        );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName(); // Unique name for service/playlist context
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags are kept; on a fresh start they are recomputed so that
            // an expandable playlist offers the refresh action.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio616358_track_types, R.array.Audio616358_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again while an expansion is still running.
            if (Audio616358_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use media volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad view
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads into the same layout
        // again.
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

	/**
     * Create an options menu based on the XML definition file.
     *
     * @param menu
     *            The menu to inflate with menu items.
     *
     * @return
     *            `true` if the menu was correctly inflated and should be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only when needRefreshAction is set; if a refresh started before
        // the menu existed, progressActive makes this call show the spinner now that refreshItem
        // is assigned.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If the share menu action is enabled, use an icon on the action bar
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepare the options menu right before it is about to be displayed.
     *
     * @param menu
     *            The menu to inflate with menu items.
     *
     * @return
     *            `true` if the menu was correctly inflated and should be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the stored mode each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode not listed
        // checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                int subItemId = R.id.shuffle_mode_on;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        subItemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                int subItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the selection of an options menu item.
     *
     * @param item
     *            The item that was selected.
     *
     * @return
     *            `true` if the menu option was handled; otherwise `false`.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts true; the cases that could not act, or that must also reach the
        // superclass, set it false.
        boolean handled = true;

        switch (item.getItemId()) {
            // Respond to the repeat mode selection.
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat choice is not applied and the item is passed to
                // the superclass.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }

            // Respond to the shuffle mode selection; the selection is also passed on to the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Respond to the refresh selection.
            case R.id.refresh: {
                // Update the contents of the current playlist
                savePlaylistState();
                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it when the expanded playlist arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				break;
            }

            // Respond to the stop selection.
            case R.id.stop: {
                if (null != audioService) {
                    // Sends the service's stop action as a start command to the same service
                    // class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Respond to the "Go to current track" selection.
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Respond to the share selection.
            case R.id.share: {
                // Build and send a share Intent

                String nowPlaying = "";

                // We are playing using an audio service
                if ((null != audioService) && audioService.hasTrack()) {

                    // A title equal to the no_track text is ignored, so the share falls back to
                    // the remote URL or, failing that, the app name.
                    String audioItemTitle = audioService.getTrackTitle();
                    if ((null != audioItemTitle) && (audioItemTitle.length() > 0) && !audioItemTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioItemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }

                // We are displaying the current or last playlist, but nothing may be playing
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    // Nothing is loaded in the service, but the playlist has a current index, so
                    // that item's text is shared.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    // Last fallback: the app name resolved from themeColor.
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the superclass, and its answer is returned unchanged.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Capture the context menu.
     *
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
    	// Each entry's id is the row position and its group id picks the action in
    	// onContextItemSelected: 6 track info, 1 ringtone (only with phone service), 2
    	// notification sound, 3 alarm sound, 4 share. A missing playlist or invalid position
    	// leaves the menu empty; a null item still gets the sound and share entries under a
    	// generic header.
    	if ((null != playlist) && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
    	}
    }

    /**
     * Handle the selection of a context menu item.
     *
     * @param item
     *            The context menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist position set in onCreateContextMenu, not a menu resource id.
        // -1 falls through to the superclass.
        final int position = item.getItemId();
        // Each group falls back to handled = true unless it reaches the superclass.
        boolean handled = true;

        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
	            case 1: // Ringtone
	                if (ringtoneEnabled) {
                        // Write-settings access comes first: when it is already granted, go
                        // straight to the storage permission step; otherwise ask the user to open
                        // the settings screen, and onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            // Check if we have write permission
		                	requestStoragePermission(REQUEST_RINGTONE, position);
                            break;
                        }
	                	requestSettingsPermission(REQUEST_RINGTONE, position);
	                    break;
	                }
	                break;
	            case 2: // Notification sound
	                if (notificationEnabled) {
	                    if (canWriteSettings()) {
		                	requestStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
		                    break;
	                    }
	                	requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
	                    break;
	                }
	                break;
	            case 3: // Alarm sound
	                if (alarmEnabled) {
	                    if (canWriteSettings()) {
		                	requestStoragePermission(REQUEST_ALARM_SOUND, position);
		                    break;
	                    }
	                	requestSettingsPermission(REQUEST_ALARM_SOUND, position);
	                    break;
	                }
	                break;
	            case 4: // Share
	                if (shareEnabled) {
	                    Intent shareIntent = null;
	                    String nowPlaying = "";
	                    // Shares one row's text, built like the options-menu share, with toasts
	                    // when the playlist or item is missing.
	                    if (null != playlist) {
		                    AudioItem audioItem = playlist.getItem(position);
		                    if (null != audioItem) {
	                            nowPlaying = buildNowPlayingText(audioItem);
	                            if (nowPlaying.length() == 0) {
	                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
	                            }

		                        shareIntent = new Intent(Intent.ACTION_SEND);
		                        shareIntent.setType("text/plain");
		                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		                    } else {
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    }
	                    } else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }

	                    if (null != shareIntent) {
		                    startActivity(shareIntent);
	                    }
	                    break;
	                }
	                break;

	            case 6: { // Track info
	            	if (null != playlist) {
	            		AudioItem audioItem = playlist.getItem(position);
	            		if (null != audioItem) {
	            			audioItem.type.isLive();
	            			// Stores the item and shows the progress dialog; onPrepareDialog
	            			// starts the lookup from pendingTrackItem.
	            			pendingTrackItem = audioItem;
	            			showDialog(DIALOG_PROGRESS_METADATA);
	            		}
	            	}
	            	break;
	            }

			    case 11: { // Download and play
	            	if (null != playlist) {
		            	AudioItem audioItem = playlist.getItem(position);
		            	// Download and play applies only to cacheable, non-live items. A play
		            	// PendingIntent aimed at AudioService carries the track index, playlist
		            	// id, manager prefix, optional title, and a second PendingIntent that
		            	// reloads Audio616358_playlist.json; it is handed to the cache download as
		            	// its autoplay intent.
		            	if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLive()) {
		            		// Request codes come from IdGenerator.next(), since PendingIntents
		            		// that differ only in extras are otherwise treated by the system as
		            		// the same intent.
		            		int requestCode = IdGenerator.next();
		            		Playlist currentPlaylist = playlist;
		            		String title = audioItem.title;
		            		Intent playIntent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null, this, AudioService.class);
		            		playIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", position);
		            		playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
		            		if (null != currentPlaylist) {
		            			playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", currentPlaylist.id);
		            		}
		            		playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX", Audio616358_PlaylistManager.getPrefix());
		            		if ((null != title) && !title.isEmpty()) {
		            			playIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", title);
		            		}
		            		Intent loadIntent = Audio616358_PlaylistManager.createLoadIntent(this, "Audio616358_playlist.json");
		            		playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT",
		            				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		            		PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
		            		if (null != playPendingIntent) {
		            			// Calls the bound cache service directly; otherwise requests the
		            			// same download by intent with AUTOPLAY set and the play
		            			// PendingIntent attached.
		            			if (null != audioCacheService) {
		            				audioCacheService.download(audioItem.url, false, true, playPendingIntent);
		            			} else {
		            				final Intent downloadIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            				downloadIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
		            				downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
		            				downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", playPendingIntent);
		            				startService(downloadIntent);
		            			}
		            			getEventName();
		            			getActivityTitleForAnalytics();
		            			break;
		            		}
		            		// Reached only when no play PendingIntent could be created; nothing is
		            		// downloaded.
		            		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		            	}
	            	}
	                break;
			    }

			    case 12: { // Download
	            	if (null != playlist) {
		            	AudioItem audioItem = playlist.getItem(position);
		            	if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLive()) {
			            	// Plain download: the bound service queues it, otherwise an intent
			            	// with AUTOPLAY false asks the cache service to download.
			            	if (null != audioCacheService) {
			            		audioCacheService.enqueueDownload(audioItem.url);
			            	} else {
			                    final Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
			                    intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
			                    startService(intent);
			            	}
		            	}
	            	}
	                break;
			    }

	            case 13: { // Cancel download
	            	// Cancelling needs the bound cache service; without it nothing happens.
	            	if ((null != playlist) && (null != audioCacheService)) {
		            	AudioItem audioItem = playlist.getItem(position);
		            	if (null != audioItem) {
		            		audioCacheService.cancelDownload(audioItem.url);
		            	}
	            	}
	                break;
	            }

	            case 14: // Play
	            case 15: // Queue
	            	// Play and Queue both start the track at this position right away.
	            	playTrack(position);

	            	getEventName();
	            	getActivityTitleForAnalytics();
	                break;

	            case 16: { // Pause
	            	// Is the current track the selected track?
	            	boolean current = false;
	            	// Pause and stop act only when the service is on this playlist and the row is
	            	// its current index; any other row does nothing.
	            	if ((null != audioService) && (null != playlist)) {
	            		Playlist servicePlaylist = audioService.getPlaylist();
	            		boolean playingCurrentPlaylist = playlist.matches(servicePlaylist);
	            		current = playingCurrentPlaylist && playlist.isCurrentIndex(position);
	            	}

            		if (current) {
	                    audioService.errorCount = 0;
	                    audioService.setAutoResume(false);
	                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
	            	}
	            	break;
	            }

	            case 17: { // Stop
	            	// Is the current track the selected track?
	            	boolean current = false;
	            	if ((null != audioService) && (null != playlist)) {
	            		Playlist servicePlaylist = audioService.getPlaylist();
	            		boolean playingCurrentPlaylist = playlist.matches(servicePlaylist);
	            		current = playingCurrentPlaylist && playlist.isCurrentIndex(position);
	            	}

            		if (current) {
	                    audioService.errorCount = 0;
	                    audioService.setAutoResume(false);
	                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
	            	}
	            	break;
	            }

	            case 18: { // Rewind
	            	if ((null != audioService) && (null != playlist)) {
	            		// Rewind seeks the service to 0 when the row is the current track; the
	            		// row's saved cache progress is reset to 0 whenever the cache service is
	            		// bound. The list is redrawn only if one of those happened.
	            		boolean stopped = false;
	            		Playlist servicePlaylist = audioService.getPlaylist();
	            		boolean playingCurrentPlaylist = playlist.matches(servicePlaylist);
	            		boolean current = playingCurrentPlaylist && playlist.isCurrentIndex(position);

	            		if (current) {
		                    audioService.errorCount = 0;
		                    audioService.setAutoResume(false);
		                    audioService.seekTo(0);
		                    if (null != audioCacheService) {
		                    	audioCacheService.setProgress(playlist.getUrl(position), 0);
		                    }
		                    stopped = true;
		            	} else {
		                    if (null != audioCacheService) {
		                    	audioCacheService.setProgress(playlist.getUrl(position), 0);
		                    	stopped = true;
		                    }
		            	}

	            		if (stopped) {
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (null != adapter) {
		                        adapter.notifyDataSetChanged();
		                        break;
		                    }
		            	}
	            	}
	            	break;
	            }

	            case 19: { // Delete cache content
	            	if (null != playlist) {
	            		AudioItem audioItem = playlist.getItem(position);
	            		if (null != audioItem) {
	            			if (null != audioCacheService) {
	            				// Deletes the cached file through the bound service, or by intent
	            				// when it is not bound.
	            				audioCacheService.deleteFromCache(audioItem.url);
			            	} else {
			                    final Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
			                    startService(intent);
			            	}
	            		}
	            	}
	            	break;
	            }
	
				default:
					// Groups not listed here are left to the superclass.
					handled = super.onContextItemSelected(item);
					break;
	        }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the activity is paused; saves the list state.
     */
    @Override
    protected void onPause() {
        // Saves the first fully visible row and the playlist state on every pause, so
        // refreshPlaylistAdapter can scroll back after recreation or reload.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Create a dialog.
     *
     * @param id
     *            id of the dialog.
     *
     * @return The dialog.
     *
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
            	// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            	// dialog is shown.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            	// Closing by the button or by cancel clears
                                            	// showingTrackInfo, so onPrepareDialog stops filling
                                            	// the dialog and the saved state records it as
                                            	// closed.
                                            	showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
                                            	showingTrackInfo = false;
											}
                                        }
                                )
                                .create();
                return dialog;
            case DIALOG_PROGRESS_METADATA:
            	ProgressDialog progressDialog = new ProgressDialog(this);
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and forgets the
						// item; removeDialog discards the dialog so the next lookup builds a new
						// one.
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_METADATA);
						}
					}
        		});
        		return progressDialog;
            default:
            	return super.onCreateDialog(id);
        }
    }

    /**
     * Prepare a dialog.
     *
     * @param id
     *            id of the dialog.
     *
     * @param dialog
     *            dialog reference to prepare.
     *
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including the framework's rebuild after a configuration
        // change; for the progress dialog this is where the lookup actually starts.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            	// Each of artist, album, year, status and description shows its heading, divider
            	// and text only when the value is non-empty; otherwise all three are set to GONE.
            	if (showingTrackInfo && (null != trackInfoView)) {
	                /**
	                 * Dialog layout
	                 */
	                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
	                if (null != titleTextView) {
	                	// An empty or null title shows the track_has_no_title text instead.
	                	titleTextView.setText((null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
	                }
	                View header = trackInfoView.findViewById(R.id.artist_heading);
	                View line = trackInfoView.findViewById(R.id.artist_line);
	                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                	if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                		if (null != header) {
                			header.setVisibility(View.VISIBLE);
                		}
                		if (null != line) {
                			line.setVisibility(View.VISIBLE);
                		}
                		if (null != textView) {
                			textView.setText(trackInfoArtist);
                			textView.setVisibility(View.VISIBLE);
                		}
                	} else {
                		if (null != header) {
                			header.setVisibility(View.GONE);
                		}
                		if (null != line) {
                			line.setVisibility(View.GONE);
                		}
                		if (null != textView) {
                			textView.setVisibility(View.GONE);
                		}
                	}
	                header = trackInfoView.findViewById(R.id.album_heading);
	                line = trackInfoView.findViewById(R.id.album_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                	if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                		if (null != header) {
                			header.setVisibility(View.VISIBLE);
                		}
                		if (null != line) {
                			line.setVisibility(View.VISIBLE);
                		}
                		if (null != textView) {
                			textView.setText(trackInfoAlbum);
                			textView.setVisibility(View.VISIBLE);
                		}
                	} else {
                		if (null != header) {
                			header.setVisibility(View.GONE);
                		}
                		if (null != line) {
                			line.setVisibility(View.GONE);
                		}
                		if (null != textView) {
                			textView.setVisibility(View.GONE);
                		}
                	}
	                header = trackInfoView.findViewById(R.id.year_heading);
	                line = trackInfoView.findViewById(R.id.year_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                	if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                		if (null != header) {
                			header.setVisibility(View.VISIBLE);
                		}
                		if (null != line) {
                			line.setVisibility(View.VISIBLE);
                		}
                		if (null != textView) {
                			textView.setText(trackInfoYear);
                			textView.setVisibility(View.VISIBLE);
                		}
                	} else {
                		if (null != header) {
                			header.setVisibility(View.GONE);
                		}
                		if (null != line) {
                			line.setVisibility(View.GONE);
                		}
                		if (null != textView) {
                			textView.setVisibility(View.GONE);
                		}
                	}
	                header = trackInfoView.findViewById(R.id.shoutcast_heading);
	                line = trackInfoView.findViewById(R.id.shoutcast_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                	if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                		if (null != header) {
                			header.setVisibility(View.VISIBLE);
                		}
                		if (null != line) {
                			line.setVisibility(View.VISIBLE);
                		}
                		if (null != textView) {
                			textView.setText(trackInfoShoutcast);
                			textView.setVisibility(View.VISIBLE);
                		}
                	} else {
                		if (null != header) {
                			header.setVisibility(View.GONE);
                		}
                		if (null != line) {
                			line.setVisibility(View.GONE);
                		}
                		if (null != textView) {
                			textView.setVisibility(View.GONE);
                		}
                	}
	                header = trackInfoView.findViewById(R.id.description_heading);
	                line = trackInfoView.findViewById(R.id.description_line);
	                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                	if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                		if (null != header) {
                			header.setVisibility(View.VISIBLE);
                		}
                		if (null != line) {
                			line.setVisibility(View.VISIBLE);
                		}
                		if (null != textView) {
                			textView.setText(trackInfoDescription);
                			textView.setVisibility(View.VISIBLE);

                			// Scroll to correct position
                			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                			if (null != scrollView) {
                				// Posted so the saved offset is applied after the dialog's layout
                				// pass rather than before the text has been measured.
                				scrollView.post(
                						new Runnable() {
                							@Override
                							public void run() {
                								scrollView.scrollTo(0, trackInfoScrollY);
                							}
                						}
                				);
                			}
                		}
                	} else {
                		if (null != header) {
                			header.setVisibility(View.GONE);
                		}
                		if (null != line) {
                			line.setVisibility(View.GONE);
                		}
                		if (null != textView) {
                			textView.setVisibility(View.GONE);
                		}
                	}
            	}
            	break;
            case DIALOG_PROGRESS_METADATA:
            	// Picks the lookup by item type: live streams query their status page unless the
            	// URL last failed, non-live assets read tags from the packaged file, and other
            	// non-live items are read remotely. Without a pending item the dialog removes
            	// itself.
            	boolean isStream = false;
            	final AudioItem trackItem = pendingTrackItem;
            	if (null != trackItem) {
		        	isStream = trackItem.type.isLive();
	            	if (isStream) {
            	        // A URL recorded in lastBadHtml skips the request and shows the dialog at
            	        // once with empty status info.
            	        if (hasNewHtml(trackItem.url)) {
            	        	pendingTrackItem = trackItem;
                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(trackItem, info, null);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 record the URL as the last bad status page.
								if ((-3 == code) || (-1 == code)) {
									lastBadHtml = url;
								}
							}
							};
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                			trackInfoTask = streamInfoTask;
        	                streamInfoTask.execute(trackItem.url);
        	            } else {
        	            	showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
        	            }
	            	} else {
	            		pendingTrackItem = trackItem;
                        final TrackInfoCallback listener =  new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo tags) {
								showTrackInfo(trackItem, ShoutcastInfo.empty(), tags);
							}
						};
	            		
						// Asset URLs are relative to the playlist folder: folder F and URL a.mp3
						// open F/a.mp3, while a null or empty folder leaves the URL unchanged.
						if (trackItem.isAsset()) {
							// Asset track
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
	            			try {
								String url = trackItem.url;
			            		// Without a playlist the fixed resource folder is used.
			            		String rootDirectory = playlist != null ? playlist.folder : "Audio616358/playlist_990459_580866_616358";
			            		if ((null != rootDirectory) && !"".equals(rootDirectory)) {
			            			url = rootDirectory + "/" + url;
			            		}
			            		AssetFileDescriptor afd = getAssets().openFd(url);
					            assetInfoTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
		                    	// If the asset cannot be opened the lookup is dropped and the
		                    	// dialog is removed by a posted message, which runs after
		                    	// onPrepareDialog returns.
		                    	trackInfoTask = null;
		                    	pendingTrackItem = null;
		                    	if (null != handler) {
			                        handler.post(
			                                new Runnable() {
			                                    @Override
			                                    public void run() {
			                                    	removeDialog(DIALOG_PROGRESS_METADATA);
			                                    }
			                                }
			                        );
		                    	}
							}
	            		} else {
							// Remote file
							RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
		                	trackInfoTask = remoteMetadataTask;
				            remoteMetadataTask.execute(trackItem.url);
	            		}
	            	}
            	} else if (null != handler) {
                    // Removal is posted for the same reason, so no lookup or spinner is left
                    // behind.
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                	removeDialog(DIALOG_PROGRESS_METADATA);
                                }
                            }
                    );
            	}
            	break;
        }
    }

    /**
     * This may be called from a task callback thread, so all UI and dialog work is posted to the
     * main-thread handler. The file tags (null for a stream or a failed read) give the artist,
     * album and year.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
    	// Clears the task and pending item at once, so a recreation after this point does not
    	// restart the lookup; swapping the dialogs happens on the handler.
    	trackInfoTask = null;
    	pendingTrackItem = null;
    	if (null != handler) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        	removeDialog(DIALOG_PROGRESS_METADATA);
				            
				            /**
					         * Get ShoutCast info
					         */
		                    String shoutCast = "";
		                    // Status details are used only when info is not the object returned by
		                    // ShoutcastInfo.empty(), compared by reference. Then the title gets
		                    // the station name after two line breaks when one exists, and five
		                    // lines give online or offline (non-zero status is online), current
		                    // and unique listeners, peak, maximum and bitrate.
		                    if ((null != info) && (info != ShoutcastInfo.empty())) {
					            String newLine = System.getProperty("line.separator");
		                    	trackInfoTitle = ((info.getName().length() > 0) ? item.title + newLine + newLine + info.getName() : item.title);
	            	            shoutCast = 
	            	            		getString((0 != info.status) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
	            	            		getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)  + newLine+
	            	            		getString(R.string.metadata_peak_listeners, info.peakListeners)  + newLine +
	            	            		getString(R.string.metadata_max_listeners, info.maxListeners)  + newLine +
	            	            		getString(R.string.metadata_bitrate, info.bitrate);
	            	        } else {
	            	        	trackInfoTitle = item.title;
	            	        }
	            	        trackInfoShoutcast = shoutCast;
	                    	
			                /**
		        	         * Get track info
		        	         */
		                    trackInfoArtist = (null != tags) ? tags.artist : "";
		                    trackInfoAlbum = (null != tags) ? tags.album : "";
		                    trackInfoYear = (null != tags) ? tags.year : "";
	                    	trackInfoDescription = item.description;

	                    	// A new lookup always opens at the top; only a saved state brings back
	                    	// another offset.
	                    	trackInfoScrollY = 0;
	                    	showingTrackInfo = true;
	                    	showDialog(DIALOG_TRACK_INFO);
	                    	hasNewHtml(item.url);
			            }
			        }
			);
    	}
    }
    
    /**
     * SHUFFLE only tints the button with activeColor and keeps its current drawable; SEQUENTIAL
     * and any other value reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Change the shuffle image
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores the name under PLAYLIST_MODE, then shows the optional message. Turning shuffle on
     * reshuffles this playlist and redraws the list; the service playlist is reshuffled only when
     * there is no local playlist or its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	
        // Update the shuffle mode of the playlist
    	if (null != playlist) {
    		playlist.shuffleMode = shuffleMode;
    	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    	    	playlist.shuffle();
    	    	recyclerView.getAdapter().notifyDataSetChanged();
    	    }
    	}
    	Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
    	if (null != servicePlaylist) {
    		servicePlaylist.shuffleMode = shuffleMode;
    	    // If shuffle is enabled on the service playlist, re-shuffle if needed 
    	    if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true)) {
    	    	servicePlaylist.shuffle();
    	    }
    	}
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // commit writes synchronously, so the new mode is stored before the message
                // appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in the active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Change the repeat image
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then stores it under REPEAT_MODE, so
     * getRepeatMode returns it on later calls.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a message dialog whose positive and negative buttons both call proceedListener, which
     * tells them apart by its which argument; cancelling calls cancelListener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener proceedListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(title)
                .setPositiveButton(proceedListener)
                .setNegativeButton(proceedListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playback is on and the service is on this screen's playlist; in
     * every other case the play button shows, so playback of another playlist leaves this screen
     * offering play.
     */
    private void updatePlayControls(boolean isPlaying) {
        final boolean isPlayingThisAudio = (isPlaying && isPlayingCurrentPlaylist());

        // Show the play or pause control depending on state
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlayingThisAudio) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlayingThisAudio) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that is not the last one whose status page failed; a null URL counts
     * as not new.
     */
    private boolean hasNewHtml(final String url) {
        return (null != url) && !url.equals(lastBadHtml);
    }

    /**
     * One Toast is created lazily and reused, with only its text replaced per message.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second step of the ringtone flow. Stores type and position, then: if storage writing is
     * already granted, sets the sound at once and clears the pending values; if the system asks
     * for a rationale, a confirm dialog's positive button requests the permission; otherwise it is
     * requested immediately. The request code is the type, so onRequestPermissionsResult knows
     * which sound to set.
     */
    private void requestStoragePermission(int type, int position) {
    	pendingPermissionRequest = type;
    	pendingPermissionValue = position;
        // Check if we have write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation of permission needed and request permission after the user dismisses dialog
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The click listener for when the user clicks 'ok' or 'cancel'
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio616358.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    	pendingPermissionRequest = -1;
                                    	pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            	pendingPermissionRequest = -1;
                            	pendingPermissionValue = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // The callback method gets the result of the request
            }
        } else {
            // Selected options
            switch (type) {
                case REQUEST_RINGTONE:
                	startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                	break;

                case REQUEST_NOTIFICATION_SOUND:
                	startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                	startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here ends the synchronous path; the asynchronous paths clear the values in
            // their own callbacks.
            pendingPermissionRequest = -1;
        	pendingPermissionValue = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds (0 or one day in this class); PlaylistManagerReceiver handles the outcome
     * broadcasts.
     */
    private void loadPlaylist(long maxAge)
    {
        final Intent intent = new Intent("com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.LOAD", null, this, Audio616358_PlaylistManager.class);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616358_playlist.json");
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	/**
	 * Caches the total-time view on first lookup and ignores the call if the layout has none.
	 */
	private void setTotalTime(String time) {
        TextView textView = totalTimeView;
        if (null == textView) {
            textView = (TextView) findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        if (null != textView) {
            textView.setText(time);
        }
	}

	/**
	 * The parameter shadows the themeColor field. With -1, the active colour becomes the toolbar
	 * theme's text colour when a toolbar_theme attribute resolves, else keeps its previous value;
	 * any other value is used directly. The inactive colour is derived from the toolbar theme and
	 * the active colour, or equals it without a theme. Playback controls and texts take the active
	 * colour, shuffle and repeat start inactive.
	 */
	private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
        	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0) {
        		themeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
        		activeColor = themeColor;
        	}
        } else {
        	activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
        	inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);
        }

		ImageView imageView;
		
    	imageView = (ImageView) findViewById(R.id.play);
    	if (null != imageView) {
    		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

    	imageView = (ImageView) findViewById(R.id.pause);
    	if (null != imageView) {
    		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

    	TextView textView = (TextView) findViewById(R.id.track_title);
    	if (null != textView) {
			textView.setTextColor(activeColor);
    	}

    	textView = (TextView) findViewById(R.id.time_current);
    	if (null != textView) {
    		textView.setTextColor(activeColor);
    	}

    	imageView = (ImageView) findViewById(R.id.prev);
    	if (null != imageView) {
    		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

    	imageView = (ImageView) findViewById(R.id.next);
    	if (null != imageView) {
    		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

    	imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (null != imageView) {
    		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}

    	imageView = (ImageView) findViewById(R.id.indicator_repeat);
    	if (null != imageView) {
    		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}

    	textView = (TextView) findViewById(R.id.time_total);
    	if (null != textView) {
    		textView.setTextColor(activeColor);
    	}
	}

    private static String getEventName() {
		// Gives the fixed event name audio_event.
		return "Audio".toLowerCase() + "_event";
	} 

    /**
     * Hands the item, the playlist folder and the ringtone type to SetRingtoneService. It refuses
     * with a toast when external storage is not mounted, when there is no playlist or no item at
     * the position, when the item is a live stream, or when a ringtone is requested on a device
     * without phone service; notification and alarm sounds skip the phone check.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (null != playlist) {
	            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	            if (null != item) {
	                if (item.type.isLive()) {
                    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	                } else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
	                    final Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", item);
	                    intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                    startService(intent);
	                } else {
                    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
        } else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the current-time view on first lookup; stopBlinking relies on this cache.
     */
    private void setCurrentTime(String time) {
        TextView textView = currentTimeView;
        if (null == textView) {
            textView = (TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        if (null != textView) {
            textView.setText(time);
        }
	}

	/**
	 * Marks the position current, then, only when the adapter has an item there and the service is
	 * known, hands the playlist to the service and sends the play action with the index. Without a
	 * service only the current index changes.
	 */
	private void playTrack(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
	    if ((null != item) && (null != audioService)) {
    		audioService.setPlaylist(playlist);
    		audioService.errorCount = 0;
    		audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateServiceUi write the service's
            // title, since that method checks for a null trackTitleView.
            trackTitleView = null;
        	// When not bound, binding with the play intent re-establishes the connection; when
        	// bound, the UI is refreshed straight away.
        	if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1/* Context.BIND_AUTO_CREATE */);
        	} else {
                updateServiceUi();
    		}
	    }
	}

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }
    
    /**
     * statusText is updated even when no title view exists yet, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String titleText) {
    	statusText = titleText;
        TextView textView = trackTitleView;
        if (null == textView) {
            textView = (TextView) findViewById(R.id.track_title);
            trackTitleView = textView;
        }
        if (null != textView) {
            textView.setText(titleText);
        }
	}

    /**
     * Seeds the playlist manager with a playlist that carries only folder, source, modes and id,
     * with no tracks added here, then asks it to expand the four resource arrays and save the
     * result to Audio616358_playlist.json. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616358_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio616358/playlist_990459_580866_616358";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName(); // Unique name for service/playlist context

        Audio616358_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616358_track_files);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616358_track_titles);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616358_track_descriptions);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616358_track_types);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616358_playlist.json");
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved
     * listIndex (0 if none was stored), then performs any pending autoplay once the service is
     * known.
     */
    private void refreshPlaylistAdapter()
    {
    	if (null == recyclerView) {
    		return;
    	}
    	
    	if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the starting scroll position to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
            	layoutManager .scrollToPosition(listIndex);
            }
        }

        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
        	    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay takes over only a stopped service or one paused on another playlist; a
                // service that is playing, preparing, or paused on this playlist is left alone.
                // For example, autoPlayTrack 2 with the service paused on another playlist plays
                // track 2.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
        	} else if (autoPlayPending) {
        	    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
        	}
            // autoPlayPending is cleared whenever both playlist and service are present, whether
            // or not a track was started.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity's own getPreferences file, which holds listIndex, playerState and currentTrack.
        return getSharedPreferences("com.qualalix.dj.hamida.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none has been stored; the stored string
     * must be an exact RepeatMode constant name for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	
        final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();

        SharedPreferences prefs = getPrefs();
        
        if (null != prefs) {
        	
        	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE));

        }
        
        if (null == repeatMode) {
        	if (null != playlist) {
        		repeatMode = playlist.repeatMode;
        	} else if (null != audioService) {
        		repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode the same way, defaulting to SEQUENTIAL when none has been
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	
        final String DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();

        SharedPreferences prefs = getPrefs();
        
        if (null != prefs) {
        	
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", DEFAULT_SHUFFLE_MODE));

        }
        
        if (null == shuffleMode) {
        	if (null != playlist) {
        		shuffleMode = playlist.shuffleMode;
        	} else if (null != audioService) {
        		shuffleMode = audioService.getShuffleMode();
        	} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the list
     * is empty; that is stored as 0. The playlist's state and current index are saved alongside,
     * under the activity's own preferences.
     */
    private void savePlaylistState() {
        if (null != layoutManager) {
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
            	listIndex = 0;
            }

            // Save list selection position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
    	            editor.putInt("listIndex", listIndex);
    	            if (null != playlist) {
    	                editor.putString("playerState", playlist.playerState.name());
    	                editor.putInt("currentTrack", playlist.getCurrentIndex());
    	            }
    	            editor.commit();
                }
            }
        }
    }
    
    /**
     * True when both service and playlist exist and the service's playlist matches this one; the
     * playback state is not checked, so a stopped or paused service on this playlist also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (null != audioService) && (null != playlist) && (playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Before API 23 (M) apps are not asked for write-settings access, so it counts as granted.
     */
    private boolean canWriteSettings() {
    	boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	result = Settings.System.canWrite(this);
        } else {
        	result = true;
        }
        return result;
    }

    /**
     * A device counts as having phone service unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; with no TelephonyManager the answer is true.
     */
    private boolean hasPhoneService() {
    	boolean result;
	    final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		result = (null == telephony) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
    }

    /**
     * Returning from the write-settings screen continues to the storage step only if access is now
     * granted and a request is still pending; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
	        case REQUEST_SETTINGS_ACCESS:
	        	if (canWriteSettings()) {
	        		if ((pendingPermissionRequest != -1) && (pendingPermissionValue != -1)) {
	        			requestStoragePermission(pendingPermissionRequest, pendingPermissionValue);
	        		}
	        	} else {
	            	pendingPermissionRequest = -1;
	            	pendingPermissionValue = -1;
	        	}
	        	break;     	
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. A grant runs startSetRingtone with the
     * stored position; a denial or an empty result, as when the prompt is interrupted, does
     * nothing. The pending values are cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If the permission is granted, set the ringtone.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                	startSetRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                // If the permission is granted, set the notification sound.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                	startSetRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                // If the permission is granted, set the alarm sound.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                	startSetRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    	pendingPermissionRequest = -1;
    	pendingPermissionValue = -1;
    }

    /**
     * First step of the ringtone flow when write-settings access is missing: stores type and
     * position and asks the user to open the system screen; declining or cancelling clears them.
     */
    private void requestSettingsPermission(int type, int position) {
    	pendingPermissionRequest = type;
    	pendingPermissionValue = position;
        // Show an explanation of permission needed and request permission after the user dismisses dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE: {
	                            // Request permission from the user to write settings
	        					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        			        // The package URI names this app, so the settings screen opens on
	        			        // its own write-settings toggle.
	        			        intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
	        			        startActivityForResult(intent, REQUEST_SETTINGS_ACCESS);
	                            break;
	                        }

	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                        	pendingPermissionRequest = -1;
	                        	pendingPermissionValue = -1;
	                            break;
	                    }
	                }
	            },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	pendingPermissionRequest = -1;
                    	pendingPermissionValue = -1;
                    }
                }
        );
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressActive
     * so onCreateOptionsMenu shows the spinner later. With a refresh item the flag ends up false,
     * since nothing is left to replay.
     */
    private void showRefreshProgress() {
        if (null != refreshItem) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressActive = (null == refreshItem);
    }

    /**
     * Collapses the spinner and clears the replay flag, so a menu created later starts without it.
     */
    private void hideRefreshProgress() {
        if (null != refreshItem) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Looks the seek bar up again and syncs it with the service only when the service is on this
     * playlist: enables it, sets max to the duration, fills the times, schedules progressRunnable
     * while playing, and installs the seek listener. Otherwise it disables the bar, zeroes both
     * times, shows no_track, stops blinking and redraws the list.
     */
    private void updateServiceUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlayingCurrentPlaylist()) {
		        seekBar.setEnabled(true);
		        if (audioService.hasTrack()) {
		            seekBar.setMax(audioService.getDuration());
	            	// The service title replaces the shown one only when no title view is cached,
	            	// nothing has been shown, or the no_track text is showing, so an error or
	            	// status message is not overwritten.
	            	if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
		            	setTrackTitle(audioService.getTrackTitle());
	            	}
		            final int currentPosition = audioService.getPosition();
		            String currentTime;
		            // -1 from getPosition or getDuration is shown as 0:00.
		            if (currentPosition != -1) {
		                seekBar.setProgress(currentPosition);
		                currentTime = TimeFormatter.format(currentPosition);
		            } else {
		                seekBar.setProgress(0);
		                currentTime = "0:00";
		            }
	                setCurrentTime(currentTime);
		            final int totalTime = audioService.getDuration();
		            String totalTimeStr;
		            if (totalTime != -1) {
		                totalTimeStr = TimeFormatter.format(totalTime);
		            } else {
		                totalTimeStr = "0:00";
		            }
	                setTotalTime(totalTimeStr);
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressRunnable, 1000L);
		            }
		        } else {
		            seekBar.setProgress(0);
		        }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        	// Only user drags seek, and only while the service is on this
                        	// playlist; the time label follows the thumb for any user drag.
                        	if (fromUser && (null != audioService)) {
		                        if (isPlayingCurrentPlaylist()) {
		                            audioService.seekTo(progress);
		                        }
                                setCurrentTime(TimeFormatter.format(progress));
	                        }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayControls(audioService.isPlaying());
            } else {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
            	stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the manager
     * service to save it under Audio616358_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.qualalix.dj.hamida.Audio616358.PlaylistManager.action.SAVE", null, this, Audio616358_PlaylistManager.class);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616358_playlist.json");
        Audio616358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been cached; otherwise stops the timer and forces the
     * time visible, since a stop between ticks could leave it hidden.
     */
    private void stopBlinking() {
    	if ((null != blinkTimer) && (null != currentTimeView)) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

	/**
     * A new item of the list has been selected.
     *
     * @param position
     *            The position of the selected item.
     */
    @Override
    public void onItemClick(int position) {
    	// Negative positions are ignored.
    	if (position < 0) {
            return;
    	}
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // We have to listen for the service's state changes and update the UI
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates unless the service is playing this playlist
            if (!isPlayingCurrentPlaylist()) {
            	return;
            }

            if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
                intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. Stopped clears
                // position and title, Preparing shows the service title, Playing runs the full
                // updateServiceUi, which also restarts the progress loop, and Paused starts the
                // blinking time.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                    	if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                    	}
                    	if (null != seekBar) {
                    		seekBar.setProgress(0);
                    	}
	                    setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows no_track.
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
                        }
                        break;
                    case Preparing:
                    	if (null != audioService) {
                            setTrackTitle(audioService.getTrackTitle());
                    	}
	                    updatePlayControls(true);
                    	stopBlinking();
		            	if (null != seekBar) {
		            		seekBar.setProgress(0);
		            	}
	                    setCurrentTime("0:00");
                        break;
                    case Playing:
	        			updateServiceUi();
                        updatePlayControls(true);
                    	stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (null != blinkTimer) {
    	                    blinkTimer.start();
                        }
                        break;
                }

                // Notify the adapter that the audio service state has changed so it can update track icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates apply only once the seek bar has been looked up.
            	if (null != seekBar) {
                    final int seekPosition = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0 /* defaultValue */);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
            	}
            } else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Update the text with the current track's title and artist
            	String trackTitle = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
            	// An empty text shows no_track; while the service is stopped, a new text is
            	// blanked unless no_track is already showing.
            	if ((null == trackTitle) || (trackTitle.length() == 0)) {
            		trackTitle = getString(R.string.no_track);
            	} else if ((null != audioService) && audioService.getState() == AudioService.PlaybackState.Stopped) {
            		if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
	            		trackTitle = "";
            		}
            	}
	            setTrackTitle(trackTitle);
            } else if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {
            	    // Nothing to do when the track changes
            } else if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
            	if (null != errorMessage) {
		            // The service's error message replaces the track title.
		            setTrackTitle(errorMessage);
	            }
            }
        }
    }

    // Receiver for AudioCache service broadcasts; currently ignores them
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // We get information about the SetRingtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // We get information about the Playlist Manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // audioServicePlaying is computed before the field is replaced, because it asks
                // whether the service is idle or holds the old playlist; only in that case is the
                // new playlist pushed to the service again below.
                final boolean audioServicePlaying = (null != audioService) && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));

            	// Modes come from preferences rather than from the loaded file, so the user's last
            	// choice is kept.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio616358_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                	playlist = loadedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
               		// Set this playlist in the service to make sure both are in sync
			        syncPlaylists(playlist);

			        refreshPlaylistAdapter();

			        updateShuffleIcon(getShuffleMode());
			        updateRepeatIcon(getRepeatMode());

        	        // The loaded playlist, now carrying the current modes, is saved back through
        	        // the manager.
        	        savePlaylist();

                	if (audioServicePlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.errorCount = 0;
                	}

    	            updateServiceUi();

    	            // If the audio service is playing, but paused, make the time indicator blink
                    if ((null != audioService) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (null != blinkTimer)) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt by expanding the
                // resource arrays.
                expandPlaylist();
            } else if ("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean audioServicePlaying = (null != audioService) && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));

            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio616358_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                	playlist = expandedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
               		// Set this playlist in the service to make sure both are in sync
			        syncPlaylists(playlist);

			        refreshPlaylistAdapter();

			        updateShuffleIcon(getShuffleMode());
			        updateRepeatIcon(getRepeatMode());

                	if (audioServicePlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.errorCount = 0;
                	}
                }
            	// The spinner is hidden even when the manager published no playlist.
            	hideRefreshProgress();
            } else if ("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
				if (null != statusStr) {
					// The STATUS extra must be an exact PlaylistStatus name; only an expansion
					// error changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
            				hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
            }
        }
    }

    /**
     * The parameter shadows the field, and the isEqualTo test reads the field; both callers in
     * this class pass the field itself. A service playlist that is neither equal nor matching
     * makes the method return without handing anything over. Otherwise the new playlist gets the
     * service's current track and player state, and is then given to the service with the error
     * counter reset.
     */
    private void syncPlaylists(Playlist playlist)
    {
	    if ((null != audioService) && (null != playlist)) {
    		Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
                Playlist.ensureInitialized();

				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int srcIndex = servicePlaylist.getCurrentIndex();

					// If the current position is not valid, or not the same track that was playing, try to find it
					if ((srcIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(srcIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (null != item) {
							// Get the index of the track in the new playlist
							srcIndex = playlist.indexOf(item);
							if (srcIndex == -1) {
								srcIndex = playlist.indexOfUrl(item.url);
							}
						} else {
							srcIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's current index as
					// it was.
					if (playlist.isValidIndex(srcIndex)) {
						playlist.setCurrentIndex(srcIndex);
					}
				}

				// Retain the state of the current playlist that is playing
				playlist.playerState = audioService.getState();
    		}

			// Set this playlist in the service to make sure both are in sync
	        audioService.setPlaylist(playlist);
	        audioService.errorCount = 0;
	    }
    }
    
    /**
     * Performs background cache sync
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference set by cacheServiceConnection before execute; doInBackground reads the
         * playlist and both services through it off the main thread.
         */
        Audio616358 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the playlist and reconciles each URL's cache entry: completed entries stay
         * completed only if caching is enabled and the named local file exists, DOWNLOADED entries
         * are promoted or reset to NONE by the same check, QUEUED entries are enqueued again when
         * auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. With a
         * service, the playing item is then marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Object doInBackground(Object[] params) {
        	// This method is called on a background thread, so don't do anything that would interfere with threaded ops
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((null != playlist) && (null != activity.audioCacheService)) {
                boolean forceCaching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (null != activity.audioService) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty(), and the PLAYING or STREAMING cleanup treats every such
                    // mark as stale.
                    AudioItem playingItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    String path;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (null == item) {
                            continue;
                        }
                    	path = item.url;
                    	boolean isPlayingItem = item.isSameAs(playingItem);
                        if (activity.audioCacheService.isAvailable(path)) {
                        	CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                        	if (cacheItem.completed) {
    		                	// verified is false whenever caching is disabled, so with caching
    		                	// off every completed entry found here is marked not completed.
    		                	boolean verified = forceCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
    	                        if (!verified) {
    		                        activity.audioCacheService.setCompleted(path, false);
    		                        changed = true;
    	                        }
                        	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    		                	boolean verified = forceCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
    		                    if (verified) {
    		                        activity.audioCacheService.setCompleted(path, true);
    		                    } else {
    				    			activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
    		                    }
    		                    changed = true;
                        	}
    	                    
    	                    CacheItem.CacheState cacheState = cacheItem.state;

    	                    // Queue up, but only if background auto-download is enabled
                        	if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
    			                if (item.isCacheable() && !item.type.isLive()) {
    				            	activity.audioCacheService.enqueueDownload(item.url);
    			                }
                        	}
    	                    
    	                    // Make sure there aren't any stale 'playing' items
    	                    else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))) {
    	                    	if (!playingCurrentPlaylist || (!isPlayingItem)) {
    			                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
    	                    		changed = true;
    	                    	}
    	                    }	                    
                        }
                        
                        if (playingCurrentPlaylist && isPlayingItem) {
                        	if (activity.audioService.isPlaying()) {
                        		if (activity.audioService.isStreaming()) {
    			                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                        		} else {
    			                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                        		}
    	                    	changed = true;
                        	} else if (activity.audioService.isPaused()) {
    		                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
    	                    	changed = true;
                        	}
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (null == item) {
                            continue;
                        }
                    	String path = item.url;
                        if (activity.audioCacheService.isAvailable(path)) {
                        	CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                        	if (cacheItem.completed) {
    		                	boolean verified = forceCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
    	                        if (!verified) {
    		                        activity.audioCacheService.setCompleted(path, false);
    		                        changed = true;
    	                        }
                        	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    		                	boolean verified = forceCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
    		                    if (verified) {
    		                        activity.audioCacheService.setCompleted(path, true);
    		                    } else {
    				    			activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
    		                    }
    		                    changed = true;
                        	}
                        }
                    }
                }
            }
	        // changed tells onPostExecute whether the list needs a redraw.
	        return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
        	// This method is called on the main thread, so UI operations are allowed
        	Boolean changedResult = (Boolean)result;
	        // The list is redrawn only when an entry changed and the task was not cancelled.
	        if (!isCancelled() && changedResult && (null != activity.recyclerView)) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
	        }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Clicks on ids not listed below are ignored.
        if (null == view) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (null != audioService) {
                    // Hands this playlist to the service and plays its current index, or index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	
                	// Get the current position of the playlist
                    intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // Previous and next go through the service only when it is on this playlist;
                // otherwise they move this playlist's current index and redraw the list without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
		            playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
		            playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
            	// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
                break;

            case R.id.indicator_repeat: {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode; an unknown mode returns without change.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        return;
                }
                break;
            }
        }
    }

    /**
     * Called when the activity's state should be restored, and a config change
     * has occurred.
     *
     * @param savedInstanceState
     *            The saved state information.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity's state should be saved, when a config change
     * occurs.
     *
     * @param outState
     *            The Bundle used to store state information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // TrackInfoScrollY key is not written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (null != pendingTrackItem) {
	        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
	    outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried through a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when an instance of the activity is started.
     */
    @Override
    protected void onStart() {
        // Binding is attempted once per start, guarded by serviceBound and serviceBinding, and the
        // cache service is bound alongside the audio service. Each receiver is registered only
        // when its field is null, which onStop restores, and the UI is synced at the end.
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // See if we should bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1/* Context.BIND_AUTO_CREATE */);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up to receive updates
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (null != audioServiceReceiver) {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }

        // Set up to receive updates
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (null != setRingtoneReceiver) {
	            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
        }

        // Set up to receive updates
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalix.dj.hamida.Audio616358.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (null != playlistManagerReceiver) {
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        
        // If the audio service is active, make sure we're displaying the latest info
        updateServiceUi();
    }
    /**
     * Called by the system when the activity is stopped.
     */
    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding.
        super.onStop();

        if (playlistExpandable && !Audio616358_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
        }

        if (null != cacheSyncTask) {
        	// Cancelled so the task stops touching the services once they are unbound.
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

        // If the audio service is bound to our activity, unbind so we don't leak a ServiceConnection
        if (serviceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister listener
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister listener
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister listener
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Get rid of UI references
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and its replay flag, so the next menu starts without it.
        hideRefreshProgress();
    }

    /**
     * Called by the system before this activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task so its callbacks do not show dialogs on a destroyed activity.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides: EXPANDED expands the
        // resource arrays again, SAVED reloads the JSON with the one-day max age of 86,400,000 ms,
        // and other statuses do nothing.
        if (playlistExpandable) {
	        AdManager.reset();

            PlaylistStatus status = Audio616358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

	    // Loads the content ad again into the same layout used in onCreate.
	    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, adLayout);
    }

}
