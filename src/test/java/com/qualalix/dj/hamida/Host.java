package com.qualalix.dj.hamida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part under Robolectric, which records the services the app starts or binds but runs
 * none of them: Host creates each such service once, hands it every started intent, binds the
 * player and cache services, runs AsyncTasks in order, and, as the device would, gives
 * MediaPlayer a 10 s track for every data source. Below, the helpers the screen tests share to
 * read and work a screen: its rows, texts, context menus and dialogs, and the local server.
 */
final class Host {

	/**
	 * Every data source reports this duration once a Host exists. A test that wants another length
	 * sets its own provider after new Host().
	 */
	static final int TRACK_MILLIS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * There is one instance per service class name, and both started intents and binds reach it.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/** The types of the static fields that hold the app's state. */
	private static final List<Class<?>> STATE = Arrays.asList(Playlist.class, Map.class, AudioService.class,
			LocalBroadcastManager.class);

	Host() {
		// State is cleared first, so the services created below start without an earlier test's
		// statics.
		freshProcess();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTasks run on the calling thread at execute, one after another.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowApplication shadow = shadowOf(app);
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		// The cache's binder answers only a bind with this intent, which names the component and
		// nothing else. The player's binder, set below, answers every other bind.
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
				service(AudioCacheService.class.getName()).onBind(new Intent()));
		ComponentName player = new ComponentName(app, AudioService.class);
		shadow.setComponentNameAndServiceForBindService(player,
				service(AudioService.class.getName()).onBind(new Intent()));
	}

	/**
	 * Robolectric keeps static fields from one test to the next: the services' static references
	 * (cache maps, current playlists, the running player) and the local broadcast receivers are
	 * cleared, as a new process has none.
	 */
	static void freshProcess() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			// LocalBroadcastManager is not a service, but it keeps its instance, and with it every
			// receiver, in a static field.
			List<Class<?>> classes = new ArrayList<>(Arrays.asList(LocalBroadcastManager.class));
			for (ServiceInfo info : app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
				classes.add(Class.forName(info.name));
			// A field matches only if its declared type is exactly one of STATE, so a field
			// declared as HashMap or as a subclass is kept.
			for (Class<?> cls : classes)
				for (Field field : cls.getDeclaredFields())
					if (Modifier.isStatic(field.getModifiers()) && STATE.contains(field.getType())) {
						field.setAccessible(true);
						// A static final field of these types cannot be set, and it ends in
						// IllegalStateException.
						field.set(null, null);
					}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> cls) {
		return (T) service(cls.getName());
	}

	/** Runs the main looper and delivers started services' intents until nothing is left to do. */
	Host pump() {
		ShadowApplication shadow = shadowOf(app);
		// The loop is capped at 200 rounds, so services that keep starting each other fail the
		// test instead of hanging it.
		for (int i = 0; i < 200; i++) {
			// The looper is idled before each intent, so broadcasts and posted work from the last
			// start run before the next start.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null)
				return this;
			// Robolectric lists bindService's intents among the started ones: the screens bind the
			// cache with a plain intent and the player with START, which no start ever sends.
			boolean bound = intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
					? intent.getAction() == null : "com.qualalix.dj.hamida.audio.action.START".equals(intent.getAction());
			// A cache intent with no action is always taken as a bind and skipped, even if
			// startService sent it.
			if (!bound)
				start(intent);
		}
		throw new IllegalStateException("services keep starting each other");
	}

	/** Hands one start intent to its service; an IntentService's worker is run until idle. */
	void start(Intent intent) {
		Service service = service(intent.getComponent().getClassName());
		// This is called directly, not through a controller, so the same instance gets every
		// start.
		service.onStartCommand(intent, 0, ++startId);
		// An IntentService posts each intent to its worker looper, and idling that looper runs
		// onHandleIntent before returning.
		if (service instanceof IntentService)
			shadowOf(workerLooper((IntentService) service)).idle();
	}

	private Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// create() runs onCreate once, when the service is first needed.
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
						.create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(className, e);
			}
			services.put(className, service);
		}
		return service;
	}

	private static Looper workerLooper(IntentService service) {
		try {
			// IntentService keeps its worker looper in this private field.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds and sets up a screen, then runs what it started. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		// setup runs create, start, postCreate and resume, and makes the screen visible.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		pump();
		return controller;
	}

	/** Clicks the screen's view of that id and runs what the click started. */
	void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		pump();
	}

	/** Registers the receiver for the app's local broadcasts of the given actions. */
	void listen(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** Runs the host until the downloader, on its own thread, has put the url in the cache. */
	void awaitCached(AudioCacheService cache, String url) throws InterruptedException {
		// This runs at most 100 rounds of 50 ms, about 5 s of real time. The sleep lets the
		// downloader thread work, and pump handles what it sent.
		for (int i = 0; i < 100 && !cache.isInCache(url); i++) {
			Thread.sleep(50);
			pump();
		}
		// This fails if the url is still not cached after the last round.
		assertTrue(cache.isInCache(url));
	}

	/** Runs the main looper for the given time. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The rows stand in the one child of the RecyclerView stand-in, a ScrollView. */
	static ViewGroup rows(Activity screen) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** The row at that position of the screen's list. */
	static View row(Activity screen, int position) {
		return rows(screen).getChildAt(position);
	}

	/** The title the row at that position shows. */
	static String rowTitle(Activity screen, int position) {
		return text(row(screen, position), R.id.row_title);
	}

	/** The adapter shows the current track's row in bold. */
	static boolean bold(View row) {
		Typeface typeface = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
		// A null typeface counts as not bold, and so does BOLD_ITALIC, since the style must equal
		// BOLD.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	/** The text a TextView shows. */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	static String text(Activity screen, int id) {
		return text(screen.findViewById(id));
	}

	static String text(Dialog dialog, int id) {
		return text(dialog.findViewById(id));
	}

	/** The visibility of the view of that id. */
	static int shown(View parent, int id) {
		return parent.findViewById(id).getVisibility();
	}

	static int shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	static int shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility();
	}

	/** The row's context menu as a long press builds it. */
	private static Menu contextMenu(Activity screen, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row's own context-menu listener fills the menu, as on a long press.
		row(screen, position).createContextMenu(menu);
		return menu;
	}

	/** The item the row's context menu offers under the given title, or null. */
	static MenuItem findContextItem(Activity screen, int position, int titleId) {
		Menu menu = contextMenu(screen, position);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
				return menu.getItem(i);
		return null;
	}

	/** The item the row's context menu offers under the given title; the test fails without it. */
	static MenuItem contextItem(Activity screen, int position, int titleId) {
		MenuItem item = findContextItem(screen, position, titleId);
		if (item == null)
			throw new AssertionError("no context item " + screen.getString(titleId));
		return item;
	}

	/** The item of the given group in the row's context menu; the test fails without it. */
	static MenuItem groupItem(Activity screen, int position, int group) {
		Menu menu = contextMenu(screen, position);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		throw new AssertionError("no item in group " + group);
	}

	/** Selects the row's context item of that title, which the screen must take. */
	static void select(Activity screen, int position, int titleId) {
		assertTrue(screen.onContextItemSelected(contextItem(screen, position, titleId)));
	}

	/** Selects the row's context item of that group, which the screen must take. */
	static void selectGroup(Activity screen, int position, int group) {
		assertTrue(screen.onContextItemSelected(groupItem(screen, position, group)));
	}

	/** The text of the share the screen sent last. */
	static String sharedText(Activity screen) {
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The track info dialog (2), shown last; the progress dialog (3) is removed. */
	static Dialog trackInfoDialog(Activity screen) {
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
		Dialog dialog = shadowOf(screen).getDialogById(2);
		assertNotNull(dialog);
		return dialog;
	}

	/** Where the asset at that path starts in its packed file, as its descriptor gives it. */
	static long assetOffset(Context context, String path) throws IOException {
		try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
			return afd.getStartOffset();
		}
	}

	/** A server on 127.0.0.1:8000, where the remote tracks are; tried again while the port is busy. */
	static HttpServer localServer() throws IOException, InterruptedException {
		// There are up to 21 tries with 500 ms between them, about 10 s, before the BindException
		// is thrown.
		for (int tries = 0;; tries++) {
			try {
				// A backlog of 0 takes the system default. The server is returned unstarted, so
				// callers add their contexts first.
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
			} catch (BindException e) {
				if (tries == 20)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	/** Replies with the body (no body when empty) and ends the exchange. */
	static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// -1 tells HttpServer there is no body, while 0 would mean a chunked body of unknown
		// length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
