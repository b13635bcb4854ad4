/*
 * Runs a screen that lists audio tracks and drives two bound services: AudioService for playback
 * and AudioCacheService for downloads. The playlist is built from resource arrays right away
 * unless those arrays make it expandable. In that case Audio616352_PlaylistManager is asked to
 * load a saved JSON file or to expand the resources, and it reports back through local broadcasts
 * handled by PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver
 * broadcasts and a once-a-second progress runnable, which update the seek bar, times, title and
 * play/pause buttons. Shuffle and repeat choices are kept in shared preferences and reapplied
 * whenever a playlist arrives. A per-item context menu starts track-info dialogs,
 * ringtone/notification/alarm setting and cache actions; the track-info work runs in background
 * tasks whose listeners write this activity's fields.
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
 * The activity is its own button click listener and also PlaylistAdapter's item-click and
 * context-menu listener, which is why refreshList passes `this` three times when it creates the
 * adapter.
 */
public class Audio616352 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * A single helper is shared by every instance of the class; in this class it is only consulted
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityThemeHelper sCompat = new AndromoActivity.ActivityThemeHelper();

    // -------------------- Request codes and dialog ids

    private static final int RINGTONE_REQUEST = 1;
    /**
     * The three sound request codes double as runtime-permission request codes;
     * onRequestPermissionsResult and requestStorageAndSave map each one to a RingtoneManager type
     * (ringtone, notification, alarm).
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult; its
     * value is kept apart from the three permission codes so the two callbacks cannot confuse
     * them.
     */
    private static final int WRITE_REQUEST = 50;

    /**
     * Dialog ids for showDialog/removeDialog. TRACK_INFO_DIALOG_ID has the same value as
     * NOTIFICATION_REQUEST, but dialog ids and request codes are separate namespaces, so this does
     * not clash.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int WAIT_FOR_INFO_DIALOG_ID = 3;

    // -------------------- Saved state keys

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite the name, this key holds the parcelable pendingTrack, not a boolean; its presence on
     * restore makes onCreate treat track info as showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing and its scroll view can be found; onCreate
     * reads it with a default of 0, the top.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * These three flags restore the refresh action's state after recreation, so a refresh that is
     * still running shows its progress again once the menu is rebuilt.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys inside getPlaylistPrefs that store enum names. They are parsed back with valueOf, so a
     * stored string that is not a constant name would throw IllegalArgumentException when read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // -------------------- Intent extras

    private static final String TRACK_INDEX = "com.qualalix.dj.hamida.extra.TRACK_INDEX";
    /**
     * Every place in this class that sets PLAYER_TYPE passes 0.
     */
    private static final String PLAYER_TYPE = "com.qualalix.dj.hamida.extra.PLAYER_TYPE";
    private static final String FROM_URI = "com.qualalix.dj.hamida.extra.FROM_URI";
    /**
     * Carries PLAYLIST_FILENAME to the playlist manager on the LOAD, EXPAND and SAVE actions, so
     * all three work on the same saved file.
     */
    private static final String FILENAME = "com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME";

    // -------------------- Playlist file

    private static final String PLAYLIST_FILENAME = "Audio616352_playlist.json";
    /**
     * Asset folder assigned to every playlist built here. Track-info lookups for asset items
     * prefix the item url with the playlist's folder, or with this path when there is no playlist.
     */
    private static final String PLAYLIST_PATH = "Audio616352/playlist_990459_580866_616352";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Passed to the manager's LOAD action as the
     * oldest saved playlist it should accept.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // One day.

    // -------------------- AudioMain

    int appIconRes = -1;

    // For handling external storage and ringtone permission.
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the permission request code and pendingRequestType holds the
     * playlist position of the chosen item, not a sound type. Both stay -1 whenever no sound
     * request is pending.
     */
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // For share intent
    private Toast toast = null;

    // -------------------- Player UI

    private int lightColor = 0xdfffffff;
    /**
     * Both colors start out the same and are replaced by applyThemeColors. Light tints the active
     * controls and the indicators of enabled modes; dark tints the indicators of disabled modes.
     */
    private int darkColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBinding is set before bindService and serviceBound is set in onServiceConnected.
     * Checking both in onStart keeps the activity from binding twice while a connection is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context-menu entry in onCreateContextMenu and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing. Other code
     * compares it with R.string.no_track to tell whether a real title is showing, and it is saved
     * and restored with the instance state.
     */
    private String statusText;

    /**
     * Looked up lazily on first use. onStop nulls trackTitleView and seekBar so that stale views
     * are not reused after the activity restarts.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The same view shows the current time and is toggled by blinkTimer while playback is paused.
     */
    private TextView blinkText; // XML layout names this "time_current"
    /**
     * The visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Exactly one of these two buttons is visible at a time; see updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // -----

    private AudioService audioService;

    /**
     * Null until cacheServiceConnection connects. Several cache actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private CacheStatusListener cacheStatusListener;

    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity. Task
     * callbacks post dialog changes through it so those changes run on that thread.
     */
    private final Handler uiHandler = new Handler();

    // -------------------- Playlist

    private Playlist currentPlaylist;
    /**
     * Both fields are set in onCreate. saveListState reads the first fully visible row from
     * layoutManager, and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist is set to expandable if it contains references to external files
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 if the service is idle, then
     * clears the flag. onCreate resets it on every creation.
     */
    private boolean pendingAutoRefresh;

    // -------------------- Lifecycle

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A null receiver field means that receiver is not registered. onStart registers only the null
     * ones, and onStop unregisters them and nulls them again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation of the default display, recorded once per creation; -1 until it has been read.
     */
    private int displayRotation = -1;

    // -------------------- Content Loaders

    private CacheCheckTask cacheCheckTask;

    // -------------------- Scrollable Playlist

    // Preference name where the list position is saved.
    private static final String LIST_STATE = "listIndex";
    /**
     * Written by saveListState into the activity's private preferences, next to LIST_STATE.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    // An intent can set this to auto-play an item.
    private int autoPlayTrack = -1;
    /**
     * Read in onCreate only on a fresh creation (no saved state), so a recreated activity does not
     * play the same track again.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    // -------------------- Playlist Manager

    private static final String LOAD_RECEIVER = "com.qualalix.dj.hamida.AudioActivity";

    // -------------------- Toolbar Menu

    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * starts the progress once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set to true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    // -------------------- Track Info Dialog

    boolean showingTrackInfo;
    /**
     * Created in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    View trackInfoView;
    /**
     * Reapplied in onPrepareDialog after layout, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before WAIT_FOR_INFO_DIALOG_ID is shown,
     * saved as a parcelable across recreation, and cleared when the fetch is cancelled or, for
     * streams and failed asset opens, when it ends.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataLoadTask metadataTask;
    /**
     * Url of the last live stream whose status fetch returned null or the empty info. It is
     * written by StreamInfoListener and checked by isNewBadHtml so that the same stream is not
     * fetched again.
     */
    volatile String lastBadHtml;
    private static final String LAST_BAD_HTML = "LastBad7Html";

    // ------------------------------------
    // BEGIN OVERRIDE METHODS

    /**
     * Sets up the player controls and the track list, restores saved state and loads or builds
     * the playlist.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616352_activity_title);

        // The stub is filled with the controls layout so that the button lookups below find their
        // views. Without a stub nothing is inflated, and every lookup below is null-checked.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID); // Don't change ID from XML.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The two buttons are cached in fields so that updatePlayPauseButtons can switch their
        // visibility without searching again.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        // All six control buttons route to onClick(View), which tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        //----- Set up the list.

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row size changes do not resize the RecyclerView, which lets it skip some layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions use it to build the app-name fallback text.
        if (appIconRes == -1) appIconRes = AppUtils.getAppNameResId(this);

        //----- Restore instance state

        boolean showingTrackInfo;
        // The local flag and the field can differ. The local one also becomes true when a
        // pendingTrack is restored; the field keeps the saved value. Both feed the age choice when
        // the saved playlist is loaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was still running when the activity was destroyed counts as track info
            // showing, because the progress dialog will be recreated and will restart the fetch.
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        //----- Set any auto-play track indicated by intent.

        Intent intent = getIntent();
        // Only a fresh launch takes the auto-play position from the launching intent; -1 means
        // none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Cleared on every creation so that an auto-refresh request from a previous instance does
        // not start playback.
        pendingAutoRefresh = false;

        // If the manager is already loading or expanding, no second request is sent. The result
        // reaches PlaylistManagerReceiver, and currentPlaylist stays null until then.
        if (Audio616352_PlaylistManager.isLoadingOrExpanding(this)) {

            // On recreation these flags were restored from the bundle above; only a fresh creation
            // recomputes them from the track resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio616352_track_types,
                        R.array.Audio616352_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Don't refresh now. We'll refresh when broadcast is received.

            if (Audio616352_PlaylistManager.isExpanding(this)) {
                // This runs before the menu exists, so it only sets startProgressWhenReady; the
                // spinner starts in onCreateOptionsMenu.
                showRefreshProgress();
            }

        } else {

            // With the manager idle, the code either asks it to load the saved playlist
            // (expandable tracks) or builds the playlist in place from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio616352_track_types,
                    R.array.Audio616352_track_files);
            if (playlistExpandable) {

                // A saved playlist is accepted regardless of age while track info is shown.

                needRefreshAction = true;
                // Example: a pendingTrack was restored but the saved showing flag was false. The
                // local flag is true and the field is false, so the condition is false and the age
                // limit passed is 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // The builder reads tracks straight from the four parallel resource arrays: files,
                // titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_PATH;
                builder = builder.withTracks(
                        this,
                        R.array.Audio616352_track_files,
                        R.array.Audio616352_track_titles,
                        R.array.Audio616352_track_descriptions,
                        R.array.Audio616352_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is this class's name, the same id expandPlaylist gives its seed playlist.
                builder.id = getClass().getName();
                currentPlaylist = builder.build();

                // Attaches the adapter, restores the scroll position and performs any pending
                // auto-play.
                refreshList();
            }
        }

        //----- Misc view configuration

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // getDefaultDisplay may return null; the rotation is then left at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // ----- Set colors from the toolbar theme.

        applyThemeColors(-1);
    }

    /**
     * Build menu from XML resource.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareVisible is set, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu entirely.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is wanted. When it is null,
        // showRefreshProgress falls back to setting startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Progress requested before the menu existed is started now.

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while track info is loading.
     *
     * @param id Identifies which dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity-managed dialogs are created once per id and cached until removeDialog is
        // called; onPrepareDialog runs on every showDialog.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // Kept in a field because onPrepareDialog and onSaveInstanceState need to reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the button and a cancel clear showingTrackInfo, so the saved state records
                // that the dialog is closed.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case WAIT_FOR_INFO_DIALOG_ID:
                // An indeterminate spinner is shown while onPrepareDialog's task fetches the info.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the track and removes the dialog
                        // instead of keeping it cached. Nothing happens here if no task was
                        // recorded.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(WAIT_FOR_INFO_DIALOG_ID);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Populates the track info views before display, or starts loading the track info.
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The fields were filled by a listener or by fillStreamTrackInfo before
                // showDialog, so this only copies them into the views.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the R.string.track_has_no_title placeholder
                        // instead.
                        titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // ----- Sections without a value are hidden.

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream-status and description sections follow the
                    // same pattern: heading, divider line and text are made VISIBLE together when
                    // the value is non-empty, and GONE (taking no space) when it is null or empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the pending layout;
                                // scrolling before the text is measured has no content height to
                                // move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case WAIT_FOR_INFO_DIALOG_ID:
                // Each time the progress dialog is prepared, a fresh fetch starts. Live streams
                // get a status fetch, asset items get their file descriptor read, and any other
                // item is fetched by url.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if(audioItem.type.isLive()) {
                        // Example: lastBadHtml is "s" and the stream url is "s". The check is
                        // false, so empty info is shown at once and nothing is fetched.
                        if(isNewBadHtml(audioItem.url)) {
                            pendingTrack = audioItem;
                            StreamInfoListener listener = new StreamInfoListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        MetadataListener listener = new MetadataListener(this, audioItem);
                        // An asset item is opened from the APK's assets as a file descriptor, and
                        // AssetInfoTask reads the metadata from it.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String assetPath = audioItem.url;
                                // Example: folder "f" and url "a.mp3" give "f/a.mp3". A null or
                                // empty folder leaves the url unchanged.
                                String sourceFolder = currentPlaylist != null ? currentPlaylist.folder : PLAYLIST_PATH;
                                if (sourceFolder != null && !"".equals(sourceFolder)) {
                                    assetPath = sourceFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                // Posted rather than run directly, so the dialog swap happens
                                // after onPrepareDialog has returned.
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(audioItem.url);
                        }
                    }
                } else {
                    // With no track to fetch, such as after a restore without one, the progress
                    // dialog is just removed.
                    if (uiHandler != null) {
                        uiHandler.post(new DismissTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the saved preferences each time the menu opens, so they
        // follow changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int resourceId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(resourceId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode(); // Read from preferences.
                // OFF has no case of its own; it keeps this default.
                int resourceId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(resourceId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to menu selections. Items not handled here are passed to the base class.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // This item only shows a message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The text is chosen in order: the service's current track title (skipped when it
            // equals the no-track placeholder), plus its url when the item is remote; then the
            // playlist's current item; then the app name.
            case R.id.share:
                String shareText = "";

                // Format using currently playing track info if available.

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // Example: title "T" and remote url "u" give the listening_to text for "T",
                    // then a space, then "u".
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item2.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {

                    // Format using the current playlist track.

                    String nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                    shareText = nowPlayingText;
                }
                // An empty text means neither source gave anything, so the app name is shared
                // instead.
                if (shareText.length() == 0) {

                    // If can't find itemized info, share listening to.

                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The scroll position is saved first so that the list can return to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // These two cases leave handled false, so the item also reaches
            // super.onOptionsItemSelected, and that call decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // A repeat choice counts as handled only when a playlist exists; otherwise the base
            // class sees it.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The stop request goes to the service as an action intent. This needs a bound
            // service, because the action name comes from it.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // If not handled so far, the base class has a chance to handle.

        if (!handled) {
            // Returns the base class's answer: true if it consumed the item, otherwise false.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Colors the player controls to match the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int body) {
        // -1 means the swatch has no usable color, and the controls' background is left as it is.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonsLayout != null) {
                buttonsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // body of -1 makes applyThemeColors read the text color from the toolbar theme instead.
        applyThemeColors(body);
    }

    /**
     * Save list state to preferences file.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll row and player state are stored before the activity
        // can be killed.
        saveListState();

        // Cleared here and set again only in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from the stored preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together under one guard, so onStop can unbind both together.
        // BIND_AUTO_CREATE creates a service that is not running yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE,0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop nulls the fields, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            // Initialize the broadcast receiver to refresh the list when a playlist is loaded.

            IntentFilter broadcastFilter = new IntentFilter("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // audioService may still be null here, so the UI shows the idle state until
        // onServiceConnected refreshes it again.
        refreshPlayerUi();
    }

    /**
     * Re-expands or reloads an expandable playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status is expanded again,
        // SAVED reloads the file with the one-day limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio616352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers. Hides progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would overlap with a second request.
        if (playlistExpandable) {

            // Don't save if the manager is busy saving or expanding.

            if (!Audio616352_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // The task reads the cache service and playlist from a background thread, so it is stopped
        // before the services are unbound.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Both connections are unbound only if the audio connection completed. serviceBinding is
        // cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // ----- These views are looked up again when needed.

        trackTitleView = null;
        // seekBar is nulled; refreshPlayerUi and the Stopped broadcast look it up again.
        seekBar = null;

        // ----- Hide refresh icon if visible.

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so that its listener does not touch the activity's
        // dialogs after destroy.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets the pending sound once storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type, and pendingRequestType holds the list position
        // that requestStorageAndSave stored.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                // Only the first result is checked, because each request asks for the single
                // storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset the pending request.
        pendingRequestCode = -1;
        // The pending request is cleared whatever the outcome, including a denial and an unrelated
        // code.
        pendingRequestType = -1;
    }

    /**
     * Continues a pending sound request after returning from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, resultCode is ignored; the setting is checked again. If
        // it is now allowed, the pending request moves on to the storage-permission step; if not,
        // it is dropped.
        if (requestCode == WRITE_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStorageAndSave(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Save track info and UI state so it's retained across orientation change.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats its presence as track info
        // showing.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            // The offset is read from the live scroll view at save time, so the restored dialog
            // opens at the same place.
            if (trackInfoView != null) {
                View contentView = trackInfoView.findViewById(R.id.scrollview);
                if (contentView != null) {
                    trackInfoScrollY = contentView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // This is restored in onCreate().

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // finished.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad goes into the same layout that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616352_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static helper.
        return sCompat.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the player control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the service the current playlist, resets its error count and sends the play
        // action with the list's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex can be -1 when nothing is selected; the value is passed on
                // unchanged.
                playIntent.putExtra(TRACK_INDEX, currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra(PLAYER_TYPE, 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this list, the service moves to the previous track.
            // Otherwise only the local selection moves and the list is redrawn; nothing starts
            // playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
            // it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (getRepeatMode()) {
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

    // END OVERRIDE METHODS
    // ------------------------------------
    // BEGIN HELPER METHODS

    /**
     * Update playlist using last saved state.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. NOT_LOADED
        // makes the receiver expand the playlist instead.
        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.LOAD", null, this, Audio616352_PlaylistManager.class);
        intent.putExtra(FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the "listening to" text for an item. Used for share.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; title "T" with
        // artist "R" and year "Y" gives "T (R, Y)"; title "T" with only year "Y" gives "T (Y)".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // Without a title, the text is the url alone (or empty), with no details and no second
            // copy of the url.
            if (title == null || title.length() == 0) {
                nowPlaying = item.url != null && item.url.length() > 0 ? item.url : "";
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String extra = title;
                // The parentheses are added only when at least one detail is present, so a bare
                // title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    extra += " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else {
                        extra += year;
                    }
                    extra += ")";
                }

                // ----- Append the address if the item has one.

                if (item.isRemote()) {
                    if (extra.length() > 0) {
                        extra = extra + " ";
                    }
                    extra = extra + item.url;
                }
                nowPlaying = extra;
            }
        }
        // The result is always passed through R.string.listening_to, even when nowPlaying is
        // empty.
        String listeningText = getString(R.string.listening_to, nowPlaying);
        return listeningText;
    }

    /**
     * Fills the track info fields for a live stream from its Shoutcast status.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String details;
        // The empty info is detected by reference comparison with what ShoutcastInfo.empty()
        // returns, not by comparing contents.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream name "N" give "Radio", two line breaks, then
            // "N". An empty name leaves just "Radio".
            trackInfoTitle = info.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
            // The details are five lines joined by the platform line separator: online/offline
            // (status non-zero means online), current and unique listeners, peak, maximum and
            // bitrate.
            details = getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        // Stream info fills only the title, status and description. Artist, album and year are set
        // to empty so that onPrepareDialog hides their sections.
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for a live stream.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // These are cleared at once, so a cancel arriving before the posted runnable finds no task
        // to stop.
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            // The dialog swap runs on the handler's thread, whatever thread delivered the result.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAIT_FOR_INFO_DIALOG_ID);
                    fillStreamTrackInfo(item, info);
                    // New info always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Reconciles the service's playlist with a newly loaded playlist, carrying over the current
     * track and playback state, and hands the new playlist to the service.
     */
    private void validateServicePlaylist(Playlist playlist) {
        // The service is handed the newly loaded playlist. When the service already has a matching
        // but different playlist object, the current position and playback state are carried over
        // first.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds the activity's current playlist, there is no index
                // to carry over.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    // A service playlist from another source is left alone, and the new playlist
                    // is not handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Example: the service's index is 3, but item 3 is not the item it is actually
                    // playing, which sits at position 5 in the new playlist. Position 5 is found
                    // by item, or failing that by url, and becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service had a playlist, so the new playlist shows the same
                // play/pause/stop state.
                playlist.playerState = audioService.getState();
            }
            // The handover also happens when the service had no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the manager's replies: install a loaded or expanded playlist, expand when nothing
     * was loaded, and stop the refresh progress after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before currentPlaylist is replaced. It is true when the service has no
                // playlist or its playlist matches the old one, meaning the service should follow
                // the new list.
                boolean isPlayingSource = (audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)) :
                        false);
                // The saved modes are read before the swap and written onto the loaded playlist,
                // so the user's latest choices win over whatever the file held.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist newPlaylist = Audio616352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;

                    currentPlaylist.repeatMode = savedRepeat;
                    currentPlaylist.shuffleMode = savedShuffle;

                    validateServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back at once, with the preference modes applied
                    // to it.
                    savePlaylistToFile();

                    if (isPlayingSource) {

                        // The service gets the new instance of the playlist.

                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();

                    // Reloading while paused on this list restarts the blinking time, as on
                    // service connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Show blinking text: User needs to know they were playing something.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {

                // If the playlist wasn't loaded, we need to expand.

                expandPlaylist();

            } else if ("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handling as a load, except there is no save here (the expand request
                // already asked the manager to save), and the progress is hidden even if no
                // playlist came back.
                boolean isPlayingSource = (audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)) :
                        false);
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist newPlaylist = Audio616352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = savedRepeat;
                    currentPlaylist.shuffleMode = savedShuffle;

                    validateServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingSource) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // Hidden even when getCurrentPlaylist returned null, so the spinner does not keep
                // running.
                hideRefreshProgress();
            } else if ("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.qualalix.dj.hamida.Audio616352.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status extra is parsed with valueOf and must name a PlaylistStatus constant.
                // Only ERROR_EXPANDING needs UI work: stopping the spinner.
                String playlistStatus = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus playlistStatusEnum = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistStatusEnum) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates: play state, seek position, the now-playing text
     * and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every service broadcast is ignored unless the service is playing the list this
            // activity shows.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // While preparing, the pause button shows and the position resets to 0:00, so
                    // the previous track's time is not left on screen.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        // Show blinking text: User needs to know they were playing something.

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop may have nulled it.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop; the no-track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list, so row play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are dropped while the seek bar is not looked up;
                // refreshPlayerUi catches up later.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }
            } else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String metadataText = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While stopped, new text replaces a
                // real title with an empty string instead.
                if (metadataText == null || metadataText.length() == 0) {
                    metadataText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        // While stopped, a title already showing is cleared instead of replaced.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            metadataText = "";
                        }
                    }
                }
                setTrackTitle(metadataText);
            } else if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(intentAction)) {
                // Errors are shown in the title slot; a null message changes nothing.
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
            String intentAction = intent.getAction();

            // No feedback is shown for either result.
            if (!"com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    // SHUFFLE

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        // The local playlist is reordered and the list redrawn only when switching to SHUFFLE;
        // SEQUENTIAL just records the mode.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // The service may hold a separate playlist object, so its mode is set too.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service's list is reshuffled only when hasSameOrder reports that it differs from
            // the local order, or when there is no local playlist.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        // Save the setting.

        SharedPreferences preferences = getPlaylistPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name; commit writes synchronously, so the next
                // getShuffleMode sees it.
                editor.putString(PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle mode indicator only; does not modify the service.
     *
     * @param shuffle
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        // Only the indicator changes: SHUFFLE keeps the current drawable and gets the light tint,
        // and every other mode resets to the shuffle icon in the dark tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int darkOrLight;
            switch (shuffle) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    darkOrLight = darkColor;
                    break;

                case SHUFFLE:
                    darkOrLight = lightColor;
                    break;

                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    darkOrLight = darkColor;
                    break;
            }
            imageButton.setColorFilter(darkOrLight, PorterDuff.Mode.SRC_IN);
        }
    }

    // REPEAT

    /**
     * Sets the repeat mode for the service and the current playlist, updates the indicator and
     * saves the setting.
     *
     * @param repeat
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        // Unlike shuffle, the mode goes to the service's own setter, not to its playlist field.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the play and pause buttons to reflect current state. If playing, we display the pause
     * button. Otherwise, the controls show a play button.
     *
     * @param showPause
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button shows only when asked and when the service is playing this list; in
        // every other case the play button shows.
        showPause = showPause && isPlayingCurrentPlaylist();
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
     * Sets the light and dark control colors and repaints the player controls.
     *
     * @param textColor the light color, or -1 to read it from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // -1 means the light color is read from the toolbar theme. If the theme attribute does not
        // resolve, lightColor keeps its previous value.
        if (textColor == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, res));
                lightColor = textColor;
            }
        } else {
            lightColor = textColor;
        }

        // Arrive at dark color based on given text color.

        darkColor = lightColor;
        // The dark color starts equal to the light one and becomes the theme's inactive variant of
        // it when the toolbar theme resolves.
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            darkColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, res), lightColor);
        }
        // These locals shadow the fields of the same name; the fields are not changed here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(lightColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(lightColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the dark tint here; updateShuffleIndicator and updateRepeatIndicator
        // later switch to the light tint for enabled modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(lightColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reuses a single toast so it keeps up with quick changes.
     *
     * @param message String representing the toast to be displayed.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only replace the text, so a new message
            // does not queue behind the old one.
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
     * Shows a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(clickListener).setNegativeButton(clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks whether the URL differs from the last one whose status page could not be read.
     *
     * @param url The source URL we're investigating.
     * @return true if the status page should be fetched for this URL.
     */
    private boolean isNewBadHtml(String url) {
        // A null url gives false, so a live item without a url shows empty info without fetching
        // anything.
        boolean isNew = (url != null) && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Checks whether a cached file exists for the given cache path.
     */
    private boolean isCachedFilePresent(String localPath) {
        // The cache service maps the stored file name to a full path, which is then checked on
        // disk. The result is false without the service or with an empty name. It is called from
        // CacheCheckTask's background thread.
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the saved state still gets the
        // text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Set total time label immediately.
     *
     * @param time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set current time label immediately.
     *
     * @param time
     */
    private void setCurrentTime(String time) {
        // The current time uses the blinking view; setting its text does not change its
        // visibility.
        if (blinkText == null) {
            blinkText = (TextView) findViewById(R.id.time_current);
        }
        if (blinkText != null) {
            blinkText.setText(time);
        }
    }

    /**
     * Gets the analytics event name.
     *
     * @return
     */
    private static String getEventName() {
        // Returns "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Get the name for a particular sound type.
     *
     * @param type
     * @return
     */
    private String getSoundTypeName(int type) {
        // Callers in this class pass only the three RingtoneManager types, so the exception is not
        // reached from here.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent expandIntent;
        // The application context is used for the intent, so it does not hold this activity.
        expandIntent = new Intent("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio616352_PlaylistManager.class);
        // The seed playlist carries no tracks, only the folder, source, modes and id. The track
        // resource ids travel in the intent extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio616352_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616352_track_files);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616352_track_titles);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616352_track_descriptions);
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616352_track_types);
        expandIntent.putExtra(FILENAME, PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save.
        expandIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only swaps playlists afterwards, so list
        // listeners and scroll state survive reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio616352));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Returns to the first fully visible row that saveListState stored, or row 0 if none was
        // stored.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(LIST_STATE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // ----- Perform play request if waiting.

        if (currentPlaylist != null && audioService != null) {
            // An intent's auto-play track is used only while the service is stopped, or paused
            // on another source, so active playback is not interrupted. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // && binds tighter than ||: this reads as stopped OR (paused AND not this
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // Cleared so we never play twice.
                pendingAutoRefresh = false;
            } else if (pendingAutoRefresh) {
                // An auto-refresh starts from the first track under the same idle condition as an
                // auto-play request.
                boolean isPlayingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrack(0);
                }
                pendingAutoRefresh = false;
            }
        }
    }

    /**
     * Get the preferences that hold the shuffle and repeat modes.
     *
     * @return
     */
    private SharedPreferences getPlaylistPrefs() {
        // A named preferences file shared by the shuffle and repeat modes, separate from the
        // activity-private preferences that hold the list position.
        SharedPreferences prefs = getSharedPreferences(LOAD_RECEIVER, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Read the saved repeat mode, falling back to the current playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The mode is null only when the preferences are missing, because the default string is
        // OFF's name; then the playlist's mode, the service's mode, or OFF is used, in that order.
        SharedPreferences prefs = getPlaylistPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Read the saved shuffle mode, falling back to the current playlist, then the service, then
     * SEQUENTIAL.
     *
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        SharedPreferences prefs = getPlaylistPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the current list index, as well as current play status, to preferences for restore
     * upon resume or relaunch.
     */
    private void saveListState() {
        if(layoutManager == null) {
            return;
        }

        int visibleItem;
        // NO_POSITION means no row is fully visible, for example a single row taller than the
        // screen; 0 is stored instead.
        visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleItem == RecyclerView.NO_POSITION) {
            visibleItem = 0;
        }

        SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt(LIST_STATE, visibleItem);

                if (currentPlaylist != null) {
                    // Player state and current index are stored only when a playlist exists; the
                    // scroll row is stored either way.
                    editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                    editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    /**
     * Checks whether the service is playing the playlist shown in this activity.
     *
     * @return
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever either side is missing; otherwise the answer comes from Playlist.matches
        // against the service's playlist.
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Make sure the Settings -> write settings setting is ON.
     *
     * @return
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 there is no write-settings switch, so the answer is true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks the telephony manager's phone type to see if the device is a phone.
     *
     * @return true if the device is phone capable.
     */
    private boolean isCellularCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; otherwise any phone type other than
        // NONE does.
        boolean test = tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return test;
    }

    /**
     * Starts the refresh progress on the menu item, or remembers to start it once the menu exists.
     */
    private void showRefreshProgress() {
        boolean progressWillStart = false;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress indicator.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWillStart = true;
        }
        // Set to true only when the item is missing, so onCreateOptionsMenu starts the progress
        // later.
        startProgressWhenReady = !progressWillStart;
    }

    /**
     * Stops any refresh progress on the menu item.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the service and asks it to play the given track.
     */
    private void playTrack(int menuItemOrder) {
        // The index is set before the adapter lookup, so the list marks the chosen row even if the
        // service is missing.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(menuItemOrder);
        }

        // The item comes from the adapter at the same position; a missing adapter or item means
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(menuItemOrder) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            // Auto-resume is turned off because the user chose this track explicitly.
            audioService.setAutoResume(false);

            Intent startItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startItemIntent.putExtra(TRACK_INDEX, menuItemOrder);

            startService(startItemIntent);

            // Nulled so that the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not bound, the play intent is reused to bind, and the UI refreshes on
            // connection; otherwise it refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startItemIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sets the sound right away if storage permission is granted; otherwise requests it, explaining
     * why first if needed.
     */
    private void requestStorageAndSave(int requestCode, int itemIndex) {
        // Stored first, so that onRequestPermissionsResult or the rationale dialog knows which
        // item and sound type to finish.
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService can be started for the item.
        int permissionSave = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionSave != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, the explanation is shown first; only its
            // positive button requests the permission, and any other outcome drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals the requestCode passed in, so
                                        // the result arrives with the right sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio616352.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // The permission is already granted, so the sound is set at once and the pending
            // fields are reset right after.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setSoundFromTrack(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setSoundFromTrack(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setSoundFromTrack(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the pending request.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // After the confirmation, the system screen opens for this package; onActivityResult then
        // continues to the storage step.
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
                                startActivityForResult(intent, WRITE_REQUEST);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

    }

    /**
     * Plays the clicked list item.
     */
    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int pos) {
        // Entries are added with the action in the group id and the list position in the item id;
        // onContextItemSelected decodes both. Groups 1, 2, 3, 4 and 6 are added here.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(pos)) {
            AudioItem item = currentPlaylist.getItem(pos);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; a null item gets a generic
                // header.
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is shown only on phone-capable devices.
            if (ringtoneEnabled && isCellularCapable()) {
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the specified track as a ringtone, notification or alarm sound on the device.
     *
     * @param itemIndex
     * @param type
     */
    private void setSoundFromTrack(int itemIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and phone capability for ringtones. Each failure shows a message and returns.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item =
                currentPlaylist.isValidIndex(itemIndex) ?
                        currentPlaylist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        boolean cellCapable = isCellularCapable();
        if (!cellCapable && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its folder and the RingtoneManager type go to SetRingtoneService; its result
        // broadcast reaches SetRingtoneReceiver.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        setRingtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 is passed to the base class.
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                // Write-settings access is handled first, then storage permission; both paths end
                // in setSoundFromTrack.
                case 1: // Ringtone.
                    if (ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSave(RINGTONE_REQUEST, pos);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, pos);
                        }
                    }
                    break;

                case 2: // Notification sound.
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSave(NOTIFICATION_REQUEST, pos);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, pos);
                        }
                    }
                    break;

                case 3: // Alarm sound.
                    if (alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSave(ALARM_REQUEST, pos);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, pos);
                        }
                    }
                    break;

                // The shared text is built from the selected item rather than the playing one,
                // with the app name as fallback.
                case 4: // Share.
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(pos);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                shareText = nowPlayingText;
                                if (shareText.length() == 0) {
                                    // If can't find itemized info, share listening to.
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Setting pendingTrack before showDialog is what makes onPrepareDialog start the
                // fetch for this item.
                case 6: // Track info.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrack = audioItem;
                            showDialog(WAIT_FOR_INFO_DIALOG_ID);
                        }
                    }
                    break;

                // Download and play: a PendingIntent for the service's play action, carrying the
                // position, playlist id, manager prefix, optional title and a PendingIntent that
                // reloads the playlist file, is given to the cache service to fire once the
                // download allows playback.
                case 11: // Download and play.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // A fresh request code keeps this PendingIntent distinct;
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int playRequestId = IdGenerator.next();
                            Playlist currentSource = currentPlaylist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX,pos);
                            playIntent.putExtra(PLAYER_TYPE,0);
                            if (currentSource != null) {
                                playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", currentSource.id);
                            }
                            // The manager's action prefix and a load intent travel with the play
                            // request.
                            playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX", Audio616352_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", title);
                            }
                            // A separate, fresh request code keeps the load PendingIntent distinct
                            // from the play one.
                            Intent cachePlaylistIntent = Audio616352_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent intentLoadPlaylist = PendingIntent.getService(this, IdGenerator.next(), cachePlaylistIntent, 0);
                            playIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT", intentLoadPlaylist);
                            PendingIntent playItem = PendingIntent.getService(this, playRequestId, playIntent, 0);
                            if (playItem == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // When the cache service is bound it is called directly; otherwise the
                            // same download is started through an intent with the autoplay extras.
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playItem);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra(FROM_URI, audioItem.url);
                                cacheDownloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", playItem);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Queues a download without playing; live and non-cacheable items are skipped.
                case 12: // Queue a download.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()){
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra(FROM_URI, audioItem.url);
                                cacheDownloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
                                startService(cacheDownloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // Cancel a download in progress.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both groups play the item exactly like a row click.
                case 14:
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause applies only if this row is the current item of the list the service is
                // playing; the same holds for stop below.
                case 16:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resets playback to the start. The current item also seeks the player to 0; any
                // other item only has its stored cache progress reset.
                case 18: // Reset progress to the start.
                    if (audioService != null && currentPlaylist != null) {
                        boolean updateChange = false;
                        // The cache progress is reset only when the cache service is bound; the
                        // seek does not need it.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUrl(pos), 0);
                            }
                            updateChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUrl(pos), 0);
                            updateChange = true;
                        }
                        if (updateChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound service or, failing that, through a DELETE
                // intent.
                case 19: // Delete from cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.url);
                            } else {
                                Intent cacheDeleteIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra(FROM_URI, audioItem.url);
                                startService(cacheDeleteIntent);
                            }
                        }
                    }
                    break;

                // Group ids not handled here go to the base class, and its result is returned.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Receives the metadata of a file track and shows it in the track info dialog.
     */
    private static final class MetadataListener implements TrackInfoCallback {

        /**
         * Holds the activity directly and writes its track-info fields when the metadata arrives.
         */
        private Audio616352 activity;
        private AudioItem sourceTrack;

        public MetadataListener(Audio616352 parent, AudioItem track) {
            activity = parent;
            sourceTrack = track;
        }

        public AudioItem getSourceTrack() {
            return sourceTrack;
        }

        @Override
        public void onTrackInfo(TrackInfo metadata) {
            // A null metadata object gives empty strings, so every section except the item's own
            // description is hidden.
            String title = metadata == null ? null : metadata.title;
            String album = metadata == null ? null : metadata.album;
            String artist = metadata == null ? null : metadata.artist;
            String year = metadata == null ? null : metadata.year;
            String description = sourceTrack.description;

            // ----- Stash them for display in the dialog.

            activity.trackInfoTitle = title == null ? "" : title;
            activity.trackInfoAlbum = album == null ? "" : album;
            activity.trackInfoArtist = artist == null ? "" : artist;
            activity.trackInfoYear = year == null ? "" : year;
            // The description always comes from the playlist item, not from the file's metadata.
            activity.trackInfoDescription = description == null ? "" : description;
            activity.trackInfoShoutcast = "";
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            // The task is cleared before the dialogs are swapped, so a later progress cancel has
            // nothing to stop.
            activity.metadataTask = null;
            activity.removeDialog(WAIT_FOR_INFO_DIALOG_ID);
            activity.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Receives the Shoutcast status of a live stream and shows it in the track info dialog.
     */
    private static final class StreamInfoListener implements StreamInfoTask.ResultListener {

        /**
         * Holds the activity and the stream item until the status fetch returns.
         */
        private Audio616352 activity;
        private AudioItem sourceTrack;

        public StreamInfoListener(Audio616352 parent, AudioItem track) {
            activity = parent;
            sourceTrack = track;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            // A null or empty status records the url, so the next info request for this stream
            // skips the fetch.
            if (info == null || info == ShoutcastInfo.empty()) {
                activity.lastBadHtml = sourceTrack.url;
            }
            activity.showTrackInfo(sourceTrack, info);
        }

        @Override
        public void onError(String url, int code) {
            // The empty result that follows a failure records the url in onResult.
        }
    }

    /**
     * Shows the track's own title and description when its file could not be opened.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {

        /**
         * Posted when the asset could not be opened, so that the item's own title and description
         * are shown instead of nothing.
         */
        private Audio616352 activity;
        private AudioItem sourceTrack;

        public TrackInfoErrorRunnable(Audio616352 parent, AudioItem track) {
            activity = parent;
            sourceTrack = track;
        }

        @Override
        public void run() {
            activity.removeDialog(WAIT_FOR_INFO_DIALOG_ID);
            // Only the title and description are known here; the other sections are emptied so
            // that they hide.
            activity.trackInfoTitle = sourceTrack.title;
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = sourceTrack.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Closes the progress dialog when there is no track to show info for.
     */
    private static final class DismissTrackInfoRunnable implements Runnable {

        /**
         * Posted so that the progress dialog is removed after onPrepareDialog returns.
         */
        private Audio616352 activity;

        public DismissTrackInfoRunnable(Audio616352 parent) {
            activity = parent;
        }

        @Override
        public void run() {
            activity.removeDialog(WAIT_FOR_INFO_DIALOG_ID);
        }
    }

    // END HELPER METHODS
    // ------------------------------------
    // BEGIN SUBCLASSES

    /**
     * Brings the cache state of each playlist item in line with the cached files and the player.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be set before execute (cacheServiceConnection does this); the task reads the
         * activity's services and playlist from a background thread.
         */
        Audio616352 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            // Read once at the start, but the loops below use activity.currentPlaylist directly.
            Playlist playlist = activity.currentPlaylist;
            boolean dataChanged = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.currentPlaylist.size();
                    for (int position = 0; position < itemCount && !isCancelled(); position++) {
                        AudioItem item = activity.currentPlaylist.getItem(position);
                        if (item != null) {
                            String sourceUrl = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only urls the cache service knows about are reconciled.
                            if (activity.audioCacheService.isAvailable(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUrl);
                                // An item marked completed is set back to incomplete when caching
                                // is off or its file is gone.
                                if (cacheItem.completed) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(sourceUrl, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(sourceUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items are queued with the service
                                // again, provided they are cacheable and not live.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on an item that is not playing
                                    // right now is turned into STOPPED.
                                    activity.audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED.
                            // In any other service state it is skipped and keeps its status.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing: the item's status is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(sourceUrl, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the completed and downloaded marks are
                    // reconciled.
                    int itemCount = activity.currentPlaylist.size();
                    for (int position = 0; position < itemCount && !isCancelled(); position++) {
                        AudioItem item = activity.currentPlaylist.getItem(position);
                        if (item != null) {
                            String sourceUrl = item.url;
                            if (activity.audioCacheService.isAvailable(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUrl);
                                // Example: completed, caching on and file present means no change.
                                // Completed with the file gone means it is marked incomplete and
                                // the list is redrawn.
                                if(cacheItem.completed) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(sourceUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(sourceUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed, because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connects the player service and synchronizes it with the current playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the service instance, which is read directly instead
            // of talking to the service through IPC.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Display blinking text in the case where we're resuming into paused state.

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. If it matches, the activity adopts
                // it; if not, both sides are left as they are. An empty or missing service
                // playlist is replaced with the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means the shuffle, repeat and index changes
                    // made by either side are seen by both.
                    if (currentPlaylist.matches(servicePlaylist)) {

                        // Keep same object so updates (shuffle, repeat, etc.) will be current.

                        currentPlaylist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is handed this list so that play and the next/previous buttons
                    // act on what is shown.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // ----- Play any track requested before the service was connected.

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }

            // The indicators are redrawn from the saved preferences once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service and points it at this activity's cache files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Points the service at its working cache file, merges this screen's cache file into
            // it, then starts the reconciliation task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The cache service is used without a null check; the binder is expected to hold a
            // live service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio616352_cache.dat");
            // A new task per connection; onStop cancels it.
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio616352.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Update the seek bar, times, title and play/pause buttons based on current player condition.
     */
    private void refreshPlayerUi() {
        // Looked up on every call; all UI updates below depend on the seek bar being present.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle UI: the service is missing or playing another list. Controls reset to 0:00, the
            // no-track title and the play button.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The seek bar's range is the track duration, so the reported positions map
                // straight onto progress.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no real title is showing, so
                    // now-playing text from broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String text;
                    // -1 means no position is known; the bar shows 0 and the label 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    // The duration uses the same -1 convention and falls back to 0:00.
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);

                    // Restart the progress updater if the service is currently playing.

                    if (audioService.isPlaying()) {
                        // The first progress tick is one second away; progressUpdater then reposts
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // ----- Seeking by the user moves the player.

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, so the progress values the code sets
                        // itself do not cause seeks. The label follows the drag even when the
                        // service is playing another list.
                        if (fromUser && audioService != null) {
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
                });

                // The pause button shows while the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * Updates the repeat mode indicator only; does not modify the service.
     *
     * @param repeat
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the light
        // tint; OFF shows the repeat icon in the dark tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int darkOrLightColorFilter = darkColor;
            // Dark is the starting tint; the two enabled modes switch it to light.
            switch (repeat) {

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    darkOrLightColorFilter = lightColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    darkOrLightColorFilter = lightColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    darkOrLightColorFilter = darkColor;
            }
            repeatIndicator.setColorFilter(darkOrLightColorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile() {
        // The manager reads the playlist from its static holder rather than from the intent, so
        // the holder is set before the service starts.
        Intent saveIntent = new Intent("com.qualalix.dj.hamida.Audio616352.PlaylistManager.action.SAVE", null, this, Audio616352_PlaylistManager.class);
        saveIntent.putExtra(FILENAME, PLAYLIST_FILENAME);
        // currentPlaylist may be null here; it is handed over as it is.
        Audio616352_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Stops the blinking and leaves the current time visible.
     */
    private void stopBlinking() {
        // The time is left VISIBLE so that the blinking does not stop while the view is hidden.
        if (blinkTimer != null && blinkText != null) {
            blinkTimer.stop();
            blinkText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and current time every second. It stops when the service is gone, the
     * seek bar is nulled, or playback is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the service's live position, so ticks that are late or skipped never
            // show a stale time.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A -1 position is still passed to setProgress, which ProgressBar clamps into
                    // its range, and the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Repeat each second while playing.

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time's visibility on each tick while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (blinkText != null) {
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it, alternating until stopBlinking makes it visible.
                int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                blinkText.setVisibility(visible);

                blinkVisible = !blinkVisible;
            }
        }
    });

    // END SUBCLASSES
}
