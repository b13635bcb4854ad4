package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.groupItem;
import static com.qualalix.dj.hamida.Host.localServer;
import static com.qualalix.dj.hamida.Host.reply;
import static com.qualalix.dj.hamida.Host.row;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio616352Test {

	private static final int TRACK_INFO = 6;
	/**
	 * Dialog text joins its lines with the platform separator, so the expected strings are built
	 * with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	private Host host;
	private Audio616352 activity;
	private HttpServer server;
	/**
	 * Counts hits on the status page, to show when a second request skips the network.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void launch() {
		host = new Host();
		activity = host.open(Audio616352.class).get();
	}

	@After
	public void stopServer() {
		// Only tests that serve a status page start a server.
		if (server != null)
			server.stop(0);
	}

	/** Serves the live stream's status page, /7.html, with the given HTTP status and body. */
	private void serveStatusPage(final int code, String body) throws Exception {
		final byte[] bytes = body.getBytes("UTF-8");
		server = localServer();
		// The live row's status page is requested at /7.html on the local server.
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			reply(exchange, code, "text/html", bytes);
		});
		server.start();
	}

	/** Selects the row's context item of the group; whether the screen takes it is not checked. */
	private void select(int position, int group) {
		activity.onContextItemSelected(groupItem(activity, position, group));
	}

	/** The track info dialog (2), checked to be showing and to have replaced dialog 3. */
	private Dialog trackInfoDialog() {
		// Dialog 3 is the progress dialog; it may be removed or only dismissed, so both null and
		// not showing count as replaced.
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog != null && dialog.isShowing());
		Dialog progress = shadowOf(activity).getDialogById(3);
		assertTrue(progress == null || !progress.isShowing());
		return dialog;
	}

	// Rows through the playlist manager, a tapped row played by AudioService, the controls following.
	@Test
	public void tappedRowPlaysAndControlsFollow() {
		assertEquals("Audio 616352", activity.getTitle().toString());
		assertEquals("Silence One", text(row(activity, 0).findViewById(R.id.row_title)));
		assertEquals("Remote Track", text(row(activity, 1).findViewById(R.id.row_title)));
		assertEquals("Live Stream", text(row(activity, 2).findViewById(R.id.row_title)));

		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Silence One", text(activity.findViewById(R.id.track_title)));
		assertEquals("0:10", text(activity.findViewById(R.id.time_total)));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		assertEquals(View.GONE, shown(activity, R.id.play));

		host.click(activity, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		assertEquals(View.GONE, shown(activity, R.id.pause));

		host.click(activity, R.id.next);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Remote Track", service.getCurrentItem().title);
		assertEquals("Remote Track", text(activity.findViewById(R.id.track_title)));
	}

	// Own track-info join, live row (nested StreamInfoListener): dialog 3, then dialog 2 with the status page.
	@Test
	public void liveTrackInfoShowsTheStatusPage() throws Exception {
		// The body's fields reach the dialog as 3 listeners, 7 unique, peak 10, max 100 and 128
		// kbps, with the song title after a blank line below the row title.
		serveStatusPage(200, "<html><body>3,1,10,100,7,128,Night Show</body></html>");
		select(2, TRACK_INFO);
		// The progress dialog is shown at once, before any pump.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.pump();

		Dialog dialog = trackInfoDialog();
		assertEquals("Live Stream" + NL + NL + "Night Show", text(dialog.findViewById(R.id.title_text)));
		assertEquals("Station is online" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 10" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog.findViewById(R.id.shoutcast_text)));
		assertEquals("A live stream", text(dialog.findViewById(R.id.description_text)));
		assertEquals(View.GONE, shown(dialog, R.id.artist_text));
	}

	// Own rule: an empty stream result records the url in onResult, so a second request skips the network.
	@Test
	public void missingStatusPageIsRememberedForTheStream() throws Exception {
		// A 404 with an empty body gives an empty result: the title only, with no status lines.
		serveStatusPage(404, "");
		select(2, TRACK_INFO);
		host.pump();
		Dialog dialog = trackInfoDialog();
		assertEquals("Live Stream", text(dialog.findViewById(R.id.title_text)));
		assertEquals(View.GONE, shown(dialog, R.id.shoutcast_text));
		assertEquals("A live stream", text(dialog.findViewById(R.id.description_text)));
		assertEquals(1, statusRequests.get());

		// Dismissing first lets the second select open dialog 2 again.
		dialog.dismiss();
		select(2, TRACK_INFO);
		host.pump();
		trackInfoDialog();
		// Still one request: the url recorded after the empty result stops a second fetch.
		assertEquals(1, statusRequests.get());
	}

	// Own track-info join, bundled row (nested MetadataListener): asset under the folder, dialog 2 with its tags.
	@Test
	public void assetTrackInfoShowsTheFileTags() {
		// Asset descriptors are named "asset" so that the file can be given its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// A title tag replaces the row's title in the dialog.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Hush");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		select(0, TRACK_INFO);
		host.pump();

		Dialog dialog = trackInfoDialog();
		assertEquals("Hush", text(dialog.findViewById(R.id.title_text)));
		assertEquals("Nobody", text(dialog.findViewById(R.id.artist_text)));
		assertEquals("Quiet Hours", text(dialog.findViewById(R.id.album_text)));
		assertEquals("2020", text(dialog.findViewById(R.id.year_text)));
		assertEquals("One second of silence", text(dialog.findViewById(R.id.description_text)));
		assertEquals(View.GONE, shown(dialog, R.id.shoutcast_text));
	}

	// Mend in this screen: MetadataListener's null guard, so an unreadable remote file still opens dialog 2.
	@Test
	public void unreadableRemoteFileStillOpensTrackInfo() {
		// The exception is keyed on the remote row's url, so only that file fails to read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/track616352.mp3"),
				new IllegalArgumentException("not an audio file"));
		select(1, TRACK_INFO);
		host.pump();

		Dialog dialog = trackInfoDialog();
		// With the tags unreadable, the title falls back to "Untitled track" rather than the row
		// title.
		assertEquals("Untitled track", text(dialog.findViewById(R.id.title_text)));
		assertEquals(View.GONE, shown(dialog, R.id.artist_text));
		assertEquals("A downloadable file", text(dialog.findViewById(R.id.description_text)));
	}
}
