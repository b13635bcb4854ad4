/*
 * Drives AudioService under Robolectric the way the screens do. Each test starts from cleared
 * static state, with every MediaPlayer source reporting a one-second track. A receiver records the
 * service's local broadcasts as two ordered lists, and the tests compare them against expected
 * sequences. `play`, `send` and `finishTrack` issue start commands or advance the main looper;
 * each idles the looper, so posted work and broadcasts have been delivered before the next
 * assertion runs.
 */
package com.qualalix.dj.hamida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound and driven as the screens do, with every track one second long.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefixes that the service's extra names and broadcast actions are built from; each use
	 * appends a name such as STATE or STATE_CHANGED.
	 */
	private static final String EXTRA = "com.qualalix.dj.hamida.extra.";
	private static final String BROADCAST = "com.qualalix.dj.hamida.broadcast.";
	private static final int TRACK_MS = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/** STATE_CHANGED states and NOW_PLAYING_TEXT_CHANGED texts, in the order sent. */
	private final List<String> states = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Incremented on every start command, so each intent gets a new, rising start id.
	 */
	private int startId;

	@Before
	public void bind() {
		// Robolectric keeps static fields between tests, so a playlist or receiver left by the
		// previous test is cleared first.
		Host.freshProcess();
		// With every source lasting 1000 ms, `getDuration` returns `TRACK_MS` and `finishTrack`'s
		// 1000 ms idle reaches the end of any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Errors go into the states list as "ERROR " plus the message, so an error shows
				// up at its place in the expected sequence.
				if (intent.getAction().endsWith("STATE_CHANGED"))
					states.add(intent.getStringExtra(EXTRA + "STATE"));
				else if (intent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED"))
					texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
				else
					states.add("ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter);
		// START with player type 0 is the intent the screens bind the player with.
		Intent start = new Intent("com.qualalix.dj.hamida.audio.action.START", null, app, AudioService.class);
		start.putExtra(EXTRA + "PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// `onBind` returns a `ServiceBinder`; its `serviceRef` gives the instance, which the tests
		// call directly.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
	}

	@After
	public void unbind() {
		controller.unbind().destroy();
	}

	@Test
	public void playsPausesSkipsAndStops() {
		Playlist playlist = screenPlaylist();
		play(playlist, 0);
		assertTrue(service.isPlaying());
		assertEquals(TRACK_MS, service.getDuration());
		send(service.getPauseAction());
		assertTrue(service.isPaused());
		// The Play button sends the playlist's current index, which resumes the paused track.
		play(playlist, playlist.getCurrentIndex());
		send(service.getNextAction());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		send(service.getPrevAction());
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getStopAction());

		// A new track goes Preparing then Playing, while resuming from Paused goes straight to
		// Playing. Now-playing texts are sent only when the track changes, so resuming adds no
		// text.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
				"Preparing", "Playing", "Stopped"), states);
		assertEquals(Arrays.asList("Silence One", "Silence Two", "Silence One"), texts);
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
		assertFalse(service.hasTrack());
		// With no track left after Stop, the position reads -1.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void repeatModeDecidesWhatFollowsATrack() {
		Playlist playlist = screenPlaylist();
		// OFF: the last track ends playback.
		play(playlist, 1);
		finishTrack();
		assertTrue(service.isStopped());
		// ONE_TRACK: the track starts again, but Next still moves on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(playlist, 0);
		finishTrack();
		// The texts come from play(1), play(0), and the ONE_TRACK restart of track 0.
		assertEquals(Arrays.asList("Silence Two", "Silence One", "Silence One"), texts);
		send(service.getNextAction());
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS: after the last track comes the first, and before the first the last.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, ending track 1 wraps to 0, and Prev from 0 wraps back to 1.
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getPrevAction());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffledRoundsPlayEachTrackOnceInANewOrder() {
		String[] files = new String[6];
		String[] types = new String[6];
		for (int i = 0; i < files.length; i++) {
			files[i] = "http://localhost:8000/track" + i + ".mp3";
			types[i] = "remote";
		}
		// The six URLs also serve as titles and descriptions; the playlist gets no folder.
		Playlist playlist = new Playlist.PlaylistBuilder("com.qualalix.dj.hamida.Audio616346", null)
				.addTracks(files, files, files, types).build();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		play(playlist, 0);
		List<List<String>> rounds = new ArrayList<>();
		// Each round finishes six tracks, one full pass. The set comparison checks that the pass
		// played every URL exactly once.
		for (int round = 0; round < 3; round++) {
			List<String> played = new ArrayList<>();
			for (int i = 0; i < files.length; i++) {
				played.add(service.getCurrentItem().url);
				finishTrack();
			}
			assertEquals(new HashSet<>(Arrays.asList(files)), new HashSet<>(played));
			rounds.add(played);
		}
		// Three rounds in one order would happen by chance once in 518400 runs.
		assertFalse(rounds.get(0).equals(rounds.get(1)) && rounds.get(1).equals(rounds.get(2)));
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception {
		String remote = "http://localhost:8000/track616342.mp3";
		HttpServer server = Host.localServer();
		// The server answers any path with 4096 zero bytes typed as MP3, enough for the download
		// to complete.
		server.createContext("/", exchange -> Host.reply(exchange, 200, "audio/mpeg", new byte[4096]));
		server.start();
		Host host = new Host();
		List<DataSource> sources = new ArrayList<>();
		// Records every data source the player is given; the last entry is the one now playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
		});
		Audio616342 screen = host.open(Audio616342.class).get();
		// Row 1 is the remote track, and its context menu's Download item starts the cache
		// service.
		Host.select(screen, 1, R.string.audio_context_menu_download);
		AudioCacheService cache = host.get(AudioCacheService.class);
		host.awaitCached(cache, remote);
		// The server is stopped once the file is cached, so no request reaches it during playback.
		server.stop(0);

		Host.row(screen, 1).performClick();
		host.pump();
		AudioService player = host.get(AudioService.class);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		// A cached track's source is the cache's local path, not its URL.
		assertEquals(DataSource.toDataSource(cache.getLocalPath(remote)), sources.get(sources.size() - 1));
		// The live stream is not in the cache: it plays from its url.
		Host.row(screen, 2).performClick();
		host.pump();
		assertTrue(player.isStreaming());
		assertEquals(DataSource.toDataSource("http://localhost:8000/live"), sources.get(sources.size() - 1));
	}

	/** The playlist Audio616343 builds from its resource arrays. */
	private Playlist screenPlaylist() {
		// Repeats the screen's build steps, so the playlist matches what the screen would hand the
		// service.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = "Audio616343/playlist_990459_580866_616343";
		builder = builder.withTracks(app, R.array.Audio616343_track_files, R.array.Audio616343_track_titles,
				R.array.Audio616343_track_descriptions, R.array.Audio616343_track_types);
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.id = "com.qualalix.dj.hamida.Audio616343";
		return builder.build();
	}

	/** A tap on a row: the screen hands over its playlist and sends PLAY with the row index. */
	private void play(Playlist playlist, int index) {
		// The index is set before the playlist is handed over; the error count and auto-resume are
		// set as the screen leaves them; then PLAY carries the same index.
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		service.errorCount = 0;
		service.setAutoResume(false);
		Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		start(intent);
	}

	private void send(String action) {
		start(new Intent(action, null, app, AudioService.class));
	}

	private void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling delivers the work and local broadcasts the command posted, so the lists are up to
		// date afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the current track to its end. */
	private void finishTrack() {
		// Advances the clock by one track length, so the completion fires and the repeat or
		// shuffle mode picks what plays next.
		ShadowLooper.idleMainLooper(TRACK_MS);
	}
}
