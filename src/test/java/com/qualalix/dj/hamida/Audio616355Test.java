package com.qualalix.dj.hamida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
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
 * its main job, and the paths where its code is its own (track-info join, share text, cache items,
 * names mended in it), run through its views and menus with the services run by the Host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616355Test {

	private static final String REMOTE = "http://localhost:8000/track616355.mp3";
	private static final String MANAGER = "com.qualalix.dj.hamida.Audio616355.PlaylistManager.broadcast.";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private Host host;
	private Audio616355 activity;
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent.getAction());
		}
	};
	private HttpServer server;
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private volatile String statusPage;
	private final AtomicInteger statusPageHits = new AtomicInteger();
	private final CountDownLatch trackRelease = new CountDownLatch(1);
	private volatile boolean trackHeld;

	@Before
	public void open() {
		host = new Host();
		activity = openScreen();
	}

	@After
	public void close() {
		trackRelease.countDown();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		if (server != null)
			server.stop(0);
		serverThreads.shutdownNow();
	}

	// Jobs 1 and 2: the rows come through the playlist manager; a tapped row plays through AudioService and the controls follow.
	@Test
	public void tappedRowPlaysAndTheControlsFollow() {
		assertEquals("Audio 616355", activity.getTitle().toString());
		assertEquals(3, rows().getChildCount());
		assertEquals("Silence One", rowTitle(0));
		assertEquals("Live Stream", rowTitle(2));
		assertEquals("No track", text(R.id.track_title));

		rows().getChildAt(0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(View.VISIBLE, shown(R.id.pause));
		assertEquals(View.GONE, shown(R.id.play));
		idle(2500);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(R.id.play));
		idle(500);
		assertEquals(View.INVISIBLE, shown(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, shown(R.id.time_current));
	}

	// Job 6 through this screen's own manager calls (isLoadingOrExpanding, readStatus, its LOADED receiver, its expand builder): the saved list is loaded on opening and on restart, refresh expands it.
	@Test
	public void savedListIsLoadedOnOpeningAndRestartAndRefreshExpandsIt() {
		assertEquals(PlaylistStatus.SAVED, Audio616355_PlaylistManager.readStatus(activity));
		listen(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
		activity = openScreen();
		assertEquals(List.of(MANAGER + "PLAYLIST_LOADED"), heard);
		assertEquals("Live Stream", rowTitle(2));
		// A screen coming back after a stop reads the SAVED status and loads the list again.
		ActivityController<?> first = screens.get(0);
		first.pause().stop();
		host.pump();
		heard.clear();
		first.restart().resume();
		host.pump();
		assertEquals(List.of(MANAGER + "PLAYLIST_LOADED"), heard);

		heard.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.pump();
		assertEquals(List.of(MANAGER + "PLAYLIST_EXPANDED"), heard);
		assertEquals(3, rows().getChildCount());
		// The expanded list is still this screen's: a tapped row plays from its folder, and the
		// player's notification opens this screen.
		rows().getChildAt(0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", text(R.id.track_title));
		Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio616355.class.getName(), opens.getComponent().getClassName());
	}

	// Job 5, this screen's own join of the file tags (TrackInfoCallback through AssetInfoTask and RemoteMetadataTask): untagged files show their title and description.
	@Test
	public void trackInfoOfFilesShowsTheirTitleAndDescription() throws Exception {
		serve();
		select(0, R.string.audio_context_menu_track_info);
		assertEquals(Integer.valueOf(DIALOG_TRACK_INFO_PROGRESS), shadowOf(activity).getLastShownDialogId());
		host.pump();
		assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO_PROGRESS));
		Dialog info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertTrue(info.isShowing());
		assertEquals("Silence One", dialogText(info, R.id.title_text));
		assertEquals("One second of silence", dialogText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		activity.removeDialog(DIALOG_TRACK_INFO);
		select(1, R.string.audio_context_menu_track_info);
		host.pump();
		info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertEquals("Remote Track", dialogText(info, R.id.title_text));
		assertEquals("A downloadable file", dialogText(info, R.id.description_text));
	}

	// Job 5, this screen's own StreamInfoTask listener: the status page is shown; an unreadable one marks the stream and is not asked for again.
	@Test
	public void trackInfoOfTheLiveStreamShowsTheStatusPageOnceReadable() throws Exception {
		statusPage = "<html><body>12,1,30,100,9,128,Night Song</body></html>";
		serve();
		select(2, R.string.audio_context_menu_track_info);
		host.pump();
		Dialog info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertTrue(info.isShowing());
		String nl = System.getProperty("line.separator");
		assertEquals("Live Stream" + nl + nl + "Night Song", dialogText(info, R.id.title_text));
		assertEquals("Station is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));

		statusPage = "not a status page";
		for (int i = 0; i < 2; i++) {
			activity.removeDialog(DIALOG_TRACK_INFO);
			select(2, R.string.audio_context_menu_track_info);
			host.pump();
		}
		assertEquals(2, statusPageHits.get());
		info = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
		assertEquals("Live Stream", dialogText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	// Jobs 4 and 5, this screen's share text (mended to isRemote and url): a remote row adds its URL, the playing asset only its title.
	@Test
	public void shareSendsTheTitleAndTheUrlOfARemoteTrack() {
		select(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote Track " + REMOTE, sharedText());

		rows().getChildAt(0).performClick();
		host.pump();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Silence One", sharedText());
	}

	// Job 5, this screen's cache items (mended to enqueueDownload, deleteFromCache, createLoadIntent): download, delete, download and play.
	@Test
	public void remoteTrackIsDownloadedDeletedAndDownloadedToPlay() throws Exception {
		serve();
		assertNull(item(contextMenu(2), R.string.audio_context_menu_download));
		select(1, R.string.audio_context_menu_download);
		AudioCacheService cache = host.get(AudioCacheService.class);
		awaitCached(cache, true);
		assertFalse(host.get(AudioService.class).isPlaying());
		File file = new File(cache.getLocalPath(REMOTE));
		assertTrue(file.exists());

		select(1, R.string.audio_context_menu_delete_from_cache);
		host.pump();
		assertFalse(file.exists());
		assertFalse(cache.isInCache(REMOTE));

		select(1, R.string.audio_context_menu_download_and_play);
		awaitCached(cache, true);
		host.pump();
		assertTrue(host.get(AudioService.class).isPlaying());
		assertEquals("Remote Track", text(R.id.track_title));
	}

	// Job 5, this screen's item 13 (named DELETE_CACHED, mended to cancelDownload): it cancels a running download.
	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {
		trackHeld = true;
		serve();
		listen("com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED");
		select(1, R.string.audio_context_menu_download);
		host.pump();
		select(1, R.string.audio_context_menu_cancel_download);
		host.pump();
		trackRelease.countDown();
		for (int i = 0; i < 100 && heard.isEmpty(); i++) {
			Thread.sleep(50);
			host.pump();
		}
		assertEquals(List.of("com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED"), heard);
		assertFalse(host.get(AudioCacheService.class).isInCache(REMOTE));
		assertNotNull(item(contextMenu(1), R.string.audio_context_menu_download));
	}

	// Job 8, this screen's cache sync task (mended to isAvailable, completed, setCompleted, getLocalPath): a download whose file is gone is no longer counted as cached when the screen comes back and the cache service connects again.
	@Test
	public void downloadWhoseFileIsGoneIsClearedWhenTheScreenComesBack() throws Exception {
		serve();
		select(1, R.string.audio_context_menu_download);
		AudioCacheService cache = host.get(AudioCacheService.class);
		awaitCached(cache, true);
		assertTrue(new File(cache.getLocalPath(REMOTE)).delete());
		screens.get(0).pause().stop();
		screens.get(0).restart();
		host.pump();
		assertFalse(cache.isInCache(REMOTE));
	}

	// Job 5, pause / restart / stop of the row being played (matches, isCurrentIndex, setProgress(getUrl)).
	@Test
	public void contextMenuPausesRestartsAndStopsTheCurrentTrack() {
		rows().getChildAt(0).performClick();
		host.pump();
		assertNull(item(contextMenu(1), R.string.audio_context_menu_pause));
		idle(3000);
		select(0, R.string.audio_context_menu_restart);
		host.pump();
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(host.get(AudioService.class).getPosition() < 1000);
		select(0, R.string.audio_context_menu_pause);
		host.pump();
		assertTrue(host.get(AudioService.class).isPaused());
		select(0, R.string.audio_context_menu_stop);
		host.pump();
		assertTrue(host.get(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, shown(R.id.play));
	}

	// Job 2, next and previous while the service plays another screen's list (mended to advance and previous): they move the selection that play starts from.
	@Test
	public void nextAndPreviousOffThePlayingListMoveTheSelectionPlayStartsFrom() {
		ActivityController<Audio616343> other = Robolectric.buildActivity(Audio616343.class).setup();
		screens.add(other);
		host.pump();
		rows(other.get()).getChildAt(0).performClick();
		host.pump();
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals("No track", text(R.id.track_title));
		click(R.id.play);
		assertTrue(host.get(AudioService.class).isPlaying());
		assertEquals("Remote Track", text(R.id.track_title));
	}

	// Job 5, the ringtone request carries the playlist folder (mended from audioFolder), from which the asset is copied out.
	@Test
	public void ringtoneIsSetFromTheAssetInThePlaylistFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		listen("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET", "com.qualalix.dj.hamida.SetRingtoneService.ERROR");
		select(0, R.string.audio_context_menu_ringtone);
		host.pump();
		assertEquals(List.of("com.qualalix.dj.hamida.SetRingtoneService.RINGTONE_SET"), heard);
	}

	// Job 3: the indicators and the sub-menus set shuffle and repeat on the service's list and keep them.
	@Test
	public void shuffleAndRepeatAreSetAndKept() {
		rows().getChildAt(0).performClick();
		host.pump();
		Playlist served = host.get(AudioService.class).getPlaylist();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
		assertEquals("Silence One", served.getCurrentItem().title);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, served.repeatMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, served.repeatMode);

		Audio616355 again = openScreen();
		Menu menu = shadowOf(again).getOptionsMenu();
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	// Helpers

	private Audio616355 openScreen() {
		ActivityController<Audio616355> screen = Robolectric.buildActivity(Audio616355.class).setup();
		screens.add(screen);
		host.pump();
		return screen.get();
	}

	private ViewGroup rows() {
		return rows(activity);
	}

	private static ViewGroup rows(Activity screen) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private String rowTitle(int row) {
		return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.pump();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The row's context menu as the row builds it. */
	private Menu contextMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rows().getChildAt(row).createContextMenu(menu);
		return menu;
	}

	private MenuItem item(Menu menu, int titleId) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
				return menu.getItem(i);
		}
		return null;
	}

	private void select(int row, int titleId) {
		MenuItem item = item(contextMenu(row), titleId);
		assertNotNull(activity.getString(titleId), item);
		assertTrue(activity.onContextItemSelected(item));
	}

	private String sharedText() {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
	}

	/** Runs the host until the downloader, on its own thread, has put the remote track in the cache or not. */
	private void awaitCached(AudioCacheService cache, boolean cached) throws InterruptedException {
		for (int i = 0; i < 100 && cache.isInCache(REMOTE) != cached; i++) {
			Thread.sleep(50);
			host.pump();
		}
		assertEquals(cached, cache.isInCache(REMOTE));
	}

	/** Serves the status page (404 while none is set) and the remote track on 127.0.0.1:8000. */
	private void serve() throws Exception {
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
			} catch (BindException e) {
				if (tries == 20)
					throw e;
				Thread.sleep(500);
			}
		}
		server.createContext("/7.html", exchange -> {
			statusPageHits.incrementAndGet();
			String page = statusPage;
			reply(exchange, page == null ? 404 : 200, "text/html", page == null ? new byte[0] : page.getBytes("UTF-8"));
		});
		server.createContext("/track616355.mp3", exchange -> {
			byte[] body = new byte[4096];
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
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
		server.setExecutor(serverThreads);
		server.start();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
