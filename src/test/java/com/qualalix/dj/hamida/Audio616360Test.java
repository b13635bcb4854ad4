/*
 * Tests the Audio616360 screen as it runs under Robolectric through Host. They cover the playlist
 * rows and transport controls driven through AudioService, the track info dialog for the live row
 * and the file rows, and the permission steps for setting an alarm sound. Each test gets a fresh
 * Host. A test that needs the live stream's status page starts a local HTTP server for /7.html.
 * That server reads its reply code and body from fields at each request and counts every request,
 * so a test can change the answer partway through and check how often the page was fetched.
 */
package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.localServer;
import static com.qualalix.dj.hamida.Host.reply;
import static com.qualalix.dj.hamida.Host.row;
import static com.qualalix.dj.hamida.Host.selectGroup;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static com.qualalix.dj.hamida.Host.trackInfoDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio616360Test {

	/**
	 * Menu choices passed to selectGroup together with a row index, standing for the row's context
	 * menu items.
	 */
	private static final int ALARM_SOUND = 3;
	private static final int TRACK_INFO = 6;
	/**
	 * The platform separator, because the dialog texts are joined with it and the expectations
	 * must match on any OS.
	 */
	private static final String NL = System.getProperty("line.separator");

	private Host host;
	private HttpServer server;
	/**
	 * Counts every hit on /7.html, so a test can show whether a track info request reached the
	 * server.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Read by the handler at each request rather than captured once, so a test can switch the
	 * reply between requests; set together with statusPage.
	 */
	private volatile int statusCode;
	private volatile String statusPage;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void stopServer() {
		// Only serveStatusPage sets the server, so tests that never call it have nothing to stop.
		if (server != null)
			server.stop(0);
	}

	// Rows through Audio616360_PlaylistManager, a tapped row playing through AudioService, the controls following.
	@Test
	public void tappedRowPlaysAndControlsFollow() {
		Audio616360 activity = host.open(Audio616360.class).get();
		assertEquals("Audio 616360", activity.getTitle().toString());
		assertEquals("Silence One", text(row(activity, 0), R.id.row_title));
		assertEquals("Remote Track", text(row(activity, 1), R.id.row_title));
		assertEquals("Live Stream", text(row(activity, 2), R.id.row_title));

		// The window's decor view, where the track title and total time are looked up as shown on
		// screen.
		View screen = activity.getWindow().getDecorView();
		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		// The service's own state is checked, not just the buttons, so the controls and the
		// service are seen to agree.
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Silence One", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		assertEquals(View.GONE, shown(activity, R.id.play));

		host.click(activity, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		assertEquals(View.GONE, shown(activity, R.id.pause));

		// Next moves from row 0 to row 1, and prev then brings the service back to row 0.
		host.click(activity, R.id.next);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Remote Track", service.getCurrentItem().title);
		assertEquals("Remote Track", text(screen, R.id.track_title));
		host.click(activity, R.id.prev);
		assertEquals("Silence One", service.getCurrentItem().title);
	}

	// Own join, live row (Audio616360_ResultListener): dialog 3, then dialog 2 with the status page; a missing page, kept by its onError, is not asked for again.
	@Test
	public void liveTrackInfoShowsTheStatusPageAndRemembersAMissingOne() throws Exception {
		// The page's comma list maps as the expectation below shows: 3 listeners, 1 giving
		// "Station is online", 10 peak, 100 max, 7 unique, 128 kbps, and the rest, "Night Show",
		// is appended to the title after a blank line.
		serveStatusPage(200, "<html><body>3,1,10,100,7,128,Night Show</body></html>");
		Audio616360 activity = host.open(Audio616360.class).get();
		selectGroup(activity, 2, TRACK_INFO);
		// Before the looper runs, only the progress dialog is up; the info dialog appears once the
		// pump lets the load finish.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.pump();
		View info = shownTrackInfoDialog(activity).getWindow().getDecorView();
		assertEquals("Live Stream" + NL + NL + "Night Show", text(info, R.id.title_text));
		assertEquals("Station is online" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 10" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		assertEquals(View.GONE, shown(info, R.id.artist_text));
		// Exactly one fetch for one track info request.
		assertEquals(1, statusRequests.get());

		// A fresh screen, as Robolectric prepares a managed dialog only when it first makes it.
		statusCode = 404;
		// A 404 with an empty body: the dialog must fall back to the plain title and hide the
		// station text.
		statusPage = "";
		activity = host.open(Audio616360.class).get();
		selectGroup(activity, 2, TRACK_INFO);
		host.pump();
		Dialog dialog = shownTrackInfoDialog(activity);
		info = dialog.getWindow().getDecorView();
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
		// The new screen still fetches once, raising the count to 2.
		assertEquals(2, statusRequests.get());

		dialog.dismiss();
		// Asking again on the same screen after dismissing must open the dialog without a third
		// request.
		selectGroup(activity, 2, TRACK_INFO);
		host.pump();
		shownTrackInfoDialog(activity);
		assertEquals(2, statusRequests.get());
	}

	// Own join, file rows (Audio616360_TrackInfoCallback): the asset's tags, under the folder the manager keeps; an unreadable remote file still opens dialog 2.
	@Test
	public void fileTrackInfoShowsTheTags() {
		// Asset descriptors are named "asset" so that the file can be given its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Every asset descriptor resolves to the key "asset", so these tags apply to whichever
		// asset the screen opens.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		// The remote file's URL is made to throw on reading, standing for a file with no usable
		// tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/track616360.mp3"),
				new IllegalArgumentException("not an audio file"));

		Audio616360 activity = host.open(Audio616360.class).get();
		selectGroup(activity, 0, TRACK_INFO);
		host.pump();
		View info = shownTrackInfoDialog(activity).getWindow().getDecorView();
		assertEquals("Silence One", text(info, R.id.title_text));
		assertEquals("Nobody", text(info, R.id.artist_text));
		assertEquals("Quiet Hours", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("One second of silence", text(info, R.id.description_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));

		// A new screen again, so the dialog is prepared afresh for the second row.
		activity = host.open(Audio616360.class).get();
		selectGroup(activity, 1, TRACK_INFO);
		host.pump();
		info = shownTrackInfoDialog(activity).getWindow().getDecorView();
		assertEquals("Remote Track", text(info, R.id.title_text));
		// With reading failed, the tag lines are hidden and only the title and description remain.
		assertEquals(View.GONE, shown(info, R.id.artist_text));
		assertEquals(View.GONE, shown(info, R.id.year_text));
		assertEquals("A downloadable file", text(info, R.id.description_text));
	}

	// Own permission path: the sound kind is the request code (alarm 3), kept across both permission steps and sent as TYPE_ALARM (4).
	@Test
	public void alarmSoundAfterBothPermissions() {
		// The device has its shared storage mounted, and modifying system settings is not yet allowed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio616360 activity = host.open(Audio616360.class).get();
		AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
		int uid = Process.myUid();
		// With the app op refused, the screen must first send the user to the system settings
		// page.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		selectGroup(activity, 0, ALARM_SOUND);
		// The screen's confirmation dialog; its positive button starts the permission steps.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		ShadowActivity screen = shadowOf(activity);
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The user allows the app to modify system settings on that screen.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from the settings screen (result code 0) leads on to the storage permission
		// request.
		screen.receiveResult(settings.intent, 0, null);
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The grant is recorded in the shadow app and then delivered to the screen, as the system
		// would deliver it.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.pump();

		// Only the alarm default is set; the notification default stays empty, showing that kind 3
		// went to TYPE_ALARM and nowhere else.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Serves the live stream's status page, /7.html, with the current code and body. */
	private void serveStatusPage(int code, String body) throws Exception {
		statusCode = code;
		statusPage = body;
		server = localServer();
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			// Both fields are read at request time, and the body is sent as UTF-8 bytes.
			reply(exchange, statusCode, "text/html", statusPage.getBytes("UTF-8"));
		});
		server.start();
	}

	/** The track info dialog (2) as Host finds it, and showing. */
	private static Dialog shownTrackInfoDialog(Audio616360 activity) {
		// Host locates dialog 2; the assertion shows that the screen actually displayed it.
		Dialog dialog = trackInfoDialog(activity);
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
