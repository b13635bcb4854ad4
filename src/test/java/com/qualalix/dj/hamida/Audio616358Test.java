package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.bold;
import static com.qualalix.dj.hamida.Host.groupItem;
import static com.qualalix.dj.hamida.Host.idle;
import static com.qualalix.dj.hamida.Host.localServer;
import static com.qualalix.dj.hamida.Host.reply;
import static com.qualalix.dj.hamida.Host.row;
import static com.qualalix.dj.hamida.Host.rows;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio616358 on its host: an asset, a remote file and a live stream, expanded and saved by its
 * own playlist manager, played through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616358Test {

	/**
	 * The remote row's exact URL. The shadow retriever hands its tags only to this string.
	 */
	private static final String REMOTE = "http://localhost:8000/track616358.mp3";

	private Host host;
	private HttpServer server;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		// Only the live-stream test starts a server. stop(0) frees its port at once.
		if (server != null)
			server.stop(0);
	}

	// Rows from this screen's manager (asset found in its folder), a tapped row plays, controls follow.
	@Test
	public void tappedRowPlaysAndControlsFollow() {
		Activity screen = host.open(Audio616358.class).get();
		assertEquals("Audio 616358", screen.getTitle().toString());
		assertEquals(3, rows(screen).getChildCount());
		assertEquals("Silence One", text(row(screen, 0), R.id.row_title));
		assertEquals("Remote Track", text(row(screen, 1), R.id.row_title));
		assertEquals("Live Stream", text(row(screen, 2), R.id.row_title));

		row(screen, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", text(screen, R.id.track_title));
		// The first asset's total time as m:ss, here 10 seconds.
		assertEquals("0:10", text(screen, R.id.time_total));
		assertTrue(bold(row(screen, 0)));
		assertEquals(View.VISIBLE, shown(screen, R.id.pause));
		assertEquals(View.GONE, shown(screen, R.id.play));

		host.click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(screen, R.id.play));
		// Half a second into the pause, the current time is hidden. After next it shows again.
		idle(500);
		assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));

		host.click(screen, R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Remote Track", text(screen, R.id.track_title));
		assertTrue(bold(row(screen, 1)));
		assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
	}

	// Through this screen's own manager: the list saved on stop is loaded by a new screen, its track current.
	@Test
	public void newScreenLoadsTheSavedList() {
		ActivityController<Audio616358> first = host.open(Audio616358.class);
		row(first.get(), 1).performClick();
		host.pump();
		// Stopping is what saves the list. The pump lets the save finish before a new Host reads
		// it.
		first.pause().stop().destroy();
		host.pump();

		// The second screen opens on a new Host, so row 1 bold and row 0 plain must come from the
		// list saved on stop.
		host = new Host();
		Activity screen = host.open(Audio616358.class).get();
		assertEquals(3, rows(screen).getChildCount());
		assertTrue(bold(row(screen, 1)));
		assertFalse(bold(row(screen, 0)));

		// Play with no tap starts the saved current track.
		host.click(screen, R.id.play);
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Remote Track", service.getCurrentItem().title);
	}

	// Through this screen's own stream join: the status page in dialog 2; a bad page is kept, not asked again.
	@Test
	public void liveTrackInfoShowsTheStatusPage() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		server = localServer();
		server.createContext("/7.html", exchange -> {
			// Only the first request gets the status line. Its fields give 5 listeners, online,
			// peak 9, max 100, 4 unique and 128 kbps. The rest, commas included, is the title
			// "Song, live".
			byte[] page = (requests.incrementAndGet() == 1
					? "<html><body>5,1,9,100,4,128,Song, live</body></html>" : "<html><body>down</body></html>").getBytes();
			reply(exchange, 200, "text/html", page);
		});
		server.start();
		Activity screen = host.open(Audio616358.class).get();

		Dialog info = trackInfo(screen, 2);
		String nl = System.getProperty("line.separator");
		assertEquals("Live Stream" + nl + nl + "Song, live", text(info.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("Station is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 9" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info.findViewById(R.id.scrollview), R.id.shoutcast_text));
		assertEquals(View.VISIBLE, shown(info, R.id.shoutcast_text));
		close(screen, info);

		// The second opening asks again and gets "down", which is kept. The third asks nothing, so
		// there are two requests in all.
		for (int i = 0; i < 2; i++) {
			info = trackInfo(screen, 2);
			assertEquals("Live Stream", text(info.findViewById(R.id.scrollview), R.id.title_text));
			assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
			assertEquals("A live stream", text(info.findViewById(R.id.scrollview), R.id.description_text));
			close(screen, info);
		}
		assertEquals(2, requests.get());
	}

	// Differs from 42: this screen's file join shows the file's tags (artist, album, year) in dialog 2.
	@Test
	public void fileTrackInfoShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Activity screen = host.open(Audio616358.class).get();

		Dialog info = trackInfo(screen, 1);
		View view = info.findViewById(R.id.scrollview);
		assertEquals("Remote Track", text(view, R.id.title_text));
		assertEquals("The Band", text(view, R.id.artist_text));
		assertEquals("First Album", text(view, R.id.album_text));
		assertEquals("1999", text(view, R.id.year_text));
		assertEquals(View.VISIBLE, shown(view, R.id.artist_heading));
		assertEquals("A downloadable file", text(view, R.id.description_text));
		assertEquals(View.GONE, shown(view, R.id.shoutcast_text));
	}

	/** Picks "track info" in the row's context menu and returns the dialog that follows dialog 3. */
	private Dialog trackInfo(Activity screen, int index) {
		// Item 6 of the row's group is track info. True means the screen handled it.
		assertTrue(screen.onContextItemSelected(groupItem(screen, index, 6)));
		host.pump();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/**
	 * Closes the info dialog and forgets it: Robolectric prepares a managed dialog only when it
	 * creates it, where a device prepares it at every showDialog.
	 */
	private static void close(Activity screen, Dialog info) {
		info.dismiss();
		// Without removeDialog, the next trackInfo would show the old dialog with its old text.
		screen.removeDialog(2);
	}
}
