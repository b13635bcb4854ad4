/*
 * Runs the audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in the play controls,
 * seek bar, title and time labels. In onCreate the playlist is either built straight from resource
 * arrays or, when it is expandable, requested from Audio616356_PlaylistManager. The manager's
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts later install the list through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of that and saves an expandable playlist. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local playlist and the service's copy, while context
 * menu groups drive track info, sound setting, sharing and cache actions.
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
 * PlaylistAdapter reports row taps through onItemClick and builds row menus through
 * onCreateContextMenu, and the control buttons report through onClick. All three therefore end up
 * in this activity, which is the only place that talks to the services.
 */
public class Audio616356 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {

    private static boolean cacheEnabled = true;
    /**
     * Shared by every instance because it is static. It is used only by isParentReachable, which
     * passes it this activity and the "material" style name.
     */
    private static AndromoActivity.ActivityThemeHelper themeHelper = new AndromoActivity.ActivityThemeHelper();
    /**
     * A value of -1 means not yet set. onCreate fills it once from AppUtils.getAppNameResId, and
     * the share paths pass it to AppUtils.getAppName when they fall back to the app name in the
     * message.
     */
    int defaultColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives rotation through the "NeedRefreshAction" key.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * being built in place. It gates saving in onStop and reloading in onRestart, and it is kept
     * in saved state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are known
     * (onServiceConnected or refreshList) starts track 0, unless an autoplay track was asked for.
     * onCreate clears it on each creation.
     */
    private boolean restorePending;
    /**
     * Each of these three receivers is created and registered in onStart only while the field is
     * null, and it is unregistered and nulled in onStop. A second onStart therefore cannot
     * register a receiver twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Assigned in onCreate before any playlist work, because refreshList, playTrack and the
     * receivers all call getAdapter on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The play and pause buttons are looked up lazily and cached. updatePlayControls looks them up
     * again while they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list this screen shows. When the service already holds a matching list,
     * onServiceConnected swaps this field for the service's own instance, so index changes the
     * service makes are seen by the adapter.
     */
    private Playlist playlist;
    private TextView titleView;
    /**
     * The last text given to setTitleText. Several checks compare it against the no_track string
     * to decide whether the title needs refreshing, and it is saved under "StatusText".
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A single toast reused by showToast, so rapid taps replace the text shown instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * These are the defaults used until applyToolbarColor replaces them from the toolbar theme or
     * the palette swatch. The active color tints the play controls and the set modes, and the
     * inactive color tints modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set when startRefresh runs before the options menu has created the refresh item.
     * onCreateOptionsMenu then starts the progress view once the item exists.
     */
    private boolean progressPending;
    private AudioService audioService;
    /**
     * Together with serviceBinding this keeps onStart from binding twice while a bind is still in
     * flight. Both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * The background pass started each time the cache service connects. onStop cancels it so it
     * stops between playlist items.
     */
    private Audio616356.CacheUpdateTask cacheTask;
    private boolean cacheBound;
    private boolean retainingConfig;
    /**
     * These feature switches decide which context menu entries are added and whether a chosen
     * group is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private CacheStatusListener statusListener;
    /**
     * Alternates on every blinker tick, so the current time label swaps between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Null while the menu has no refresh item. startRefresh and stopRefresh expand and collapse
     * its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo uses it to move dialog work off callback threads.
     */
    private final Handler handler = new android.os.Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * read once on a fresh start and reset to -1 after use, so a rotation does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) still waiting on a permission. It also
     * serves as the request code, so onRequestPermissionsResult can tell the three apart.
     */
    private int permissionRequest = -1;
    /**
     * The playlist position the pending sound applies to. It is reset to -1 together with
     * permissionRequest whenever the permission flow ends, is refused or is cancelled.
     */
    private int permissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running fetch for the track info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it once results arrive.
     */
    MetadataLoadTask metadataTask;
    /**
     * True while the info dialog is open. It is saved as "ShowingTrackInfo", and onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingInfo;
    /**
     * A URL compared by isNewUrl. When a live item's URL equals it, onPrepareDialog shows empty
     * stream info instead of starting a network fetch.
     */
    volatile String lastBadHtml;
    String infoAlbum;
    String infoArtist;
    String infoDescription;
    /**
     * The info dialog's scroll offset. onSaveInstanceState captures it and onPrepareDialog scrolls
     * back to it after layout.
     */
    int infoScrollY;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo",
     * so a fetch still open at rotation starts again when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * Inflated once by onCreateDialog(2). onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    String infoTitle;
    String infoShoutcast;
    String infoYear;
    private int toolbarColor;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the time label's visibility. The first tick hides it because blinkOn
        // starts false, and stopBlink restores it to visible.
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called back after bindService from onStart or playTrack. It adopts or hands over the
     * playlist and then starts any pending autoplay or restore.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service. Code below null-checks audioService
            // before each use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateUi();
            // If the service is already paused on this list, the time label resumes blinking, so a
            // screen rebuilt while paused shows the same paused cue.
            if (audioService != null
                    && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two lists. A matching non-empty service list replaces ours, so both
            // sides share one instance. An empty or absent service list receives ours. A non-empty
            // list that does not match is left alone, so another screen's playback is not
            // disturbed.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.matches(svcList)) {
                        // From here on both sides point at the same Playlist object. The adapter
                        // is rebound to it so row highlights follow the service's index.
                        playlist = svcList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                else {
                    // The service had no usable list, so it takes ours. The error count is reset
                    // and auto resume is turned off, so it does not resume playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay track wins over a restore. Both flags are cleared, so a
                // later refreshList does not start a second track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                }
                else {
                    if (restorePending) {
                        playTrack(0);
                        restorePending = false;
                    }
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes after any list swap
            // above.
            updateUiSetModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService still holds the last instance, and
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, the current cache file is selected and this screen's own
     * cache file is merged into it. Then a CacheUpdateTask checks every playlist entry against the
     * files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The file must be chosen before mergeCache runs, because the merge writes into
            // whichever file is current.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio616356_cache.dat");
            // The task reads activity fields directly, so it is given this activity before execute
            // starts it on a background thread.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio616356.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // statusListener is dropped together with the binding.
            cacheBound = false;
            statusListener = null;
        }
    };

    /**
     * Builds share text for one track. The result is always passed through the listening_to format
     * string, even when the track adds no text of its own.
     */
    private String describeTrack(AudioItem item) {

        String description = "";
        if (item != null) {

            String title = item.title;
            if (title != null
                    && title.length() > 0) {


                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For title "Song", album "Best", no artist and year "2001", this yields "Song
                // (Best, 2001)". With only an artist "Joe", it yields "Song (Joe)". The
                // parentheses appear only when at least one of the three is non-empty.
                description = title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Remote items get their URL appended after a space, so the shared text links to
                // the stream or file.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else {
                // An untitled item falls back to its bare URL. An item with neither title nor URL
                // adds nothing before formatting.
                String url = item.url;
                if (url != null
                        && url.length() > 0) {

                    description = item.url;
                }
            }
        }

        // listening_to is a format string whose placeholder receives the description built above.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Second step of setting a sound: it makes sure external storage may be written before handing
     * the track to applySound. The type and position are stored first, because the permission
     * result arrives later in onRequestPermissionsResult and must find them.
     */
    private void applyTrackSound(int type, int position) {

        permissionRequest = type;
        permissionTrack = position;
        // With storage permission already granted, the switch below runs at once. Otherwise the
        // method returns after asking for the permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user refused before, a rationale dialog is shown first. Only its positive
            // button goes on to the system permission request, and any other choice clears the
            // pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored permissionRequest becomes the request code, so a
                                    // result of 1, 2 or 3 selects ringtone, notification or alarm.
                                    ActivityCompat.requestPermissions(
                                            Audio616356.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequest = -1;
                                    permissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            permissionTrack = -1;
                        }
                    });
            }
            else {
                // The type is used directly as the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

            // The sound is not applied here. onRequestPermissionsResult finishes the job when the
            // grant arrives.
            return;
        }

        // Maps the menu group to the RingtoneManager type, so type 2 applies the track as
        // TYPE_NOTIFICATION. Any other type does nothing and is simply cleared below.
        switch (type) {
            case 1:
                applySound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applySound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing both fields marks the flow finished, so a later onActivityResult(50) cannot
        // replay it.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * First step of setting a sound on devices that need the write-settings grant. It explains the
     * need in a dialog and, on agreement, opens the system screen. The flow continues in
     * onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        permissionRequest = type;
        permissionTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        // The same click listener serves both buttons and tells them apart by the which argument.
        // Cancelling the dialog also clears the pending type and track.
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Opens the system page where this package can be allowed to
                                    // modify system settings. The package URI points the page at
                                    // this app.
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
                                    // Request code 50 is the one onActivityResult checks before
                                    // re-testing canWriteSettings and resuming applyTrackSound.
                                    startActivityForResult(intent, 50);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void requestLoad(long millis) {

        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616356.PlaylistManager.action.LOAD",
                null, this, Audio616356_PlaylistManager.class);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616356_playlist.json");
        // The maximum age is in milliseconds. Callers pass 86400000 (24 hours), or 0 from onCreate
        // while the info dialog is being shown or resumed.
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * Called once track metadata is ready. It may come from a background callback, so all dialog
     * work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item,
            final ShoutcastInfo scInfo) {

        // The fetch is finished, so nothing should be restarted from saved state on the next
        // rotation.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Removing dialog 3 throws away the progress dialog, so the next showDialog(3)
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);

                    // Stream details are added only for a real result. ShoutcastInfo.empty() is
                    // compared by identity as the no-data marker.
                    if (scInfo != null
                            && scInfo != ShoutcastInfo.empty()) {

                        // Lines are joined with the platform line separator, so the dialog's text
                        // view shows them as separate lines.
                        String separator = System.getProperty("line.separator");

                        String title = item.title;
                        String name = scInfo.getName();
                        if (name.length() > 0) {
                            title += separator;
                            title += separator;
                            title += name;
                        }
                        // For a track "Morning" and a station name "Radio One", the title becomes
                        // "Morning", a blank line, then "Radio One". An empty name leaves the
                        // plain title.
                        infoTitle = title;

                        // The status line picks the online text for any non-zero status and the
                        // offline text for zero. Listener counts and bitrate each follow on their
                        // own line.
                        String info =
                                getString(scInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        info += separator;
                        info += getString(R.string.metadata_current_listeners,
                                scInfo.currentListeners,
                                scInfo.uniqueListeners);

                        info += separator;
                        info += getString(R.string.metadata_peak_listeners,
                                scInfo.peakListeners);

                        info += separator;
                        info += getString(R.string.metadata_max_listeners,
                                scInfo.maxListeners);

                        info += separator;
                        info += getString(R.string.metadata_bitrate, scInfo.bitrate);

                        infoShoutcast = info;
                    }
                    else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections. Only the title, stream details and description can appear on this
                    // path.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingInfo = true;
                    showDialog(2);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Redraws the shuffle indicator. SHUFFLE only changes the tint to the active color and keeps
     * the drawable already shown. SEQUENTIAL and any other mode reset the drawable and use the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleDisplay = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleDisplay != null) {
            switch (newMode) {
                case SEQUENTIAL:
                default:
                    shuffleDisplay.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleDisplay.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleDisplay.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, to the service's list and to preferences, then
     * shows an optional toast. Menu paths pass a null message, so only the indicator button shows
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Switching to SHUFFLE reorders the local list at once, and the adapter is told to
            // redraw every row.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        // The service's list gets the same mode even when it is a different object from ours.
        if (svcList != null) {
            svcList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from ours. When it is
                // the very list shuffled just above, it is not reordered a second time.
                if (playlist == null
                        || !svcList.hasSameOrder(playlist)) {

                    svcList.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Stored as the enum name under "PLAYLIST_MODE". getShuffleMode reads it back with
        // valueOf, so the name must stay a valid constant.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                edit.commit();
            }
        }

        // A null or empty message shows no toast.
        if (message != null
                && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Redraws the repeat indicator. ONE_TRACK uses the repeat-one drawable, while OFF, ALL_TRACKS
     * and any other mode use the plain repeat drawable. Only OFF and the default case take the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatDisplay = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatDisplay != null) {
            switch (newMode) {
                case OFF:
                    repeatDisplay.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDisplay.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDisplay.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatDisplay.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDisplay.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDisplay.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatDisplay.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDisplay.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDisplay.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, then to the local list and to preferences. The service
     * may hold a different Playlist instance, so both are set.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under "REPEAT_MODE" as the enum name and read back by getRepeatMode.
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        if (message != null
                && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Builds and shows a two-button dialog. Callers pass one click listener for both buttons and a
     * separate cancel listener, so back or an outside touch can also clear the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(clickListener)
                .setNegativeButton(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause while the service plays this screen's list, and play otherwise. A service
     * playing a different list leaves this screen showing play.
     */
    private void updatePlayControls(boolean playing) {

        // For example, playing=true while the service holds another list gives mine=false, so play
        // stays visible.
        boolean mine = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A URL counts as new when it is non-null and differs from lastBadHtml. With lastBadHtml null,
     * any non-null URL is new, and a null URL is never new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = (url != null
                        && ((lastBadHtml == null) || !url.equals(lastBadHtml)));
        return isNew;
    }

    // Moves the service onto the newly loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist refreshed) {

        // Nothing happens without a service or a list. If the service has no list, the refreshed
        // one is installed directly.
        if (audioService != null
                && refreshed != null) {

            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.ensureInitialized();
                // When the service's list already equals ours, the index search below is skipped,
                // and only the player state is copied before installing.
                if (!svcList.isEqualTo(playlist)) {
                    // A service list that does not match the refreshed one belongs to other
                    // content. The method returns without installing anything, so the service
                    // keeps playing its own list.
                    if (!svcList.matches(refreshed)) {
                        return;
                    }

                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the refreshed list.
                    int svcIndex = svcList.getCurrentIndex();
                    if (svcIndex == -1
                            || !AudioItem.isSameItem(
                                svcList.getItem(svcIndex),
                                    audioService.getCurrentItem())) {

                        // The lookup tries item identity first and then the URL. For example, if
                        // the current item's URL sits at position 4 of the refreshed list,
                        // svcIndex becomes 4.
                        AudioItem svcItem =
                                audioService.getCurrentItem();
                        svcIndex = -1;
                        if (svcItem != null) {
                            svcIndex = refreshed.indexOf(svcItem);
                            if (svcIndex == -1) {
                                svcIndex = refreshed.indexOfUrl(svcItem.url);
                            }
                        }
                    }

                    // Only an index valid for the refreshed list is applied. A failed lookup of -1
                    // leaves the refreshed list's own current index untouched.
                    if (refreshed.isValidIndex(svcIndex)) {
                        refreshed.setCurrentIndex(svcIndex);
                    }
                }

                // The refreshed list takes over the service's playback state, so savePreferences
                // and the UI report the real state.
                refreshed.playerState = audioService.getState();
            }

            // The error count restarts at zero for the new list.
            audioService.setPlaylist(refreshed);
            audioService.errorCount = 0;
        }
    }

    /**
     * Gives "audio_event": the lower-cased type word followed by "_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a tap on a
        // row being removed does nothing.
        if (position < 0) {
            return;
        }

        int track = position;

        playTrack(track);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and track state are saved on every pause, so refreshList can scroll back
     * when the list is next built.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        retainingConfig = false;
    }

    /**
     * Writes the first fully visible row and, when there is a list, its player state and current
     * index. It uses getPreferences, which is a file private to this activity class and separate
     * from the mode settings in getPrefs.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as an empty list or one
            // taller row, so 0 is stored instead.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            // Nothing is written until the layout manager exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);

                    // playerState is stored by enum name and currentTrack as an index, which may
                    // be -1 when no track is chosen.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        title = getString(R.string.Audio616356_activity_title);
        return title;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    /**
     * Delegates to the shared theme helper, passing the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {

        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the info dialog and progress state, so a rotation can restore them. Each key here
     * must match the string onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is kept as a Parcelable, so onCreate sees it and
        // onPrepareDialog(3) starts the fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // This key is spelled "LastBad7Html" in both places, and onCreate reads the same spelling.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        // The scroll offset is refreshed from the live dialog only while it is showing. Otherwise
        // no TrackInfoScrollY entry is written, and onCreate falls back to 0.
        if (showingInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // The refresh progress, the refresh item and the expandable flag all survive recreation,
        // so a running expansion still shows progress on the new instance.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the options menu from audio_list_options_menu, then removes or adjusts items by the
     * current flags. The three-argument super call finishes the shared menu setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater =
            getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is pinned to the action bar with its icon.
        // Otherwise the item is removed from the menu.
        if (shareVisible) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for refreshable lists. If startRefresh asked for progress
        // before the menu existed, the progress starts now that the item can show it.
        if (needRefresh) {

            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The third argument is passed as true to the base class's menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the "getting info" progress spinner.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2:

                // The inflated view is kept in infoView, because onPrepareDialog and
                // onSaveInstanceState both need it after creation.
                LayoutInflater infoFactory = LayoutInflater.from(this);
                infoView = infoFactory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(infoView)
                                .setPositiveButton(new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // Both closing paths clear showingInfo, so
                                        // onSaveInstanceState does not reopen the dialog after
                                        // rotation.
                                        showingInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingInfo = false;
                                    }
                                })
                                .create();

                break;

            case 3:
                {
                    // An indeterminate spinner with no buttons. Its real work is started by
                    // onPrepareDialog(3), not here.
                    ProgressDialog progDialog = new ProgressDialog(this);
                    progDialog.setMessage(getString(R.string.getting_track_info));
                    progDialog.setIndeterminate(true);
                    // Cancelling by back or an outside touch stops the fetch. The interrupt flag
                    // is passed as true.
                    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;

                                // The dialog is removed, not just dismissed, so a later
                                // showDialog(3) runs onCreateDialog and onPrepareDialog again.
                                removeDialog(3);
                            }
                        }
                    });

                    dialog = progDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Stops any metadata fetch, so a late result does not call showTrackInfo on a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Dropping the service reference makes later callbacks that check audioService skip their
        // work.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Fills dialog 2 from the info fields, and for dialog 3 starts the metadata fetch that feeds
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingInfo) {
                    if (infoView != null) {

                        // The title falls back to the track_has_no_title string when infoTitle is
                        // null or empty.
                        TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = "";
                            if (infoTitle != null
                                    && infoTitle.length() > 0) {
                                title = infoTitle;
                            }
                            else {
                                title = getString(R.string.track_has_no_title);
                            }

                            textView.setText(title);
                        }

                        // Each optional section (artist, album, year, stream info and description)
                        // is a heading, a divider line and a text view. All three are shown only
                        // when the matching string is non-empty and hidden with GONE otherwise.
                        View heading = infoView.findViewById(R.id.artist_heading);
                        View line = infoView.findViewById(R.id.artist_line);
                        textView = (TextView)infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null
                                && infoArtist.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        textView = (TextView)infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null
                                && infoAlbum.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        textView = (TextView)infoView.findViewById(R.id.year_text);
                        if (infoYear != null
                                && infoYear.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // The stream info section shows the multi-line text built in
                        // showTrackInfo. It stays hidden for non-live tracks, whose infoShoutcast
                        // is "".
                        heading = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null
                                && infoShoutcast.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // The description section is the only one that restores the scroll offset,
                        // and it does so only when there is a description.
                        heading = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        textView = (TextView)infoView.findViewById(R.id.description_text);
                        if (infoDescription != null
                                && infoDescription.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {

                                    // The scroll is posted so it runs after the new text has been
                                    // laid out. Scrolling earlier would be clipped to the old
                                    // content height.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch matching the item's kind: stream info
            // for live items, asset metadata for bundled files, and a remote fetch for everything
            // else.
            case 3:

                if (pendingItem != null) {
                    final AudioItem pending = pendingItem;

                    // Live items go to the stream info task unless isNewUrl rejects the URL, in
                    // which case empty info is shown straight away without a network call.
                    if (pending.type.isLive()) {

                        String url = pending.url;
                        if (isNewUrl(url)) {

                            pendingItem = pending;

                            StreamInfoCallback callback =
                                    new StreamInfoCallback(this, pending);

                            // The task is stored in metadataTask before it runs, so cancelling the
                            // dialog or onDestroy can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{url});
                        }
                        else {
                            // With empty info, showTrackInfo shows just the item's title and
                            // description.
                            showTrackInfo(pending, ShoutcastInfo.empty());
                        }
                    }
                    else {

                        pendingItem = pending;

                        // Both the asset and remote paths report back through this callback for
                        // the same pending item.
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, pending);
                        if (pending.isAsset()) {

                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(callback);

                            metadataTask = assetInfoTask;
                            try {
                                String assetPath = pending.url;
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // default folder when there is no list yet. For folder "F" and URL
                                // "a.mp3", the asset opened is "F/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio616356/playlist_990459_580866_616356";
                                if (folder != null
                                        && !"".equals(folder)) {

                                    assetPath = folder +
                                            "/" + assetPath;
                                }

                                // openFd needs an asset stored uncompressed in the APK, and any
                                // IOException it throws is caught below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch state is cleared, and a fallback task is
                                // posted to the handler to show whatever the item already holds.
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(
                                            this,
                                            pending));
                                }
                            }
                        }
                        else {
                            // Items that are neither live nor assets have their metadata read from
                            // the URL by a background task.
                            RemoteMetadataTask metadataFetchTask =
                                    new RemoteMetadataTask(callback);

                            metadataTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{
                                    pending.url});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so a failure task is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }


                break;

            default:
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any mode without its own case ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                    default:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem setItem = subMenu.findItem(itemId);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem setItem = subMenu.findItem(itemId);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items this screen owns. Items it does not mark handled go to the base
     * class, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle cases leave handled false, so after changing the mode the item still
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a list. Without one the item is passed to the base class
            // instead.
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

            // Stop is sent as an intent to the service class, not as a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            // Builds the share text from the best source available: the service's current track,
            // then the playlist's current item, then the app name.
            case R.id.share:
                {
                    String message = "";
                    // The service's title is used unless it is empty or equals the no_track
                    // placeholder. A remote item's URL is appended after a space.
                    if (audioService != null
                            && audioService.hasTrack()) {

                        String title = audioService.getTrackTitle();
                        if (title != null
                                && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {

                            message = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null
                                && audioItem.isRemote()) {

                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.url;
                        }
                    }
                    else if (playlist != null
                            && playlist.getCurrentIndex() != -1) {

                        // When the service has no track, the playlist's chosen item is described
                        // with describeTrack, which already wraps the text in listening_to.
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }

                    // Only when every source gave nothing does the text become listening_to with
                    // the app name.
                    if (message.length() == 0) {
                        String appName = AppUtils.getAppName(this, defaultColor);
                        message = getString(R.string.listening_to, appName);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);

                    startActivity(intent);

                    handled = true;
                }
                break;

            // Shows a toast only.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();

                    handled = true;
                }
                break;

            // Saves the scroll position, then asks the manager to expand the list again. Results
            // come back through PlaylistManagerReceiver.
            case R.id.refresh:
                {
                    savePreferences();
                    expandPlaylist();
                    eventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;
            default:
                break;
        }

        // Only items left unhandled reach the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Handles the music control buttons and the two mode indicators.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service before sending the play action. The track index
            // is the list's current index, or 0 without a list, and the player type extra is
            // always 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, so nothing starts playing.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between sequential and shuffle and shows a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for each step.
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
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id carries the action, as built
     * in onCreateContextMenu. An item id of -1 has no position and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {

                // Groups 1 to 3 set a sound. Without the write-settings grant the user is sent to
                // the system page first, and otherwise the storage check in applyTrackSound comes
                // next.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyTrackSound(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyTrackSound(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyTrackSound(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares one row's description. A missing list or item shows an error toast and
                // falls through to return true without sharing.
                case 4:
                    if (shareEnabled) {

                        Intent intent = null;
                        String message = "";

                        if (playlist != null) {
                            AudioItem item1 =
                                playlist.getItem(index);
                            if (item1 != null) {

                                message = describeTrack(item1);
                                // describeTrack always wraps its text in listening_to, so this
                                // app-name fallback applies only if that formatted result is
                                // empty.
                                if (message.length() == 0) {

                                    String appName = AppUtils.getAppName(this, defaultColor);
                                    message = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;

                // Track info sets the pending item and opens the progress dialog.
                // onPrepareDialog(3) then starts the fetch for it.
                case 6:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            audioItem.type.isLive();

                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track and plays it once the download completes.
                // The play request is carried as a PendingIntent that the cache service fires
                // later.
                case 11:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {

                            // Used as the PendingIntent request code. Distinct codes keep two
                            // downloads' play intents apart, because PendingIntent matching
                            // ignores extras.
                            int notificationId = IdGenerator.next();

                            // Set up the download so that the track plays once it completes
                            Playlist selected = playlist;
                            String title = audioItem.title;

                            // The play intent targets AudioService directly with the chosen index
                            // and player type 0.
                            Intent autoPlayIntent = new Intent(
                                    "com.qualalix.dj.hamida.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            autoPlayIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);

                            if (selected != null) {
                                // The playlist id and the manager's prefix go along, so the
                                // service can identify and reload this list even if the screen is
                                // gone.
                                autoPlayIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", selected.id);
                            }
                            autoPlayIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio616356_PlaylistManager.getIntentPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.qualalix.dj.hamida.extra.TITLE", title);
                            }

                            // A second PendingIntent wraps the manager's load request for this
                            // screen's playlist file, so the list can be loaded again when the
                            // download finishes.
                            Intent loadIntent =
                                    Audio616356_PlaylistManager.createLoadIntent(this,
                                            "Audio616356_playlist.json");

                            autoPlayIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));


                            // getService can return null, and in that case an error toast is shown
                            // instead of starting the download.
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    notificationId,
                                    autoPlayIntent,
                                    0);

                            if (autoplayIntent != null) {

                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD intent with autoplay set, which
                                // also starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, under the same cacheable and non-live checks
                // as group 11.
                case 12:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                    && audioItem.isCacheable()
                                    && !audioItem.type.isLive()) {

                            // The direct call is used when the cache service is bound, and a
                            // DOWNLOAD intent with AUTOPLAY false otherwise.
                            if (cacheService != null) {

                                cacheService.enqueueDownload(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it the request does nothing.
                case 13:
                    {
                        if (playlist != null && cacheService != null) {

                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();

                    return true;

                case 16:
                    {
                        // Pause and stop apply only when the service plays this same list and the
                        // chosen track is its current track.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {

                            // The error count is reset and auto resume turned off before pausing,
                            // so the service does not restart the track by itself.
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop has the same guards as pause: the service must hold this list and the row
                // must be its current track.
                case 17:
                    {
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {

                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restarts a track from zero. The current track is sought to 0 and its saved cache
                // progress reset, while any other track only has its saved progress reset, and
                // only when the cache service is bound.
                case 18:
                    {
                        if (audioService != null && playlist != null) {

                            boolean handled = false;
                            Playlist svcList = audioService.getPlaylist();
                            // For example, with the service on this list at index 2 and row 2
                            // chosen, playback seeks to 0 and the stored progress for row 2's URL
                            // is set to 0.
                            if (playlist.matches(svcList)
                                    && playlist.isCurrentIndex(index)) {

                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);

                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUrl(index), 0);
                                }

                                handled = true;
                            }
                            else if (cacheService != null) {
                                // A track that is not playing only has its stored resume point
                                // reset.
                                cacheService.setProgress(playlist.getUrl(index), 0);

                                handled = true;
                            }

                            // Rows are redrawn only when something was reset, so progress
                            // indicators update.
                            if (handled) {

                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Removes a track's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    {
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {

                                if (cacheService != null) {
                                    cacheService.deleteFromCache(audioItem.url);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.qualalix.dj.hamida.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Groups this screen does not handle go to the base class, which decides the
                // return value.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        // A -1 item id has no position and also goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a row's context menu only for valid positions. The position is put in each item's id,
     * so onContextItemSelected knows the track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null
                && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {

                String title = audioItem.title;
                menu.setHeaderTitle(title);

                // Group 6 is track info and is offered only when the row has an item. The header
                // then shows the item's title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry also needs telephony, so devices without a phone radio do not
                // see it.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
     * Request codes 1, 2 and 3 are the sound types used by applyTrackSound. Only the first result
     * is checked, because a single permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later onActivityResult cannot
        // reuse it.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Binds the two services and registers the local receivers each time the screen becomes
     * visible, then refreshes the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a change made on another screen takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor in progress. The cache service is bound in
        // the same step, and both are unbound together in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent(
                    "com.qualalix.dj.hamida.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0 is sent with the start action, matching the other play intents on this
            // screen.
            svcIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);

            bindService(svcIntent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These are LocalBroadcastManager registrations, so only broadcasts sent through it within
        // this process reach them.
        if (stateReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the binding completes. With no service yet, it shows the reset, no-track
        // state.
        updateUi();
    }

    /**
     * Saves an expandable playlist, stops background work, unbinds the services and unregisters
     * every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file do not overlap.
        boolean mine = (playlistExpandable
                        && !Audio616356_PlaylistManager.isSavingOrExpanding(this));
        if (mine) {
            savePlaylist();
        }

        // Cancelling with interrupt stops the cache pass at the next item check, and onPostExecute
        // then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound only when the playback service is bound, and both flags are
        // cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so updateUi looks them up again and refreshes the title on
        // the next start.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as the default name. The list or service mode
     * is used only if the preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf turns the stored enum name back into the constant written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Fallback order: the local list's mode first, then the service's, and finally SEQUENTIAL.
        if (shuffleMode == null) {

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    /**
     * Same as getShuffleMode for the repeat mode, stored under "REPEAT_MODE" with OFF as the
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {

            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    /**
     * A background pass that brings the cache service's records in line with the files on disk and
     * with the service's playback of this list. It returns whether any record changed, so the list
     * is redrawn only when needed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set by the cache connection before execute, because the task reads the playlist and both
         * services through it.
         */
        Audio616356 activity;

        /**
         * Runs off the main thread and walks the activity's playlist. Without a list or a bound
         * cache service it does nothing and returns false.
         */
        @Override
        protected final Boolean doInBackground(Object params[]) {

            Playlist list = activity.playlist;
            boolean anyChanges = false;

            if (list != null
                    && activity.cacheService != null) {

                // Both settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {

                    Playlist svcList = activity.audioService.getPlaylist();
                    // mine tells whether the service plays this screen's list. When it does not,
                    // an empty item stands in as current, so no row counts as the current track.
                    boolean mine = activity.playlist.matches(svcList);

                    AudioItem current = mine
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // pass between items.
                    for (int index = 0, count = activity.playlist.size();
                                index < count && !isCancelled();
                                index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(current);

                            // Only URLs the cache service knows about are checked against the
                            // disk.
                            if (activity.cacheService.isAvailable(url)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A completed entry stays completed only if caching is on and its
                                // file still exists. Otherwise it is marked incomplete, for
                                // example after the cache folder was cleared.
                                if (cacheItem.completed) {
                                    // For example, with fileName "t1.dat" and caching on, this is
                                    // true only if the path from getLocalPath("t1.dat") exists.
                                    boolean isCached = (cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                    .getLocalPath(cacheItem
                                                            .fileName))
                                                    .exists()));

                                    if (!isCached) {

                                        activity.cacheService
                                                .setCompleted(url, false);

                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED entry becomes completed when its file is on
                                    // disk and is reset to NONE otherwise. Either way it counts as
                                    // a change.
                                    boolean isCached =
                                            (cacheEnabled
                                                    && activity.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(activity.cacheService
                                                            .getLocalPath(cacheItem
                                                                    .fileName))
                                                            .exists()));

                                    if (isCached) {
                                        activity.cacheService.setCompleted(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for cacheable, non-live
                                // tracks are handed to the download queue again.
                                if (autodownload
                                        && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable()
                                            && !item.type.isLive()) {

                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {

                                    // A row still marked playing or streaming while it is not the
                                    // service's current track is set to STOPPED, which clears
                                    // stale play markers.
                                    if (!mine || !isCurrent) {

                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (mine && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a playback service only the disk checks run. No playing or queued
                    // states change here.
                    for (int index = 0, count = activity.playlist.size();
                                index < count && !isCancelled();
                                index++) {

                        AudioItem item =
                            activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.isAvailable(url)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.completed) {

                                    boolean isCached = (cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                    .getLocalPath(cacheItem
                                                            .fileName))
                                                    .exists()));

                                    if (!isCached) {

                                        activity.cacheService
                                                .setCompleted(url, false);

                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isCached = (cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                    .getLocalPath(cacheItem
                                                            .fileName))
                                                    .exists()));

                                    if (isCached) {
                                        activity.cacheService.setCompleted(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

            }

            // The Boolean goes to onPostExecute on the main thread.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws all rows when the pass changed anything and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean anyChanges) {
            if (!isCancelled()) {
                if (anyChanges
                        && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands one playlist track to SetRingtoneService as a ringtone, notification or alarm sound.
     * Every failed check explains itself in a toast.
     */
    private void applySound(int position, int type) {

        String state = Environment.getExternalStorageState();
        // External storage must be mounted, otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    // Live streams are rejected because they have no fixed file to use as a sound.
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs telephony, while notification and alarm sounds do not.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder to resolve asset
                            // paths against, and the RingtoneManager type.
                            Intent intent = new Intent(
                                        this, SetRingtoneService.class);
                            intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes a row the current track and asks the service to play it, binding first when needed.
     * The local index is set even when no service is available.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is read through the adapter, and nothing is sent unless both the item and
            // the service exist.
            item = adapter.getItem(trackIndex);
        }

        // Our list is installed in the service before playing, so the TRACK_INDEX extra refers to
        // this list.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;

            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing titleView makes updateUi read the title from the service again.
            titleView = null;

            // If not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                updateUi();
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and play buttons from the service, and starts the
     * one-second progress updates while playing. Nothing is done while the seek bar view is
     * missing.
     */
    private void updateUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null
                    && isPlayingCurrent()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    int duration = audioService.getDuration();
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same units as getPosition.
                    seekBar.setMax(duration);

                    // The title is re-read only when the view was reset, nothing was shown yet, or
                    // the no-track text is showing, so a NOW_PLAYING text already set is not
                    // overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {

                        String trackTitle = audioService.getTrackTitle();
                        setTitleText(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    String id = "0:00";
                    // A position of -1 means not known yet, so the bar shows 0 and the label
                    // "0:00".
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        id = TimeFormatter.format(currentPosition);
                    }
                    else {

                        seekBar.setProgress(0);
                    }
                    setCurrentTime(id);

                    int totalDuration = audioService.getDuration();
                    String total = "0:00";
                    if (totalDuration != -1) {
                        total = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(total);

                    // The progress runnable reschedules itself every 1000 ms while playing, so
                    // only this first post is needed here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. A touch seeks only when the
                // service plays this list, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromTouch) {

                                if (fromTouch) {
                                    if (audioService != null) {
                                        if (isPlayingCurrent()) {
                                            audioService.seekTo(progress);
                                        }
                                        String id = TimeFormatter.format(progress);
                                        setCurrentTime(id);
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                });

                // The play and pause buttons follow the service's playing state.
                updatePlayControls(audioService.isPlaying());
            }
            else {
                // With no service or another list playing, the controls are reset to the idle
                // state, blinking stops, and every row is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a service is known, this screen has a list, and that list matches the
     * service's list.
     */
    private boolean isPlayingCurrent() {
        boolean playingCurrent =
                (audioService != null)
                    && (playlist != null)
                    && playlist.matches(audioService.getPlaylist());

        return playingCurrent;
    }

    /**
     * statusText is updated even when the view is missing, so saved state still holds the latest
     * title.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then reused by later calls.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Stops the blink and leaves the label visible. When the label has not been looked up yet,
     * nothing is changed.
     */
    void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the seek bar and time label once a second while the service plays. It stops
     * rescheduling when playback stops or the seek bar is dropped in onStop.
     */
    private Runnable progressRunnable = new Runnable() {

                @Override
                public final void run() {
                    if (audioService != null) {

                        if (seekBar != null) {

                            int currentPosition = audioService.getPosition();
                            if (currentPosition != -1) {

                                seekBar.setProgress(currentPosition);
                                String id = TimeFormatter.format(currentPosition);

                                setCurrentTime(id);
                            }
                            else {
                                // An unknown position of -1 is passed to the seek bar, and the
                                // label shows "0:00".
                                seekBar.setProgress(currentPosition);
                                setCurrentTime("0:00");
                            }

                            // Rescheduling only while playing ends the loop by itself on pause or
                            // stop.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Maps a RingtoneManager type to its display label for toasts.
     */
    private String getTypeLabel(int type) {
        int labelId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error. applySound only passes the three
                // RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards, and starts the refresh progress. The progress ends on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.qualalix.dj.hamida.Audio616356.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio616356_PlaylistManager.class);

        // The builder supplies the folder, source, current modes and this class name as the id.
        // The manager then fills in the tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio616356/playlist_990459_580866_616356";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The shell list is handed over before startService, so the manager finds it when it
        // handles the intent.
        Audio616356_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616356_track_files);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616356_track_titles);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616356_track_descriptions);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616356_track_types);
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616356_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
        // again.
        intent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.qualalix.dj.hamida.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Installs a playlist delivered by the manager, either loaded from the saved file or freshly
     * expanded. It falls back to expanding when nothing was loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced. mine is true when a service exists and its
                // list is either null or matches our previous list.
                boolean mine = !(
                audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().matches(playlist)));

                // The stored modes are read before the swap and applied afterwards, so the user's
                // choices override whatever the saved list carried.
                Playlist.RepeatMode repeatModeUI = getRepeatMode();
                Playlist.ShuffleMode shuffleModeUI = getShuffleMode();

                Playlist pendingList = Audio616356_PlaylistManager.getCurrentPlaylist();
                if (pendingList != null) {
                    // The manager's current list becomes this screen's list.
                    playlist = pendingList;


                    playlist.repeatMode = repeatModeUI;
                    playlist.shuffleMode = shuffleModeUI;

                    // The service is moved onto the new list only if its list matches, keeping its
                    // current track where possible.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateUiSetModes();
                    // A freshly loaded list is saved straight away, refreshing the stored file
                    // with the modes just applied.
                    savePlaylist();

                    // If the service was on our old list or had none, it is given the new list
                    // even when syncServicePlaylist returned early.
                    if (mine) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateUi();
                    // As in onServiceConnected, a service paused on this list starts the time
                    // blink.
                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getState()
                                    == AudioService.PlaybackState.Paused) {

                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {


                // Handled like PLAYLIST_LOADED, but without saving, because the expansion was
                // asked to save, and the refresh progress is stopped.
                boolean mine = !(
                        audioService == null
                            || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatModeUI = getRepeatMode();
                Playlist.ShuffleMode shuffleModeUI = getShuffleMode();

                Playlist pendingList = Audio616356_PlaylistManager.getCurrentPlaylist();
                if (pendingList != null) {
                    playlist = pendingList;


                    playlist.repeatMode = repeatModeUI;
                    playlist.shuffleMode = shuffleModeUI;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateUiSetModes();

                    if (mine) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh progress always ends here, even when the manager had no list to
                // give.
                stopRefresh();
            }
            else if ("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.qualalix.dj.hamida.Audio616356.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as an enum name. Only ERROR_EXPANDING needs action, since
                    // it is the case that leaves the refresh progress running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            stopRefresh();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the item exists, the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view when there is one and always clears the deferred request.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Binds the current playlist to the RecyclerView, restores the saved scroll position, and may
     * start an autoplay or restore track.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its context, click listener and
        // context menu listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio616356));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first row saved by savePreferences, which is 0 when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null
                && audioService != null) {

            // Autoplay and restore start a track only if the service is stopped, or paused on
            // another list; a paused service on this list is left paused.
            if (autoPlayTrack >= 0) {
                // An autoplay track starts only when the service is stopped, or paused on another
                // list. A service paused on this list stays paused, and the request is dropped
                // either way.
                boolean same = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither autoplay nor restore pending, the method ends here.
                if (!restorePending) {
                    return;
                }

                boolean same = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }

            // Reached after an autoplay or a restore attempt, so neither runs twice.
            restorePending = false;
        }
    }

    /**
     * Asks the playlist manager to write the current list to this screen's JSON file.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent(
                "com.qualalix.dj.hamida.Audio616356.PlaylistManager.action.SAVE",
                    null, this, Audio616356_PlaylistManager.class);
        saveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616356_playlist.json");

        // The list is handed over before startService, so the manager can read it when it handles
        // SAVE.
        Audio616356_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Uses a named preferences file instead of getPreferences, so the stored modes are not tied to
     * this activity's class name.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.qualalix.dj.hamida.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Reflects playback broadcasts in the controls. Every broadcast is ignored unless the service
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The guard is checked before the action, so another list's state, position or error
            // never appears here.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
                intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);

                // The state comes as an enum name and valueOf turns it back into a PlaybackState.
                // All rows are redrawn after any state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // While preparing, the title is shown at once, pause is offered, blinking
                    // stops, and position is reset to zero.
                    case Preparing:

                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTitleText(trackTitle);
                        }

                        updatePlayControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:

                        updateUi();
                        updatePlayControls(true);
                        stopBlink();

                        break;

                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused:

                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar and time and clears any real title, leaving the
                    // no-track text as it is.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");


                        updatePlayControls(false);
                        stopBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {

                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so per-row play markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // A seek by the service moves the bar and the label. A missing extra counts as
                    // 0.
                    int seekPosition = intent.getIntExtra(
                            "com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String position = TimeFormatter.format(seekPosition);
                    setCurrentTime(position);
                }
            }
            else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String description = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no-track placeholder. Text arriving while the
                // service is stopped blanks the title, unless the placeholder is already showing.
                if (description == null
                        || description.length() == 0) {

                    description = getString(R.string.no_track);
                }
                else {

                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {

                        description = "";
                    }
                }

                setTitleText(description);
            }
            else if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {


            }
            else if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {

                // Error text replaces the title, and a null message leaves the title as it was.
                String text = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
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
     * On returning to an expandable list, its state is refreshed from the manager's stored status.
     * After an expansion the list is expanded again, and after a save it is reloaded if under 24
     * hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            // Any other status causes no reload.
            PlaylistStatus status = Audio616356_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestLoad(86400000L);
            }
        }
    }

    /**
     * Ignores null or empty messages and reuses one toast, creating it on first use.
     */
    private void showToast(String message) {

        if (message != null
                && message.length() > 0) {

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
     * Handles the return from the system write-settings page, request code 50. The result code is
     * ignored, and the grant is checked again directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The sound flow resumes only if a request is pending. applyTrackSound may
                    // still stop to ask for storage permission.
                    if (permissionRequest != -1
                            && permissionTrack != -1) {

                        applyTrackSound(permissionRequest, permissionTrack);
                    }
                }
                else {
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
                break;
        }

        // Every request code, including 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Treats a missing TelephonyManager as having telephony. Only a reported PHONE_TYPE_NONE, as
     * on a device without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = (telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * Records that a configuration change is retaining state, and onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies a palette swatch from the base class. A background of -1 leaves the controls bar
     * unchanged, while the text color is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {

        if (background != -1) {
            toolbarColor = background;

            LinearLayout linearLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // -1 from the swatch makes applyToolbarColor use the toolbar theme's text color instead.
        applyToolbarColor(text);
    }

    /**
     * Redraws both indicators from the stored modes, so they match the preferences after list
     * swaps.
     */
    private void updateUiSetModes() {

        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Loads the content ad into the same container used in onCreate once the base class signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, and starts getting
     * the playlist, either by asking the manager or by building it from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616356_activity_title);

        // The music controls come from a ViewStub inflated with the music_controls layout. If
        // inflation gives no view, the stub is hidden.
        ViewStub mediaViewStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (mediaViewStub != null) {

            mediaViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the id declared in the inflated layout, so later lookups by those
            // ids find the real views.
            mediaViewStub.setInflatedId(-1);
            View inflatedView = mediaViewStub.inflate();
            if (inflatedView != null) {
            }
            else {
                mediaViewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }


        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view must exist in the layout, because it is used without a null check here and
        // later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Set only when still -1, so the value stays fixed for the life of the instance.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAppNameResId(this);
        }

        // resumingInfo marks a fetch still in progress at rotation. It shortens the load age
        // below, just as an open info dialog does.
        boolean resumingInfo = false;
        if (savedInstanceState != null) {

            // Each key read here matches one written in onSaveInstanceState.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means dialog 3 was preparing a fetch. onPrepareDialog(3) restarts it
            // from this item.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a rotation does not autoplay the track
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        restorePending = false;

        // When the manager is not already loading or expanding for this screen, the list is
        // fetched now. Otherwise its pending broadcast will deliver it.
        if (!Audio616356_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio616356_track_types, R.array.Audio616356_track_files);

            if (playlistExpandable) {

                // A fresh visit allows a saved list up to 24 hours old. With the info dialog open
                // or a fetch resuming, the age limit is 0.
                long expiration = 0;
                if (!showingInfo
                        && !resumingInfo) {

                    expiration = 86400000L;
                }

                // Expandable lists get the refresh menu item, and PlaylistManagerReceiver installs
                // the result.
                needRefresh = true;
                requestLoad(expiration);
            }
            else {

                // A fixed list is built from the four resource arrays with the stored modes and
                // bound immediately. No manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio616356/playlist_990459_580866_616356";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                            R.array.Audio616356_track_files,
                            R.array.Audio616356_track_titles,
                            R.array.Audio616356_track_descriptions,
                            R.array.Audio616356_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else {

            // While the manager is busy, the flags are computed only on a fresh start, because
            // saved state already holds them after rotation.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio616356_track_types, R.array.Audio616356_track_files);
            }

            // If an expansion is running, progress is shown now, and PLAYLIST_EXPANDED will stop
            // it.
            if (Audio616356_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is stored in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            int rotation = d.getRotation();
            displayRotation = rotation;
        }

        applyToolbarColor(-1);
    }

    /**
     * Sets the active and inactive tint colors and applies them to the control icons and time
     * labels. -1 means take the text color from the toolbar theme.
     */
    private void applyToolbarColor(int colorValue) {

        // Without a resolvable toolbar theme, the active color stays at its previous value.
        if (colorValue == -1) {

            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {

                int color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
                activeColor = color;
            }
        }
        else {
            activeColor = colorValue;
        }

        // The inactive color starts equal to the active one and is then derived from the theme.
        // Without a theme, both stay the same.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {

            int color = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme), activeColor);
            inactiveColor = color;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }


        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }


        // Both mode indicators start with the inactive tint. updateShuffleIcon and
        // updateRepeatIcon repaint them with the active tint when a mode is on.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }


        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
}
