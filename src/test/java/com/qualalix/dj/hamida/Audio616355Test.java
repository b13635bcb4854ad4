package com.qualalix.dj.hamida;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The screen Audio616355 (an asset, a remote file and a live stream, made by its playlist manager):
 * its main job, and the paths where its code is its own (track-info join, share text, cache items),
 * run through its views and menus with the services run by the Host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616355Test {

	/**
	 * The host and port must match the server that serve() starts; the path matches its track
	 * context.
	 */
	private static final String REMOTE = "http://localhost:8000/track616355.mp3";
	/**
	 * Manager actions are this prefix plus a name such as PLAYLIST_LOADED.
	 */
	private static final String MANAGER = "com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private Host host;
	private Audio616355 activity;
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Tests compare the whole list, so the order, repeats and any extra broadcast all count.
	 */
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent.getAction());
		}
	};
	private HttpServer server;
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	/**
	 * Written by the test thread and read by the server's handler threads.
	 */
	private volatile String statusPage;
	private final AtomicInteger statusPageHits = new AtomicInteger();
	/**
	 * Count of one, released either by the test or by close(), so a held handler never waits out
	 * its full timeout.
	 */
	private final CountDownLatch trackRelease = new CountDownLatch(1);
	private volatile boolean trackHeld;

	@Before
	public void open() {
		host = new Host();
		activity = openScreen();
	}

	@After
	public void close() {
		// Releases any handler still holding the track before the server and its threads are
		// stopped.
		trackRelease.countDown();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		// The server exists only when the test called serve().
		if (server != null)
			server.stop(0);
		serverThreads.shutdownNow();
	}

	// The rows come through the playlist manager; a tapped row plays through AudioService and the controls follow.
	@Test
	public void tappedRowPlaysAndTheControlsFollow() {
		assertEquals("Audio 616355", activity.getTitle().toString());
		assertEquals(3, rows(activity).getChildCount());
		assertEquals("Silence One", rowTitle(activity, 0));
		assertEquals("Live Stream", rowTitle(activity, 2));
		assertEquals("No track", text(activity, R.id.track_title));

		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", text(activity, R.id.track_title));
		assertEquals("0:10", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		assertEquals(View.GONE, shown(activity, R.id.play));
		// The current time shows whole seconds, cut down: 2500 ms reads "0:02".
		idle(2500);
		assertEquals("0:02", text(activity, R.id.time_current));

		host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		// Half a second into the pause the current time is hidden; playing again shows it at once.
		idle(500);
		assertEquals(View.INVISIBLE, shown(activity, R.id.time_current));
		host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, shown(activity, R.id.time_current));
	}

	// Through this screen's own manager calls (isLoadingOrExpanding, readStatus, its LOADED receiver, its expand builder): the saved list is loaded on opening and on restart, refresh expands it.
	@Test
	public void savedListIsLoadedOnOpeningAndRestartAndRefreshExpandsIt() {
		// The first screen has already left a SAVED status, so a later screen loads rather than
		// expands.
		assertEquals(PlaylistStatus.SAVED, Audio616355_PlaylistManager.readStatus(activity));
		host.listen(listener, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
		// Opening a second screen must send exactly one LOADED and no EXPANDED.
		activity = openScreen();
		assertEquals(List.of(MANAGER + "PLAYLIST_LOADED"), heard);
		assertEquals("Live Stream", rowTitle(activity, 2));
		// A screen coming back after a stop reads the SAVED status and loads the list again.
		ActivityController<?> first = screens.get(0);
		first.pause().stop();
		host.pump();
		// Cleared so that only the broadcasts from the restart are compared.
		heard.clear();
		first.restart().resume();
		host.pump();
		assertEquals(List.of(MANAGER + "PLAYLIST_LOADED"), heard);

		heard.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.pump();
		assertEquals(List.of(MANAGER + "PLAYLIST_EXPANDED"), heard);
		// Expanding gives the same three rows.
		assertEquals(3, rows(activity).getChildCount());
		// The expanded list is still this screen's: a tapped row plays from its folder, and the
		// player's notification opens this screen.
		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", text(activity, R.id.track_title));
		Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio616355.class.getName(), opens.getComponent().getClassName());
	}

	// This screen's own join of the file tags (TrackInfoCallback through AssetInfoTask and RemoteMetadataTask): untagged files show their title and description.
	@Test
	public void trackInfoOfFilesShowsTheirTitleAndDescription() throws Exception {
		serve();
		select(activity, 0, R.string.audio_context_menu_track_info);
		// The progress dialog is shown at once, before the pump lets the info tasks run.
		assertEquals(Integer.valueOf(DIALOG_TRACK_INFO_PROGRESS), shadowOf(activity).getLastShownDialogId());
		host.pump();
		assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO_PROGRESS));
		Dialog info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertTrue(info.isShowing());
		assertEquals("Silence One", text(info, R.id.title_text));
		assertEquals("One second of silence", text(info, R.id.description_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));

		// Removed so the next select creates the dialog again and fills it with the new row.
		activity.removeDialog(DIALOG_TRACK_INFO);
		select(activity, 1, R.string.audio_context_menu_track_info);
		host.pump();
		info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertEquals("Remote Track", text(info, R.id.title_text));
		assertEquals("A downloadable file", text(info, R.id.description_text));
	}

	// This screen's own StreamInfoTask listener: the status page is shown; an unreadable one marks the stream and is not asked for again.
	@Test
	public void trackInfoOfTheLiveStreamShowsTheStatusPageOnceReadable() throws Exception {
		// Fields as the dialog shows them: listeners 12, peak 30, max 100, unique 9, bitrate 128,
		// and the song title last.
		statusPage = "<html><body>12,1,30,100,9,128,Night Song</body></html>";
		serve();
		select(activity, 2, R.string.audio_context_menu_track_info);
		host.pump();
		Dialog info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertTrue(info.isShowing());
		// The dialog joins its lines with the platform line separator.
		String nl = System.getProperty("line.separator");
		assertEquals("Live Stream" + nl + nl + "Night Song", text(info, R.id.title_text));
		assertEquals("Station is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

		statusPage = "not a status page";
		// The readable hit plus one unreadable hit make two; the third ask must not reach the
		// server.
		for (int i = 0; i < 2; i++) {
			activity.removeDialog(DIALOG_TRACK_INFO);
			select(activity, 2, R.string.audio_context_menu_track_info);
			host.pump();
		}
		assertEquals(2, statusPageHits.get());
		info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
	}

	// This screen's share text (isRemote and url): a remote row adds its URL, the playing asset only its title.
	@Test
	public void shareSendsTheTitleAndTheUrlOfARemoteTrack() {
		select(activity, 1, R.string.audio_context_menu_share);
		// A remote row's text is "Listening to " plus its title, a space and its URL.
		assertEquals("Listening to Remote Track " + REMOTE, sharedText(activity));

		row(activity, 0).performClick();
		host.pump();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Silence One", sharedText(activity));
	}

	// This screen's cache items (enqueueDownload, deleteFromCache, createLoadIntent): download, delete, download and play.
	@Test
	public void remoteTrackIsDownloadedDeletedAndDownloadedToPlay() throws Exception {
		serve();
		// The live stream row (2) has no download item.
		assertNull(findContextItem(activity, 2, R.string.audio_context_menu_download));
		select(activity, 1, R.string.audio_context_menu_download);
		AudioCacheService cache = host.get(AudioCacheService.class);
		host.awaitCached(cache, REMOTE);
		// A plain download caches the file without starting playback.
		assertFalse(host.get(AudioService.class).isPlaying());
		File file = new File(cache.getLocalPath(REMOTE));
		assertTrue(file.exists());

		select(activity, 1, R.string.audio_context_menu_delete_from_cache);
		host.pump();
		assertFalse(file.exists());
		assertFalse(cache.isInCache(REMOTE));

		select(activity, 1, R.string.audio_context_menu_download_and_play);
		host.awaitCached(cache, REMOTE);
		host.pump();
		assertTrue(host.get(AudioService.class).isPlaying());
		assertEquals("Remote Track", text(activity, R.id.track_title));
	}

	// This screen's item 13 (named DELETE_CACHED, calling cancelDownload): it cancels a running download.
	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {
		// Set before serve() so the first request for the track stops after its first 1024 bytes.
		trackHeld = true;
		serve();
		host.listen(listener, "com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED");
		select(activity, 1, R.string.audio_context_menu_download);
		host.pump();
		select(activity, 1, R.string.audio_context_menu_cancel_download);
		host.pump();
		// Released only after the cancel, so the download is still running when it is cancelled.
		trackRelease.countDown();
		// Polls up to 100 times 50 ms, five seconds in all, for the CANCELLED broadcast.
		for (int i = 0; i < 100 && heard.isEmpty(); i++) {
			Thread.sleep(50);
			host.pump();
		}
		assertEquals(List.of("com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED"), heard);
		assertFalse(host.get(AudioCacheService.class).isInCache(REMOTE));
		// After a cancel, the row offers the download item again.
		assertNotNull(findContextItem(activity, 1, R.string.audio_context_menu_download));
	}

	// This screen's cache sync task (isAvailable, completed, setCompleted, getLocalPath): a download whose file is gone is no longer counted as cached when the screen comes back and the cache service connects again.
	@Test
	public void downloadWhoseFileIsGoneIsClearedWhenTheScreenComesBack() throws Exception {
		serve();
		select(activity, 1, R.string.audio_context_menu_download);
		AudioCacheService cache = host.get(AudioCacheService.class);
		host.awaitCached(cache, REMOTE);
		// The file is deleted while the cache still lists it as completed.
		assertTrue(new File(cache.getLocalPath(REMOTE)).delete());
		screens.get(0).pause().stop();
		// Restarting reconnects the cache, and the sync task it starts finds the file gone.
		screens.get(0).restart();
		host.pump();
		assertFalse(cache.isInCache(REMOTE));
	}

	// Pause / restart / stop of the row being played (matches, isCurrentIndex, setProgress(getUrl)).
	@Test
	public void contextMenuPausesRestartsAndStopsTheCurrentTrack() {
		row(activity, 0).performClick();
		host.pump();
		// Pause is offered only on the row being played, not on row 1.
		assertNull(findContextItem(activity, 1, R.string.audio_context_menu_pause));
		// Three seconds in, so the restart has a position to reset; under 1000 ms allows playback
		// going on after it.
		idle(3000);
		select(activity, 0, R.string.audio_context_menu_restart);
		host.pump();
		assertEquals("0:00", text(activity, R.id.time_current));
		assertTrue(host.get(AudioService.class).getPosition() < 1000);
		select(activity, 0, R.string.audio_context_menu_pause);
		host.pump();
		assertTrue(host.get(AudioService.class).isPaused());
		select(activity, 0, R.string.audio_context_menu_stop);
		host.pump();
		assertTrue(host.get(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
	}

	// Next and previous while the service plays another screen's list (advance and previous): they move the selection that play starts from.
	@Test
	public void nextAndPreviousOffThePlayingListMoveTheSelectionPlayStartsFrom() {
		// Another screen's list is the one the service plays, so this screen's buttons only move
		// its own selection.
		ActivityController<Audio616343> other = Robolectric.buildActivity(Audio616343.class).setup();
		screens.add(other);
		host.pump();
		rows(other.get()).getChildAt(0).performClick();
		host.pump();
		host.click(activity, R.id.next);
		host.click(activity, R.id.next);
		host.click(activity, R.id.next);
		host.click(activity, R.id.prev);
		// Moving the selection plays nothing, so the title stays "No track" until play.
		assertEquals("No track", text(activity, R.id.track_title));
		host.click(activity, R.id.play);
		assertTrue(host.get(AudioService.class).isPlaying());
		// The moves leave the selection on row 1, Remote Track, which play then starts.
		assertEquals("Remote Track", text(activity, R.id.track_title));
	}

	// The ringtone request carries the playlist folder, from which the asset is copied out.
	@Test
	public void ringtoneIsSetFromTheAssetInThePlaylistFolder() {
		// Mounted storage, the write-settings op and the storage permission are all set before the
		// request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both outcomes are heard, so a failure shows up as ERROR in the list.
		host.listen(listener, "com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET", "com.qualalix.dj.hamida.SetRingtoneService.ERROR");
		select(activity, 0, R.string.audio_context_menu_ringtone);
		host.pump();
		assertEquals(List.of("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET"), heard);
	}

	// The indicators and the sub-menus set shuffle and repeat on the service's list and keep them.
	@Test
	public void shuffleAndRepeatAreSetAndKept() {
		row(activity, 0).performClick();
		host.pump();
		// The service's own list object, so later asserts see the changes the clicks make.
		Playlist served = host.get(AudioService.class).getPlaylist();
		host.click(activity, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
		// Shuffling keeps the current track.
		assertEquals("Silence One", served.getCurrentItem().title);
		// The first click on the repeat indicator gives ONE_TRACK; the sub-menu item then sets
		// ALL_TRACKS.
		host.click(activity, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, served.repeatMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, served.repeatMode);

		Audio616355 again = openScreen();
		Menu menu = shadowOf(again).getOptionsMenu();
		// Called by hand so the new screen checks its items from the service's modes.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	// Helpers

	private Audio616355 openScreen() {
		ActivityController<Audio616355> screen = host.open(Audio616355.class);
		screens.add(screen);
		return screen.get();
	}

	/** Serves the status page (404 while none is set) and the remote track on 127.0.0.1:8000. */
	private void serve() throws Exception {
		if (server == null)
			server = localServer();
		// Every request is counted, including those answered 404.
		server.createContext("/7.html", exchange -> {
			statusPageHits.incrementAndGet();
			String page = statusPage;
			// No page set gives 404 with an empty body.
			reply(exchange, page == null ? 404 : 200, "text/html", page == null ? new byte[0] : page.getBytes("UTF-8"));
		});
		server.createContext("/track616355.mp3", exchange -> {
			// The full length is declared up front, so a held transfer is one that is incomplete,
			// not one that is shorter.
			byte[] body = new byte[4096];
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1024 bytes are flushed so the client has data before any hold.
				out.write(body, 0, 1024);
				out.flush();
				// A held track stops after its first part until the test lets it go.
				if (trackHeld)
					trackRelease.await(10, TimeUnit.SECONDS);
				out.write(body, 1024, body.length - 1024);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// A cached pool, so a handler held on the track does not block status page requests.
		server.setExecutor(serverThreads);
		server.start();
	}
}
