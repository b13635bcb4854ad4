/*
 * Drives the Audio616342 screen end to end under Robolectric through its rows, buttons, options
 * and context menus. Each test then checks AudioService, AudioCacheService, the stored modes,
 * local broadcasts and the dialogs the screen shows. open and close bracket every test: a fresh
 * Host and one open screen before it, and afterwards the listener is unregistered, every opened
 * screen is torn down and any local HTTP server is stopped. Checks on work done through a service
 * come after host.pump, and the timed checks come after idle with a millisecond count, such as
 * idle(3500) before expecting 0:03.
 */
package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.bold;
import static com.qualalix.dj.hamida.Host.findContextItem;
import static com.qualalix.dj.hamida.Host.idle;
import static com.qualalix.dj.hamida.Host.localServer;
import static com.qualalix.dj.hamida.Host.reply;
import static com.qualalix.dj.hamida.Host.row;
import static com.qualalix.dj.hamida.Host.rowTitle;
import static com.qualalix.dj.hamida.Host.rows;
import static com.qualalix.dj.hamida.Host.select;
import static com.qualalix.dj.hamida.Host.sharedText;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static com.qualalix.dj.hamida.Host.trackInfoDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screen Audio616342 (three tracks: an asset, a remote file and a live stream,
 * built through its playlist manager), run through the screen's own views and menus, with the
 * services run by the Host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616342Test {

	/**
	 * serve registers this path, /track616342.mp3, on the local server, and the share test expects
	 * the whole URL appended to the shared text.
	 */
	private static final String REMOTE = "http://localhost:8000/track616342.mp3";
	/**
	 * Prefix of the playlist manager's broadcast actions; tests append PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED to listen for a single one.
	 */
	private static final String MANAGER = "com.qualalix.dj.hamida.Audio616342.PlaylistManager.broadcast.";

	private Host host;
	private Audio616342 activity;
	/**
	 * Every controller opened in a test, including relaunched ones, so that close can tear down
	 * each of them.
	 */
	private final List<ActivityController<Audio616342>> screens = new ArrayList<>();
	/**
	 * Actions the listener received, in order of arrival; tests compare the whole list so that an
	 * extra broadcast also fails.
	 */
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent.getAction());
		}
	};
	private HttpServer server;
	/**
	 * The count is volatile so that increments made in the server's handler are seen by the test's
	 * reads.
	 */
	private volatile int statusPageHits;

	@Before
	public void open() {
		host = new Host();
		// Each test starts with one screen open, held at screens.get(0).
		activity = openScreen();
	}

	@After
	public void close() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
		// Pause, stop and destroy run in lifecycle order for every screen that is still listed.
		for (ActivityController<Audio616342> screen : screens)
			screen.pause().stop().destroy();
		// Only the tests that call serve have a server.
		if (server != null)
			server.stop(0);
	}

	/**
	 * The controller is recorded before the activity is returned, so close tears it down even when
	 * a later assertion fails.
	 */
	private Audio616342 openScreen() {
		ActivityController<Audio616342> screen = host.open(Audio616342.class);
		screens.add(screen);
		return screen.get();
	}

	@Test
	public void rowsComeFromTheArraysThroughTheManagersExpand() {
		assertEquals("Audio 616342", activity.getTitle().toString());
		String[] titles = activity.getResources().getStringArray(R.array.Audio616342_track_titles);
		// One row per title in the resource array, with matching text at each index, shows that
		// the manager expanded the array unchanged and in order.
		assertEquals(titles.length, rows(activity).getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], rowTitle(activity, i));
		// After the first load the manager's status is SAVED;
		// playlistStatusIsKeptSoTheNextScreenLoadsTheSavedList builds on this.
		assertEquals(PlaylistStatus.SAVED, Audio616342_PlaylistManager.getStatus(activity));
		assertEquals("No track", text(activity, R.id.track_title));
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		assertEquals(View.GONE, shown(activity, R.id.play));
		// The whole track length reads 0:10; the current time shows whole seconds, so 3500 ms in
		// reads 0:03.
		assertEquals("0:10", text(activity, R.id.time_total));
		idle(3500);
		assertEquals("0:03", text(activity, R.id.time_current));

		host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		assertEquals(View.GONE, shown(activity, R.id.pause));
		// While paused the current time blinks: it is hidden after 500 ms and shown again after
		// another 500 ms.
		idle(500);
		assertEquals(View.INVISIBLE, shown(activity, R.id.time_current));
		idle(500);
		assertEquals(View.VISIBLE, shown(activity, R.id.time_current));

		host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		// Once playback resumes the blinking stops, so the time is still visible after the same
		// 500 ms.
		idle(500);
		assertEquals(View.VISIBLE, shown(activity, R.id.time_current));
	}

	@Test
	public void launchTrackPlaysOnceAndNotAgainAfterARotation() {
		// AutoPlayTrack 0 in the launch intent starts the first row as the screen comes up.
		ActivityController<Audio616342> launched = Robolectric.buildActivity(Audio616342.class,
				new Intent(host.app, Audio616342.class).putExtra("AutoPlayTrack", 0)).setup();
		screens.add(launched);
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		shadowOf(launched.get()).clickMenuItem(R.id.stop);
		host.pump();
		// The recreated activity gets the same intent, so a stopped service afterwards shows the
		// extra is not acted on a second time.
		launched.recreate();
		host.pump();
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsAreKept() {
		// The service's own list; the loop checks the rows against its order, not against the
		// resource order.
		Playlist served = host.get(AudioService.class).getPlaylist();
		// Each pick of "on" deals the tracks anew; the rows show the order they will play in.
		for (int deal = 0; deal < 5; deal++) {
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
			for (int i = 0; i < served.size(); i++)
				assertEquals(served.getItem(i).title, rowTitle(activity, i));
		}
		// The mode is stored as a name under PLAYLIST_MODE in the preferences that prefs() reads.
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
		// A tap on the shuffle indicator turns shuffle off, stores SEQUENTIAL and says so in a
		// toast.
		host.click(activity, R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// The first tap on the repeat indicator stores ONE_TRACK and the next stores ALL_TRACKS,
		// each with a toast, and the service's mode follows.
		host.click(activity, R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// The indicator's icon follows the mode, showing the repeat-one drawable for a single
		// track.
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		host.click(activity, R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getRepeatMode());
		// These menu picks leave single repeat with shuffle on, which the next screen must read
		// back.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

		// A screen opened later reads both modes back from the preferences.
		activity = openScreen();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// onPrepareOptionsMenu is called by hand so that the check marks reflect the stored modes.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsTheTrack() {
		// For the asset row, the context menu's Share text holds only the title.
		select(activity, 0, R.string.audio_context_menu_share);
		assertEquals("Listening to Silence One", sharedText(activity));

		row(activity, 1).performClick();
		host.pump();
		shadowOf(activity).clickMenuItem(R.id.share);
		// For the remote track that is playing, Share in the options menu puts the URL after the
		// title.
		assertEquals("Listening to Remote Track " + REMOTE, sharedText(activity));
	}

	@Test
	public void trackInfoOfAFileShowsItsTitleAndDescription() {
		select(activity, 0, R.string.audio_context_menu_track_info);
		// The progress dialog is shown first while the tags are read.
		assertEquals(Integer.valueOf(Audio616342.DIALOG_GETTING_TRACK_INFO), shadowOf(activity).getLastShownDialogId());
		host.pump();
		// Once the tags are read the progress dialog is removed and the info dialog replaces it.
		assertNull(shadowOf(activity).getDialogById(Audio616342.DIALOG_GETTING_TRACK_INFO));
		Dialog info = shadowOf(activity).getDialogById(Audio616342.DIALOG_GOT_TRACK_INFO);
		assertTrue(info.isShowing());
		assertEquals("Silence One", text(info, R.id.title_text));
		assertEquals("One second of silence", text(info, R.id.description_text));
		// A file track has no status page, so the status text view is hidden.
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoAskedBeforeARotationIsShownAfterIt() {
		select(activity, 0, R.string.audio_context_menu_track_info);
		// The screen is recreated while the info is still pending; the same controller now holds
		// the new activity.
		screens.get(0).recreate();
		activity = screens.get(0).get();
		// A device restores the managed progress dialog and prepares it again before the
		// playlist is loaded anew; Robolectric leaves that restore to the test.
		activity.showDialog(Audio616342.DIALOG_GETTING_TRACK_INFO);
		host.pump();
		// The pending request outlives the rotation, and its result lands in the new screen's
		// dialog.
		assertEquals("Silence One", text(trackInfoDialog(activity), R.id.title_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheStatusPage() throws Exception {
		// The expected lines show how the page's comma-separated fields are read: 12 listeners, 1
		// online, 30 peak, 100 max, 9 unique, 128 kbps, and the last field as the song.
		serve("<html><body>12,1,30,100,9,128,Night Song</body></html>");
		select(activity, 2, R.string.audio_context_menu_track_info);
		assertEquals(Integer.valueOf(Audio616342.DIALOG_GETTING_TRACK_INFO), shadowOf(activity).getLastShownDialogId());
		host.pump();
		Dialog info = shadowOf(activity).getDialogById(Audio616342.DIALOG_GOT_TRACK_INFO);
		assertTrue(info.isShowing());
		// The lines are joined with the platform line separator, so the expected text is built
		// with it too.
		String nl = System.getProperty("line.separator");
		// The song from the page comes after the row title, separated by a blank line.
		assertEquals("Live Stream" + nl + nl + "Night Song", text(info, R.id.title_text));
		assertEquals("Station is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void ringtoneAsksBothPermissionsThenSetsTheTrack() {
		// Storage is mounted so the flow can go on, while WRITE_SETTINGS starts refused so the
		// settings request comes first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		host.listen(listener, "com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET");
		// No ringtone is set beforehand, so the non-null check at the end proves this flow set
		// one.
		assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

		select(activity, 0, R.string.audio_context_menu_ringtone);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permission to modify system settings is needed to set the sound.",
				shadowOf(ask).getMessage().toString());
		// Accepting the dialog starts the system write-settings screen for a result.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// Only after the settings screen returns with the op allowed does the screen ask for the
		// second permission, storage.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(storage);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

		// The grant and the permission callback are both applied by hand before the service is
		// pumped.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.pump();
		// SetRingtoneService reports success with a local broadcast, which the listener records.
		assertTrue(heard.contains("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET"));
		assertNotNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void remoteTrackIsDownloadedPlayedAndDeleted() throws Exception {
		// With a null page the status path answers 404; this test needs only the track file.
		serve(null);
		// Before any download the remote row offers no delete, and the live stream row offers no
		// download at all.
		assertNull(findContextItem(activity, 1, R.string.audio_context_menu_delete_from_cache));
		assertNull(findContextItem(activity, 2, R.string.audio_context_menu_download));

		select(activity, 1, R.string.audio_context_menu_download);
		AudioCacheService cache = host.get(AudioCacheService.class);
		// A plain download caches the file without starting playback.
		host.awaitCached(cache, REMOTE);
		assertFalse(host.get(AudioService.class).isPlaying());
		String path = cache.getLocalPath(REMOTE);
		// The server sends 4096 zero bytes, so the cached file has exactly that length.
		assertEquals(4096, new File(path).length());

		select(activity, 1, R.string.audio_context_menu_delete_from_cache);
		host.pump();
		// Delete removes both the file and the cache's record of it.
		assertFalse(new File(path).exists());
		assertFalse(cache.isInCache(REMOTE));

		// Download and play caches the file again and then starts the track from it.
		select(activity, 1, R.string.audio_context_menu_download_and_play);
		host.awaitCached(cache, REMOTE);
		host.pump();
		assertTrue(host.get(AudioService.class).isPlaying());
		assertEquals("Remote Track", text(activity, R.id.track_title));
	}

	// The rules under the jobs

	@Test
	public void playlistStatusIsKeptSoTheNextScreenLoadsTheSavedList() {
		// Listening starts before the second screen opens, so only that screen's broadcasts are
		// heard.
		host.listen(listener, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
		activity = openScreen();
		// Exactly one broadcast, LOADED and no EXPANDED, shows that the saved status makes the new
		// screen load the saved list instead of expanding the arrays.
		assertEquals(List.of(MANAGER + "PLAYLIST_LOADED"), heard);
		assertEquals("Live Stream", rowTitle(activity, 2));
		assertEquals(PlaylistStatus.SAVED, Audio616342_PlaylistManager.getStatus(activity));
	}

	@Test
	public void optionsMenuRefreshesStopsAndGoesToTheCurrentTrack() {
		row(activity, 0).performClick();
		host.pump();
		host.listen(listener, MANAGER + "PLAYLIST_EXPANDED");
		// Refresh expands the arrays anew and sends only PLAYLIST_EXPANDED.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.pump();
		assertEquals(List.of(MANAGER + "PLAYLIST_EXPANDED"), heard);
		assertEquals(3, rows(activity).getChildCount());
		// The track that plays stays the current one, in bold, in the list expanded anew.
		assertTrue(host.get(AudioService.class).isPlaying());
		assertTrue(bold(row(activity, 0)));
		assertFalse(bold(row(activity, 1)));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(host.get(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		// After a stop the title is empty, unlike the "No track" shown before any playback.
		assertEquals("", text(activity, R.id.track_title));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, going to the current track only shows a toast.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuPausesRestartsAndStopsOnlyTheCurrentTrack() {
		row(activity, 0).performClick();
		host.pump();
		// Pause is offered only on the row of the current track.
		assertNull(findContextItem(activity, 1, R.string.audio_context_menu_pause));
		idle(3000);
		select(activity, 0, R.string.audio_context_menu_restart);
		host.pump();
		// A restart after 3 s of play brings the current time back to 0:00.
		assertEquals("0:00", text(activity, R.id.time_current));
		select(activity, 0, R.string.audio_context_menu_pause);
		host.pump();
		assertTrue(host.get(AudioService.class).isPaused());
		select(activity, 0, R.string.audio_context_menu_stop);
		host.pump();
		assertTrue(host.get(AudioService.class).isStopped());
	}

	@Test
	public void pausedTrackBlinksOnTheScreenThatComesBackOrOpens() {
		row(activity, 0).performClick();
		host.pump();
		// Paused from outside (as from a notification) while the screen is away
		ActivityController<Audio616342> screen = screens.get(0);
		screen.pause().stop();
		// The PAUSE action goes straight to AudioService and bypasses the screen.
		host.app.startService(new Intent("com.qualalix.dj.hamida.audio.action.PAUSE", null, host.app,
				AudioService.class));
		host.pump();
		// When the screen resumes it picks up the paused state and starts blinking.
		screen.restart().start().resume();
		host.pump();
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		idle(500);
		assertEquals(View.INVISIBLE, shown(activity, R.id.time_current));

		// A screen opened while the track is paused shows that track and blinks as well.
		activity = openScreen();
		assertEquals("Silence One", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		idle(500);
		assertEquals(View.INVISIBLE, shown(activity, R.id.time_current));
	}

	@Test
	public void nextPreviousAndTheSeekBarMoveThePlayback() {
		row(activity, 0).performClick();
		host.pump();
		host.click(activity, R.id.next);
		assertEquals("Remote Track", text(activity, R.id.track_title));
		host.click(activity, R.id.prev);
		assertEquals("Silence One", text(activity, R.id.track_title));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is driven as a user move (fromUser true) to 5000 ms, which the service
		// takes as its position and the screen shows as 0:05.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		host.pump();
		assertEquals("0:05", text(activity, R.id.time_current));
		assertEquals(5000, host.get(AudioService.class).getPosition());
	}

	@Test
	public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
		serve("not a status page");
		select(activity, 2, R.string.audio_context_menu_track_info);
		host.pump();
		// The unreadable page was fetched once.
		assertEquals(1, statusPageHits);
		AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(Audio616342.DIALOG_GOT_TRACK_INFO);
		// The positive button dismisses the dialog.
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(info.isShowing());

		select(activity, 2, R.string.audio_context_menu_track_info);
		host.pump();
		// Asking again sends no new request; the count stays at 1, and the same dialog comes back
		// with only the title and no status text.
		assertEquals(1, statusPageHits);
		assertTrue(info.isShowing());
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
	}

	// Helpers

	private SharedPreferences prefs() {
		// The screen keeps its modes in the private preferences file named after AudioActivity.
		return activity.getSharedPreferences("com.qualalix.dj.hamida.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Serves the stream's status page (null for none) and the remote track on 127.0.0.1:8000. */
	private void serve(String statusPage) throws Exception {
		// A server is created on the first call only.
		if (server == null)
			server = localServer();
		server.createContext("/7.html", exchange -> {
			statusPageHits++;
			// With no page the reply is a 404 with an empty body; otherwise the page is sent as
			// UTF-8 HTML.
			reply(exchange, statusPage == null ? 404 : 200, "text/html",
					statusPage == null ? new byte[0] : statusPage.getBytes("UTF-8"));
		});
		// Every track request gets 4096 zero bytes, the length that
		// remoteTrackIsDownloadedPlayedAndDeleted checks.
		server.createContext("/track616342.mp3", exchange -> reply(exchange, 200, "audio/mpeg", new byte[4096]));
		server.start();
	}
}
