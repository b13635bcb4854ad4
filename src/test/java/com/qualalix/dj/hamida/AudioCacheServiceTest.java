/*
 * Tests AudioCacheService together with the helper services it starts, against an HttpServer on
 * the loopback address and a free port. runServices drives the main looper and hands each started
 * service intent to a Robolectric controller, creating the service on first use. Starts aimed at
 * AudioService are only recorded in played, so autoplay can be counted without any playback. A
 * LocalBroadcastManager receiver collects the cache and saver broadcasts, and tests wait on those
 * or on cache item states. tearDown releases the slow download, destroys every service, clears
 * both static cache maps and restores java.io.tmpdir.
 */
package com.qualalix.dj.hamida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.qualalix.dj.hamida.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with its downloader, loader and saver, called as the screens call it, against
 * an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes for extra keys and broadcast actions, so the tests build the same names the service
	 * uses.
	 */
	private static final String EXTRA = "com.qualalix.dj.hamida.extra.";
	private static final String BROADCAST = "com.qualalix.dj.hamida.AudioCache.broadcast.";
	private static final String SAVER_SAVED = "com.qualalix.dj.hamida.AudioCacheSaver.broadcast.SAVED";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String SCREEN_FILE = "Audio616342_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The body served for both song URLs; 40000 bytes, so the slow reply can stop partway at 1000.
	 */
	private final byte[] song = new byte[40000];
	/**
	 * Counts /song.mp3 only; /slow.mp3 is not counted, so a zero shows that the queued song was
	 * never fetched.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * Holds /slow.mp3 after its first 1000 bytes until a test or tearDown counts it down.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private ExecutorService serverThreads;
	private HttpServer server;
	private String base;
	private String tmpDir;

	/** Services run by runServices, by class name. */
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * Raised before each startCommand, so every delivered start gets a new id.
	 */
	private int startId;
	/** Intents started for AudioService: the autoplay requests. */
	private final List<Intent> played = new ArrayList<>();
	/** Cache broadcasts received. */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		Host.freshProcess();
		// Seeded, so the song bytes are the same on every run.
		new Random(1).nextBytes(song);
		// As on a device, java.io.tmpdir is the app's cache directory.
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Port 0 lets the system pick a free port; base below is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool, so a handler blocked on slowRelease does not stop other requests from
		// being answered.
		serverThreads = Executors.newCachedThreadPool();
		server.setExecutor(serverThreads);
		server.createContext("/song.mp3", exchange -> {
			songRequests.incrementAndGet();
			reply(exchange, "audio/mpeg", song, null);
		});
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", song, slowRelease));
		server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), null));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter(SAVER_SAVED);
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR"})
			filter.addAction(BROADCAST + action);
		// An intent filter must hold every category an intent carries, so this lets broadcasts
		// sent with the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Released first, so a handler still waiting in reply finishes before the server stops.
		slowRelease.countDown();
		for (ServiceController<?> controller : services.values())
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
		serverThreads.shutdownNow();
		// The cache maps are held statically across tests, so they are cleared to keep one test's
		// entries out of the next.
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		AudioCacheService.putCacheMap(SCREEN_FILE, null);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/** Answers 200 with the body; with a latch, stops after the first 1000 bytes until it opens. */
	private static void reply(HttpExchange exchange, String type, byte[] body, CountDownLatch pause) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is declared up front, so the client expects all 40000 bytes even while
		// the body is held back.
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		// With a latch, 1000 bytes are written first; otherwise the whole body is written and the
		// second write below sends nothing.
		int first = pause != null ? 1000 : body.length;
		out.write(body, 0, first);
		out.flush();
		if (pause != null) {
			try {
				// Waits at most 10 s and then sends the rest anyway, so a latch that is never
				// released cannot hang the server.
				pause.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag, as shutdownNow interrupts pool threads.
				Thread.currentThread().interrupt();
			}
		}
		out.write(body, first, body.length - first);
		out.close();
	}

	/** Creates the cache service, as binding does. */
	private AudioCacheService create() {
		// Only onCreate runs here; start commands come later through runServices.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// Registered under its class name, so runServices sends start intents to this same
		// instance and tearDown destroys it.
		services.put(AudioCacheService.class.getName(), controller);
		return controller.get();
	}

	/** Creates the cache service and opens its files as a screen does once it is bound. */
	private AudioCacheService connect() {
		AudioCacheService cache = create();
		cache.setCurrentFile(CACHE_FILE);
		cache.mergeCache(SCREEN_FILE);
		return cache;
	}

	/** Destroys a service run by this test, as the system does once it is unbound and stopped. */
	private void destroy(Service service) {
		// Removed from the map, so tearDown does not destroy it a second time.
		services.remove(service.getClass().getName()).destroy();
	}

	/** The screens' autoplay intent: play track index of the playlist. */
	private PendingIntent playIntent(int index) {
		Intent intent = new Intent("com.qualalix.dj.hamida.audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		// A new request code each time, so two play intents with different track indexes stay
		// separate PendingIntents.
		return PendingIntent.getService(app, IdGenerator.next(), intent, 0);
	}

	/**
	 * Runs the main looper and every service started (AudioService starts are only recorded)
	 * until the condition holds; fails after 10 s.
	 */
	@SuppressWarnings("unchecked")
	private void runServices(BooleanSupplier until) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			// Drains every queued start, including starts made by services while they handle
			// earlier ones.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				String name = next.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					played.add(next);
					continue;
				}
				ServiceController<?> controller = services.get(name);
				if (controller == null) {
					// Helper services such as the saver are built on their first start and then
					// reused.
					controller = Robolectric.buildService((Class<Service>) Class.forName(name)).create();
					services.put(name, controller);
				}
				controller.withIntent(next).startCommand(0, ++startId);
				// Runs the work the start posted before the next start is taken.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Checked only after the queue is empty, so the starts already made have been handled.
			if (until.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives the download threads time to progress between rounds.
			Thread.sleep(10);
		}
	}

	private boolean has(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(action))
				return true;
		}
		return false;
	}

	/** The message of the cache's ERROR broadcast that tells of a download error, or null. */
	private String errorMessage() {
		for (Intent intent : received) {
			// ERROR broadcasts without a message are skipped; only the one that reports a download
			// error counts.
			if (intent.getAction().equals(BROADCAST + "ERROR") && intent.hasExtra(EXTRA + "ERROR_MESSAGE"))
				return intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
		}
		return null;
	}

	@Test
	public void downloadAndPlayKeepsTheFileAndPlaysItOnce() throws Exception {
		AudioCacheService cache = connect();
		String url = base + "/song.mp3";
		// The play intent carries track index 2; the end of the test checks that the AudioService
		// start brings that index with it.
		assertTrue(cache.download(url, false, true, playIntent(2)));
		// the last download ending saves the cache; by then every autoplay has been sent
		runServices(() -> has(BROADCAST + "DOWNLOADED") && has(SAVER_SAVED));

		CacheItem item = cache.getCacheItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.completed);
		// The stored file is compared byte for byte with what the server sent.
		assertArrayEquals(song, Files.readAllBytes(new File(cache.getLocalPath(url)).toPath()));
		assertEquals(1, played.size());
		assertEquals(2, played.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
	}

	@Test
	public void downloadOnlyByStartIntentKeepsTheFileWithoutPlaying() throws Exception {
		String url = base + "/song.mp3";
		Intent intent = new Intent("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", url);
		intent.putExtra(EXTRA + "AUTOPLAY", false);
		app.startService(intent);
		runServices(() -> has(BROADCAST + "DOWNLOADED"));

		// This is the instance runServices created for the start intent, since no test code made
		// one.
		AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
		assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertEquals(song.length, new File(cache.getLocalPath(url)).length());
		assertTrue(played.isEmpty());
	}

	@Test
	public void cachedTrackPlaysAtOnceUntilItsFileIsGone() throws Exception {
		AudioCacheService cache = connect();
		String url = base + "/song.mp3";
		cache.enqueueDownload(url);
		runServices(() -> has(BROADCAST + "DOWNLOADED"));

		// Already downloaded: the broadcast is ALREADY_IN_CACHE, the track plays, and the server
		// is not asked again (still 1 request).
		cache.download(url, false, true, playIntent(0));
		runServices(() -> has(BROADCAST + "ALREADY_IN_CACHE"));
		assertEquals(1, played.size());
		assertEquals(1, songRequests.get());
		assertEquals(CacheState.READY, cache.getCacheItem(url).state);

		// a file removed behind the cache's back is downloaded again
		assertTrue(new File(cache.getLocalPath(url)).delete());
		received.clear();
		cache.download(url, false, true, playIntent(0));
		// The missing file forces a second fetch (2 requests) and a second play.
		runServices(() -> has(BROADCAST + "DOWNLOADED"));
		assertEquals(2, songRequests.get());
		assertEquals(2, played.size());
		assertTrue(new File(cache.getLocalPath(url)).exists());
	}

	@Test
	public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
		AudioCacheService cache = connect();
		String running = base + "/slow.mp3";
		String queued = base + "/song.mp3";
		// The slow download starts first and holds the queue, so the song stays queued behind it.
		cache.download(running, false, true, playIntent(0));
		cache.download(queued, false, true, playIntent(1));
		// DOWNLOADING is reached while the slow reply waits after its first 1000 bytes.
		runServices(() -> cache.getCacheItem(running).state == CacheState.DOWNLOADING);
		String runningPath = cache.getLocalPath(running);

		// The queued one is cancelled first, so it ends CANCELLED without ever being requested.
		cache.cancelDownload(queued);
		cache.cancelDownload(running);
		runServices(() -> cache.getCacheItem(queued).state == CacheState.CANCELLED);
		// Lets the blocked read go on, so the running download can see its cancellation and end.
		slowRelease.countDown();
		runServices(() -> cache.getCacheItem(running).state == CacheState.CANCELLED);

		// The partial file of the cancelled download is gone.
		assertFalse(new File(runningPath).exists());
		assertFalse(cache.isInCache(running));
		assertEquals(0, songRequests.get());
		assertTrue(played.isEmpty());
		assertFalse(cache.isPending(running) || cache.isPending(queued));
		// With nothing left to download, the service has left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndMarksTheTrackNotDownloaded() throws Exception {
		AudioCacheService cache = connect();
		String url = base + "/song.mp3";
		cache.enqueueDownload(url);
		runServices(() -> has(BROADCAST + "DOWNLOADED"));
		File file = new File(cache.getLocalPath(url));

		assertTrue(cache.deleteFromCache(url));
		runServices(() -> has(BROADCAST + "DELETED"));
		assertFalse(file.exists());
		CacheItem item = cache.getCacheItem(url);
		assertFalse(item.completed);
		assertEquals(CacheState.READY, item.state);
		// A second delete finds no file and returns false.
		assertFalse(cache.deleteFromCache(url));
	}

	@Test
	public void savedCacheIsLoadedBackByTheNextService() throws Exception {
		AudioCacheService first = connect();
		String url = base + "/song.mp3";
		first.enqueueDownload(url);
		// Waits for the save, so the cache file exists before the service goes away.
		runServices(() -> has(SAVER_SAVED));
		String path = first.getLocalPath(url);
		destroy(first);
		// a new process holds no map in memory
		AudioCacheService.putCacheMap(CACHE_FILE, null);

		AudioCacheService second = connect();
		// Polled, since the next service loads the saved file in the background.
		runServices(() -> second.isInCache(url));
		assertEquals(CacheState.DOWNLOADED, second.getCacheItem(url).state);
		assertEquals(path, second.getLocalPath(url));
	}

	@Test
	public void screenCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
		// a cache kept in the screen's own file
		String oldUrl = base + "/old.mp3";
		AudioCacheService old = create();
		old.setCurrentFile(SCREEN_FILE);
		// Progress 40 is recorded for a URL that was never downloaded, so the entry exists only in
		// the screen file.
		old.setProgress(oldUrl, 40);
		destroy(old);
		// Destroying the service is what triggers the save waited for here.
		runServices(() -> has(SAVER_SAVED));
		AudioCacheService.putCacheMap(SCREEN_FILE, null);
		File screenFile = app.getFileStreamPath(SCREEN_FILE);
		assertTrue(screenFile.exists());

		String newUrl = base + "/new.mp3";
		AudioCacheService cache = connect();
		cache.setProgress(newUrl, 30);
		// The merge brings in the old entry, then deletes the screen's file.
		runServices(() -> cache.isAvailable(oldUrl) && !screenFile.exists());
		assertEquals(40, cache.getCacheItem(oldUrl).progress);
		assertEquals(30, cache.getCacheItem(newUrl).progress);

		// the merged file is not loaded again
		cache.mergeCache(SCREEN_FILE);
		// No service start follows, showing that no second load was asked for.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void refusedDownloadsEndInErrorWithoutFileOrPlay() throws Exception {
		AudioCacheService cache = connect();
		int closedPort;
		// The socket is opened only to obtain a free port, then closed, so nothing listens there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		// an HTML page, a missing file, nobody listening
		for (String url : new String[] {base + "/page.html", base + "/missing.mp3",
				"http://127.0.0.1:" + closedPort + "/song.mp3"}) {
			received.clear();
			// The download is accepted at once even for these URLs; the failure comes later as an
			// ERROR broadcast.
			assertTrue(cache.download(url, false, true, playIntent(0)));
			String path = cache.getLocalPath(url);
			runServices(() -> errorMessage() != null);
			// The URL is the assertion message, so a failure names the case.
			assertEquals(url, CacheState.ERROR, cache.getCacheItem(url).state);
			assertFalse(url, new File(path).exists());
			assertFalse(url, cache.isInCache(url));
			assertFalse(url, cache.isPending(url));
		}
		// No failed download led to an autoplay.
		assertTrue(played.isEmpty());
	}
}
