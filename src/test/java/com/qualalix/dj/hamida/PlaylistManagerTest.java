package com.qualalix.dj.hamida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers' jobs, driven by the intents the screens send. Each of the 13 managers
 * has its own code, so each runs the whole class; all expand the Audio616342 arrays (an asset,
 * a remote file and a live stream).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The extras share one name for all managers, while the actions carry the screen's prefix.
	 */
	private static final String EXTRA = "com.qualalix.dj.hamida.PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 ms, so a file saved moments before is far younger than this.
	 */
	private static final long DAY = 86400000L;
	private static final String FOLDER = "Audio616342/playlist_990459_580866_616342";

	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> managers = new ArrayList<>();
		// Each suffix names a screen: 39 gives Audio616339 and its manager
		// Audio616339_PlaylistManager.
		for (String nn : new String[] {"39", "42", "43", "44", "46", "51", "52", "54", "55", "56", "58", "60", "61"})
			managers.add(new Object[] {"Audio6163" + nn});
		return managers;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final String screen;
	private final String prefix;
	private final String file;
	private final Class<? extends Service> manager;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		prefix = "com.qualalix.dj.hamida." + screen + ".PlaylistManager.";
		file = screen + "_playlist.json";
		manager = (Class<? extends Service>) Class.forName("com.qualalix.dj.hamida." + screen + "_PlaylistManager");
	}

	@Before
	public void listen() {
		// State is cleared before registering, since freshProcess also drops
		// LocalBroadcastManager's instance and its receivers.
		Host.freshProcess();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts are kept in arrival order, and run clears the list first.
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void loadsExpandsSavesAndCancels() throws Exception {
		// A screen hands over an empty playlist and asks for it to be expanded and saved.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.id = "com.qualalix.dj.hamida." + screen;
		handOver(builder.build());
		// SAVE_AFTER_EXPANDING makes one run broadcast both, with the expansion first.
		run(expand());
		assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(builder.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, storedStatus());
		Playlist expanded = handedBack();
		assertEquals(Arrays.asList("silence_1.wav", "http://localhost:8000/track616342.mp3", "http://localhost:8000/live"), urls(expanded));
		assertEquals(FOLDER, expanded.folder);

		// The screen saves the list again with a current track, then loads it on its next start.
		expanded.setCurrentIndex(2);
		handOver(expanded);
		run(save());
		assertBroadcasts("PLAYLIST_SAVED");
		// The list was saved moments before, well within a day, so the status is FRESH.
		run(load(DAY));
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals(builder.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, storedStatus());
		Playlist loaded = handedBack();
		// Loading reads the file back into a new object.
		assertNotSame(expanded, loaded);
		assertEquals(urls(expanded), urls(loaded));
		assertEquals(FOLDER, loaded.folder);
		// The current index is stored with the playlist.
		assertEquals(2, loaded.getCurrentIndex());

		// A cancel sent right after a load or an expansion ends it without a new playlist.
		run(load(DAY), cancel());
		assertCancelled(PlaylistStatus.CANCELLED_LOADING);
		run(expand(), cancel());
		assertCancelled(PlaylistStatus.CANCELLED_EXPANDING);
		// Neither cancelled run handed over a playlist, so the loaded one is still there.
		assertSame(loaded, handedBack());
	}

	@Test
	public void missingStaleOrBrokenFileIsNotLoaded() throws Exception {
		run(load(DAY));
		assertNotLoaded(PlaylistStatus.NOT_FOUND);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.qualalix.dj.hamida." + screen, FOLDER);
		handOver(builder.build());
		run(save());
		// Saved 20 ms ago, the file is older than a max age of 10 ms.
		Thread.sleep(20);
		run(load(10));
		assertNotLoaded(PlaylistStatus.STALE);
		// A max age of 0, as in the load intent handed to the audio service, never finds it stale.
		run(load(0));
		assertBroadcasts("PLAYLIST_LOADED");

		// This overwrites the saved file with text that does not parse as a playlist.
		OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		run(load(0));
		assertNotLoaded(PlaylistStatus.ERROR_LOADING);
	}

	private Intent load(long maxAge) {
		Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", file);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent save() {
		Intent intent = new Intent(prefix + "action.SAVE", null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", file);
		return intent;
	}

	private Intent expand() {
		Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616342_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616342_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616342_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616342_track_types);
		intent.putExtra(EXTRA + "FILENAME", file);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent cancel() {
		return new Intent(prefix + "action.CANCEL", null, app, manager);
	}

	/**
	 * Starts one manager with the intents, queued before its worker takes the first as the
	 * system does, lets it work them off and be destroyed, then delivers its broadcasts.
	 */
	private void run(Intent... intents) {
		// Only this run's broadcasts are checked.
		broadcasts.clear();
		// Each run uses a new manager, so between runs only the file, the preferences and the
		// static handoff carry over.
		ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// The worker is paused so every intent is queued before it handles the first. A cancel
		// then waits behind the load or expansion it follows.
		shadowOf(worker).pause();
		for (int i = 0; i < intents.length; i++)
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		shadowOf(worker).idle();
		shadowOf(worker).unPause();
		// The manager is destroyed after the worker is done, and the main looper then delivers the
		// local broadcasts the work sent.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The static handoff the screens use: setCurrentPlaylist, setPlaylist or setLoadedPlaylist. */
	private void handOver(Playlist playlist) throws Exception {
		staticMethod(Playlist.class).invoke(null, playlist);
	}

	/** The playlist the screens read back after a broadcast. */
	private Playlist handedBack() throws Exception {
		return (Playlist) staticMethod(null).invoke(null);
	}

	/** The manager's static method taking a Playlist, or (for null) returning one. */
	private Method staticMethod(Class<?> parameter) {
		for (Method method : manager.getDeclaredMethods()) {
			// If several methods fit, whichever getDeclaredMethods lists first is used, and that
			// order is unspecified.
			boolean takes = method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == parameter;
			boolean gives = parameter == null && method.getParameterTypes().length == 0 && method.getReturnType() == Playlist.class;
			if (Modifier.isStatic(method.getModifiers()) && (takes || gives)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no static playlist handoff in " + manager);
	}

	private PlaylistStatus storedStatus() {
		// The preferences file is named by the prefix without its trailing dot, e.g.
		// com.qualalix.dj.hamida.Audio616339.PlaylistManager.
		return PlaylistStatus.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
				.getString("STATUS", "UNKNOWN"));
	}

	private void assertBroadcasts(String... names) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
		assertEquals(Arrays.asList(names), actions);
	}

	private void assertNotLoaded(PlaylistStatus status) {
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(status, storedStatus());
	}

	private void assertCancelled(PlaylistStatus status) {
		assertBroadcasts("ERROR");
		assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(status, storedStatus());
	}

	private static List<String> urls(Playlist playlist) {
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			urls.add(playlist.getItem(i).url);
		return urls;
	}
}
