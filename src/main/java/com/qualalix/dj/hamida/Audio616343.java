/*
 * Runs a playlist screen for a fixed set of audio tracks and keeps its controls in step with a
 * bound AudioService, which plays the tracks, and AudioCacheService, which tracks downloads. The
 * playlist is built directly from four resource arrays, or, when those arrays need resolving,
 * loaded or expanded by Audio616343_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them. The connection callbacks reconcile the screen's
 * playlist with the service's and start any pending autoplay. Context-menu actions run the
 * permission steps for setting sounds, the background loaders behind the track-info dialogs, and
 * cache commands.
 */
package com.qualalix.dj.hamida;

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

public class Audio616343
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    /**
     * Folder given to every playlist this screen builds. onPrepareDialog also prefixes it onto
     * asset paths when no playlist exists yet.
     */
    private static final String PLAYLIST_KEY = "Audio616343/playlist_990459_580866_616343";

    private static boolean enabled = true;

    private static AndromoActivity.ActivityThemeHelper themeHelper = new AndromoActivity.ActivityThemeHelper();

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each value is both a permission request code and a pendingType tag.
	 * onRequestPermissionsResult and requestRingtonePermission map each one back to the matching
	 * RingtoneManager type, so the two sets must stay in step.
	 */
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

	/**
	 * Group ids for context-menu entries. onContextItemSelected switches on the group and reads
	 * the row position from the item id, so one id space can serve every row.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_SET_AS_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_IN_BACKGROUND = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_PAUSE = 14;
	private static final int GROUP_PLAY_STOP = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several branches
     * compare it with the no_track string to decide whether the title may be overwritten. It is
     * saved and restored across recreation.
     */
    private String mStatusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with files and playback. It starts when the
     * cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts for the track-info dialog. A loader or showTrackInfo fills them,
     * onPrepareDialog reads them, and they survive recreation through the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is loading. It is non-null only while a load runs. It is saved as
     * "GettingTrackInfo" so that a recreated screen knows a dialog is wanted and reloads its
     * playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Running loader for dialog 3, kept so that cancelling the progress dialog or destroying the
     * screen can stop it.
     */
    MetadataLoadTask metadataTask;
    /**
     * URL of a stream whose status page failed with code -1 or -3. isNewHtml compares against it
     * so the page is not fetched again. It is volatile, so a write from any thread is seen by
     * later reads.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be resolved by the playlist manager. It selects the load
     * path in onCreate, keeps the refresh action, and makes onStop and onRestart save or reload
     * the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are available.
     * onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a retained instance for recreation, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to animate the refresh item that came before the menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen. Dismissing the dialog clears it, and it is
     * restored so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app's name, resolved once in onCreate. It is used in the fallback
     * share message.
     */
    int appId = -1;

    /**
	 * <code>int</code> type of pending Ringtone action:
     * <ul>
     *     <li>MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE</li>
     *     <li>MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION</li>
     *     <li>MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM</li>
     * </ul>
     * Used when we have to get the WRITE_SETTINGS permission before
     * setting a ringtone.
	 */
	private int pendingType = -1;

    /**
     * <code>int</code> with the position of the pending Ringtone action.
     */
	private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control icons. applyToolbarColors replaces both defaults from the toolbar
     * theme or the swatch title colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbinding. bindRequested stops onStart
     * from binding a second time while a bind is still pending. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play, taken from the launching intent's "AutoPlayTrack" extra. The value -1 means
     * none. onServiceConnected or refreshPlaylistAdapter, whichever finds both the service and the
     * playlist ready, plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to AudioService. It reconciles the two playlists and plays any pending
     * autoplay row, so the UI reflects the service as soon as it is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh first so the seek bar and buttons show the service's current state before
            // any playlist changes.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused track of this playlist makes the current-time label blink right
                        // away, matching what the Paused broadcast would do.
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds no tracks, it takes this screen's playlist, and auto-resume
                // is turned off so it does not start playing by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit row from the intent takes precedence over the generic autoplay of
                // row 0. Both markers are cleared so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else {
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared "audio_cache.dat" and merges this screen's
     * "Audio616343_cache.dat" into it. Only then does it start CacheSyncTask, so the sync sees the
     * merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio616343_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616343.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropping the listener here keeps the screen from reacting to a service it is no
            // longer bound to.
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It moves the seek bar and the time label,
     * and reschedules itself only while isPlaying() holds, so the loop ends when playback stops. A
     * position of -1 means the service has no position, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The service may be playing another screen's playlist, so playback commands and broadcasts
     * apply here only when the service's playlist matches this one. The result is false whenever
     * either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.matches(servicePlaylist);
            }
        }

        return isPlaying;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one item as "title (artist, album, year)", leaving out empty parts
     * and their commas, and appends the URL for remote items. For example, title "Song", artist
     * "A", no album and year "1999" gives "Song (A, 1999)". With no title, only the URL is used.
     * The result goes into the listening_to format, so a null item yields that format with an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        String title = null;
        String trackArtist = null;
        String trackAlbum = null;
        String trackYear = null;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if (audioItem != null) {
            title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                trackArtist = audioItem.artist;
                trackAlbum = audioItem.album;
                trackYear = audioItem.year;
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    hasArtist = true;
                }
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    hasAlbum = true;
                }
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    hasYear = true;
                }

                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                            if (hasYear) {
                                nowPlayingText += ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            }
            else {
                title = audioItem.url;
                if ((title != null) && (title.length() > 0)) {
                    nowPlayingText = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before API 23 the write-settings right comes with installation, so the check passes. From
     * API 23 on, the user must grant it on a system screen.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE. A
     * missing manager also counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

	/**
	 * Checks the preconditions in order: storage mounted, playlist present, valid row, non-live
	 * item, and a phone when the type is a ringtone. It then hands the item, its folder and the
	 * type to SetRingtoneService, which does the work in the background. Each failed check shows
	 * its own toast and stops there.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        // Only ringtones need a phone. Notification and alarm sounds are allowed
                        // on devices without one.
                        if (hasTelephony() ||
            					(ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
            			else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            			}
                    }
        			else {
         				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        			}
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
    		else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        }
		else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Stores the type and row first, because both asynchronous paths, the rationale dialog and the
     * system permission prompt, finish later and read them back. With the storage permission
     * already held, it acts at once and clears the pending pair.
     */
    private void requestRingtonePermission(int permissionsRequest, int position) {
        pendingType = permissionsRequest;
        pendingTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType serves as the request code, so
                                // onRequestPermissionsResult receives the same tag and can pick
                                // the ringtone type.
                                ActivityCompat.requestPermissions(Audio616343.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining leaves nothing pending, so a later permission result
                                // cannot act on a stale row.
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                            break;

                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt appears directly. The result arrives in
            // onRequestPermissionsResult, which reads pendingTrack.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionsRequest);
            return;
        }

        // The permission is already granted, so the sound is set now. The tag picks the
        // RingtoneManager type.
        switch (permissionsRequest) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the user to allow changing system settings, which setting a sound needs from API 23 on.
     * On return, onActivityResult checks canWriteSettings again and continues with the stored type
     * and row.
     */
    private void requestWriteSettingsPermission(int permissionsRequest, int position) {
        pendingType = permissionsRequest;
        pendingTrack = position;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A "package:" URI opens the settings entry for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.qualalix.dj.hamida"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                    break;

                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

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
	 * Hands the playlist to the manager through its static setCurrentPlaylist rather than through
	 * intent extras, then starts the save into "Audio616343_playlist.json". The setter must run
	 * before startService so the manager finds the list.
	 */
	private void savePlaylist() {
        Intent saveIntent = new Intent("com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.SAVE",
                null, this, Audio616343_PlaylistManager.class);
        saveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616343_playlist.json");

        Audio616343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the playlist manager to read "Audio616343_playlist.json" along with the given maximum
     * age. onCreate passes 86400000 ms, or 0 when a track-info dialog is being restored. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.LOAD",
                null, this, Audio616343_PlaylistManager.class);
        loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616343_playlist.json");
        loadIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Collapses the refresh item's action view, which serves as the progress indicator. It also
     * clears the deferred flag so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Expands the refresh item's action view to show that an expansion is running.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else {
            // the refresh action isn't available yet; start once the menu is created
            startProgressWhenActionReady = true;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio616343_activity_title);

        return title;
    }

    /**
     * Receives loader results for the info dialog. It clears the task and pending item at once,
     * then posts to the handler created with the activity, which removes progress dialog 3 and
     * shows dialog 2. Artist, album and year are blanked, so only the title, stream status and
     * description sections appear.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String trackShoutcast;
                    removeDialog(3);

                    // Either a null or the shared empty instance means there is no stream status,
                    // so only the item's title and description are shown.
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackShoutcast = "";
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        trackShoutcast = "";
                        String lineEnd = System.getProperty("line.separator");
                        // A station name is placed under the title after two line separators. For
                        // example, title "Live" and name "Radio X" give "Live", a blank line, then
                        // "Radio X".
                        if (shoutcastInfo.getName().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd +
                                    shoutcastInfo.getName();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status reads as online. Five lines follow: status, current
                        // and unique listeners, peak, maximum and bitrate.
                        int onlineId = (shoutcastInfo.status != 0)?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackShoutcast += getString(onlineId) + lineEnd;
                        trackShoutcast += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                lineEnd;
                        trackShoutcast += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineEnd;
                        trackShoutcast += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineEnd;
                        trackShoutcast += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Checks if the address of a track's page differs from the last known one.
     * @param url address of the custom html for the track description
     * @return
     *
     * <code>true</code> if the address is not null and not equal to last
     * known address for a track's page.
     */
    private boolean isNewHtml(String url) {
        boolean isNewHtml = false;

        if ((url != null) && !url.equals(lastHtml)) {
            isNewHtml = true;
        }

        return isNewHtml;
    }

    /**
     * Stores the text before touching the view, so a missing view still leaves mStatusText correct
     * for saving and for later comparisons with no_track.
     */
    private void setTrackTitle(String status) {
        mStatusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Starts blinking currentTimeView through timeBlinker. The Paused state and a paused
     * reconnection call it.
     */
    private void startTitleBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forces the label visible after stopping, since the blinker may have stopped on its hidden
     * phase.
     */
    private void stopTitleBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Icons follow the saved preferences rather than the playlist, so they are right before any
     * playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Central refresh of the player controls. It looks up the seek bar on every call because
     * onStop clears the field. When the service plays this playlist, it enables seeking and shows
     * the title, position and duration, and starts the one-second poll if playing. Otherwise it
     * disables the bar and shows no_track with 0:00 times.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean playing = false;

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when the title view was dropped or the
                    // text is unknown or the placeholder. Text already set by a now-playing
                    // broadcast or an error stays in place.
                    if ((titleView == null) || (mStatusText == null) ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTime = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    // Starts the polling loop; progressUpdater then reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service. Programmatic setProgress calls from
                        // the poll or broadcasts arrive with fromUser false.
                        if (fromUser && (audioService != null)) {

                            boolean isPlaying = isPlayingThisPlaylist();

                            // When another playlist is playing, dragging only moves the time label
                            // and the service keeps its position.
                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(playing);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows are redrawn so they show that this playlist is not playing.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the caller says playing and
     * the service plays this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the current repeat mode and display a Toast message if needed.
     * @param rptMode the repeat mode for the player.
     * @param toastMessage String with Toast message after setting repeat mode
     *        or null if no message will be displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode rptMode, String toastMessage) {
        // The mode goes to the service, the playlist and the preferences, so that playback, the
        // icons and the next launch agree. commit() writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(rptMode);
        }
        if (playlist != null) {
            playlist.repeatMode = rptMode;
        }

        updateRepeatIcon(rptMode);

        SharedPreferences sharedPrefs = getAppPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rptMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the icon and tint for a repeat mode. ONE_TRACK uses the repeat-one icon. ONE_TRACK
     * and ALL_TRACKS end with activeColor, and OFF ends with inactiveColor. Any other value tints
     * the icon inactive and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int iconColor = inactiveColor;

            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                }
                break;

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                }
                break;

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                }
                break;

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat and shuffle modes live in this named file. The list scroll index and player state go
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.qualalix.dj.hamida.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode on the current playlist and save this preference.
     * @param shuffleMode the desired shuffle mode
     * @param toastMessage String with message to be displayed via Toast after
     *        setting shuffle mode or null if no message will be displayed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Shuffling reorders this screen's playlist in place, so the rows are redrawn.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's copy is reshuffled only when its order differs from this screen's. If the
        // service already holds the same order, shuffling again would make the two lists disagree.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPrefs = getAppPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE keeps the current drawable and changes only the tint to
     * activeColor. SEQUENTIAL resets the drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int iconColor = inactiveColor;

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    iconColor = inactiveColor;
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                }
                break;

                case SHUFFLE: {
                    iconColor = activeColor;
                }
                break;

                default: {
                    iconColor = inactiveColor;
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                return;
			}

            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays. It passes an
     * empty playlist carrying the folder, saved modes and id through the static setter, and
     * requests a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent resolveIntent = new Intent("com.qualalix.dj.hamida.Audio616343.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio616343_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Audio616343_PlaylistManager.setCurrentPlaylist(builder.build());
        resolveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616343_track_files);
        resolveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616343_track_titles);
        resolveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616343_track_descriptions);
        resolveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616343_track_types);
        resolveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.FILENAME", "Audio616343_playlist.json");
        resolveIntent.putExtra("com.qualalix.dj.hamida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(resolveIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list. The adapter is created on the first call, with this activity
     * as all three listeners, and repointed on later calls. The saved scroll position is restored.
     * Any pending autoplay runs once the service is available.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio616343));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState in onPause, so the list reopens at the
            // first fully visible row of the last visit.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||. A row is played when the service is stopped, or
                // when it is paused on a different playlist. A pause of this same playlist is
                // kept, though autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without pending autoplay nothing more is done, and the flag is left as is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Prepares a freshly loaded playlist instance before the service receives it. Callers assign
     * it to playlist first, so the equality test compares the service's list with the new one. If
     * the two differ and do not match, the service belongs to another screen and is left alone.
     * Otherwise the current track index and player state move over to the new instance.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used when it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by URL. For example, index -1 with URL U at row 2 gives 2.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that cannot be used in the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, so it simply takes the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Sets the row as current and, when that row exists in the adapter and a service is known,
     * gives the service this playlist and sends a play intent with TRACK_INDEX. Without a live
     * binding it binds again and returns, and onServiceConnected refreshes the UI later.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the view reference makes updatePlaybackUi's titleView == null test pass, so
            // the new track's title is taken from the service.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Reuses a single Toast, so repeated mode toggles replace its text instead of queueing several
     * messages.
     */
    private void showToast(String caption) {
        if ((caption != null) && (caption.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(caption);
                toast.show();
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. Everything goes into the activity's private
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Store the playlist state in SharedPreferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. Enum.valueOf throws IllegalArgumentException if the
     * stored text names no constant. The fallbacks, the playlist first and then the service, apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences sharedPrefs = getAppPreferences();
        if (sharedPrefs != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            }
            else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedRepeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode, but for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences sharedPrefs = getAppPreferences();
        if (sharedPrefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            }
            else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedShuffleMode;
    }

    private static String getEventName() {
        // Returns "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and list, restores saved
     * state, and either builds the playlist from resources or asks the playlist manager for it.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616343_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML, so later lookups use
            // that id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }

        // True when the info dialog was showing or its load was still running at save time. Either
        // case makes the playlist reload with a zero max age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");

            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent trackIntent = getIntent();
        // Autoplay is read only on a fresh creation, so a rotation does not play the track again.
        if (trackIntent != null && savedInstanceState == null) {
            autoPlayTrack = trackIntent.getIntExtra("AutoPlayTrack", -1);
            trackIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding from before recreation, its broadcast
        // will reach the receiver registered in onStart. Only the refresh animation is resumed
        // then.
        if (!Audio616343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio616343_track_types,
                    R.array.Audio616343_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the saved modes and then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio616343_track_files,
                        R.array.Audio616343_track_titles,
                        R.array.Audio616343_track_descriptions,
                        R.array.Audio616343_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the restored flags stand. Only a fresh creation recomputes them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio616343_track_types,
                        R.array.Audio616343_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio616343_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the title colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Pins share as an action, or removes it. The refresh item is kept only when needRefreshAction
     * is set, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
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
        boolean parentReachable = themeHelper.isParentReachable(this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean toolbarEnabled = true;

        return toolbarEnabled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return from the system settings screen, a granted right lets the pending action go on to
     * the storage-permission step. A refusal drops the pending action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestRingtonePermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info loader so it cannot post a dialog to a destroyed activity. Unbinding has
     * already happened in onStop, so only the reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section shown only when its text is
     * non-empty. Dialog 3 starts the loader that fits the pending item and later calls
     * showTrackInfo or a listener, which swaps the progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingActionItem = pendingItem;

            if (pendingActionItem != null) {
                // Live streams query their status page, unless the URL is the one recorded in
                // lastHtml after a failure. In that case the dialog opens at once with no stream
                // status.
                if (pendingActionItem.type.isLive()) {
                    if (isNewHtml(pendingActionItem.url)) {
                        pendingItem = pendingActionItem;

                        MetadataLoadListener metadataLoadListener = new MetadataLoadListener(pendingActionItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataLoadListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingActionItem.url});
                    }
                    else {
                        showTrackInfo(pendingActionItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = pendingActionItem;

                    AssetMetadataLoadListener assetMetadataLoadListener = new AssetMetadataLoadListener(pendingActionItem);

                    // Bundled tracks are read from assets. Anything else is fetched by
                    // RemoteMetadataTask from its URL.
                    if (pendingActionItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(assetMetadataLoadListener);
                        metadataTask = assetInfoTask;
                        try {
                            String assetPath = pendingActionItem.url;
                            String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Audio616343/playlist_990459_580866_616343" and url "a.mp3" give
                            // "Audio616343/playlist_990459_580866_616343/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + '/' + assetPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String trackTitle = pendingActionItem.title;
                                        if ((trackTitle == null) || (trackTitle.length() == 0)) {
                                            trackTitle = "";
                                        }
                                        trackInfoTitle = trackTitle;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingActionItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(assetMetadataLoadListener);
                        metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{pendingActionItem.url});
                    }
                }
            }
            else {
                // With no pending item there is nothing to load, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 is created once per activity and refilled by onPrepareDialog on each showDialog.
     * Dialog 3 is removed after each use, so every load gets a new progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Either way of closing clears showingTrackInfo, so the dialog is
                                // not rebuilt after recreation.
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
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               @Override
                                               public void onCancel(DialogInterface dialogInterface) {
                                                   // Cancelling the spinner stops the loader and
                                                   // forgets the item, so no late result reopens the
                                                   // dialog.
                                                   if (metadataTask != null) {
                                                       metadataTask.cancel(true);
                                                       metadataTask = null;
                                                       pendingItem = null;
                                                       removeDialog(3);
                                                   }
                                               }
                                           }
                );
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands again. The repeat
     * entries act only with a playlist. Share describes the current track. Stop sends the stop
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.share) {
            String message = "";

            String trackTitle;
            // Share text comes from the service's track when it has one, with the URL added for
            // remote items. Otherwise it comes from the playlist's current row. When both are
            // empty, it falls back to the app name.
            if ((audioService != null) && audioService.hasTrack()) {
                trackTitle = audioService.getTrackTitle();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);

            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
     * with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pendingType that was used. A grant sets the sound for
     * pendingTrack, and every outcome, grant or denial, clears the pending pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Returning to an expandable list re-runs the last completed step. EXPANDED status expands
     * again, and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio616343_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, loader and title state. The scroll offset is read from the live dialog
     * view at save time, so the restored dialog opens where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Routes the control buttons. Play and pause send service actions. Prev and next move the
     * service when it plays this playlist, and otherwise only the cursor of this screen's
     * playlist. The mode indicators toggle and persist their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent serviceIntent;

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this playlist, so pressing play here replaces
                    // whatever another screen was playing, and starts at the current row.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    }
                    break;

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Binds both services together unless a bind is done or pending, and registers the three local
     * receivers only when their fields are null, so repeated starts do not register twice. It ends
     * with updatePlaybackUi, which shows the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.qualalix.dj.hamida.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.broadcast.STATE_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualalix.dj.hamida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalix.dj.hamida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync and unbinds both services, since onStart binds them as a pair. Receivers are
     * unregistered and view references cleared, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio616343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passes StreamInfoTask results for one item into showTrackInfo, then drops the item
     * reference.
     */
    private class MetadataLoadListener implements StreamInfoTask.ResultListener {
        private AudioItem audioItem;

        public MetadataLoadListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void onResult(ShoutcastInfo shoutcastInfo) {
            showTrackInfo(audioItem, shoutcastInfo);
            audioItem = null;
        }

        public void onError(String url, int code) {
            // Only these two codes mark the stream's status page as unreadable, so it is not
            // fetched again. onResult follows and shows the dialog.
            if (code == -3 || code == -1) {
                lastHtml = url;
            }
        }

        public void onProgress(long position) {}
    }

    /**
     * Turns audio-tag results into dialog text. It falls back to the item's title when the tags
     * have none and uses empty strings for missing artist, album or year, so those sections hide.
     * A null result takes the same route as an error and shows title and description only.
     */
    private class AssetMetadataLoadListener implements TrackInfoCallback {
        private AudioItem audioItem;

        public AssetMetadataLoadListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void onTrackInfo(TrackInfo audioTagFragment) {
            // A null result means the tags could not be read.
            if (audioTagFragment == null) {
                onException(null);
                return;
            }
            // The item is copied and the shared references cleared before posting, so a cancel or
            // new request cannot change what this result shows.
            final AudioItem item = audioItem;
            audioItem = null;
            metadataTask = null;
            pendingItem = null;

            /* use the file name if the tags don't contain the title. */
            String trackTitle = audioTagFragment.title;
            if ((trackTitle == null) || (trackTitle.length() == 0)) {
                trackTitle = item.title;
            }

            String trackArtist = audioTagFragment.artist;
            if (trackArtist == null) {
                trackArtist = "";
            }
            String trackAlbum = audioTagFragment.album;
            if (trackAlbum == null) {
                trackAlbum = "";
            }
            String trackYear = audioTagFragment.year;
            if (trackYear == null) {
                trackYear = "";
            }

            final String title = trackTitle;
            final String artist = trackArtist;
            final String album = trackAlbum;
            final String year = trackYear;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(2);
                    }
                });
            }
        }

        public void onException(Exception e) {
            AudioItem item = audioItem;
            audioItem = null;
            showTrackInfo(item, null);
        }

        public void onProgress(long position) {}
    }

    /**
     * Runs in the background after the cache service connects and reads the activity's fields
     * directly. It reconciles each row's cache record with the file on disk and with the service's
     * playback, and the list is redrawn only when a record changed. isCancelled() is checked on
     * every row, so onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio616343 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean statusChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isSamePlaylist = false;
                AudioItem currentItem = null;
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadOn = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; (!isCancelled() && (i < count)); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A completed record stays valid only if caching is on and its
                                // file still exists. Otherwise it loses the completed mark.
                                if (cacheItem.completed) {
                                    if ((cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                        // correct state for pinned item
                                    } else {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records are handed to the download
                                // queue, but only for cacheable, non-live items.
                                if (autoDownloadOn && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // The current track's record is set from the live service state:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; (!isCancelled() && (i < count)); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if ((cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                        // correct state for pinned item
                                    } else {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The raw AsyncTask passes an Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(statusChanged);
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean statusChanged = ((Boolean)o).booleanValue();

            if (!isCancelled() && statusChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED install the new list, sync the service
     * and refresh the screen. NOT_LOADED starts an expansion from resources. An ERROR with
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the test compares the service with the
                // old list. The service is updated only when it exists and holds no playlist or an
                // equivalent one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio616343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved modes override any stored in the loaded file. savePlaylist then writes
                    // them back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio616343_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops even if no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.qualalix.dj.hamida.Audio616343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.qualalix.dj.hamida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the status text
                    // names no constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Mirrors service broadcasts onto the controls. Everything is ignored unless the service plays
     * this playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.qualalix.dj.hamida.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.qualalix.dj.hamida.extra.STATE");
                intent.getIntExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing shows the pause button before audio starts, so the user can
                        // pause during buffering.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.qualalix.dj.hamida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.qualalix.dj.hamida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.qualalix.dj.hamida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.qualalix.dj.hamida.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // After a stop, late now-playing text blanks the title rather than showing it.
                    // Empty or missing text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.qualalix.dj.hamida.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.qualalix.dj.hamida.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages replace the title line.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Shows a yes/no question. One listener serves both buttons and tells them apart by the which
     * argument. Back or touching outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String question,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(clickListener).setNegativeButton(clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With -1, the active colour is the toolbar theme's text colour; otherwise it is the given
     * colour. If the theme attribute is missing, activeColor keeps its previous value, 0xDFFFFFFF
     * at first. The inactive colour is derived from the theme and activeColor, and both go to the
     * controls, with the mode indicators tinted inactive.
     */
    private void applyToolbarColors(int titleColor) {

        if (titleColor == -1) {
            int toolbarThemeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeStyle));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeStyle),
                    activeColor);
        }

        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the controls' background unchanged. The title colours are applied
        // either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of each entry is the row position, so onContextItemSelected can find the track.
     * The ringtone entry is offered only on devices with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries out context-menu actions for the row whose position is the item id. An id of -1
     * means no row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean validView = (itemId != -1);

        if (!validView) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean remote = audioItem.type.isLive();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the loader.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case GROUP_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    // If writing settings is not yet allowed, the system screen comes first.
                    // Either path stores the type and row as the pending action.
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                itemId);
                    }
                }
            }
            break;

            case GROUP_SET_AS_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                itemId);
                    }
                }
            }
            break;

            case GROUP_SET_AS_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                itemId);
                    }
                }
            }
            break;

            case GROUP_SHARE: {
                if (shareEnabled) {
                    String message = null;
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Builds a PendingIntent that plays this row once the download completes. It
                    // carries the playlist id, the manager prefix and a second PendingIntent that
                    // reloads the saved playlist. Separate IdGenerator request codes keep the two
                    // PendingIntents distinct.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int id = IdGenerator.next();

                        Playlist dlPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.qualalix.dj.hamida.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.qualalix.dj.hamida.extra.PLAYER_TYPE", 0);

                        if (dlPlaylist != null) {
                            intent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_ID", dlPlaylist.id);
                        }
                        intent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616343_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("com.qualalix.dj.hamida.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio616343_PlaylistManager.createLoadIntent(this, "Audio616343_playlist.json");
                        intent.putExtra("com.qualalix.dj.hamida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, id, intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case GROUP_DOWNLOAD_IN_BACKGROUND: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent startIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                            startIntent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
            }
            break;

            case GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null)) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
            }
            break;

            case GROUP_PLAY_PAUSE:
            case GROUP_PLAY_STOP: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case GROUP_PAUSE: {
                boolean doPause = false;
                if (audioService != null) {
                    boolean validIndex = false;

                    // Pause and stop are sent only when the service plays this playlist and the
                    // row is its current track. This keeps another screen's playback from being
                    // paused from here.
                    if (isPlayingThisPlaylist()) {
                        // isPlayingThisPlaylist being true means the service and playlist are both
                        // non-null here.
                        validIndex = playlist.isCurrentIndex(itemId);
                    }
                    if (validIndex) {
                        doPause = true;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                    }
                }

                if (doPause) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case GROUP_STOP: {
                boolean doStop = false;
                if (audioService != null) {
                    boolean validIndex = false;

                    if (isPlayingThisPlaylist()) {
                        validIndex = playlist.isCurrentIndex(itemId);
                    }
                    if (validIndex) {
                        doStop = true;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                    }
                }

                if (doStop) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track of this playlist, restart seeks playback to 0 and
                    // resets the cached progress. For any other row, only the cached progress is
                    // reset, which needs the cache service.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null)) {
                        if (audioCacheService != null) {
                            // Deletes directly through the bound cache service, or asks it by
                            // intent when not bound.
                            audioCacheService.deleteFromCache(audioItem.url);
                        } else {
                            Intent startIntent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", audioItem.url);
                            startService(startIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
}
