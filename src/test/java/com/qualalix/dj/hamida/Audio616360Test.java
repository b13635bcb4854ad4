package com.qualalix.dj.hamida;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio616360Test {

	private static final int ALARM_SOUND = 3;
	private static final int TRACK_INFO = 6;
	private static final String NL = System.getProperty("line.separator");

	private Host host;
	private HttpServer server;
	private final AtomicInteger statusRequests = new AtomicInteger();
	private volatile int statusCode;
	private volatile String statusPage;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	// Jobs 1-2: rows through Audio616360_PlaylistManager, a tapped row playing through AudioService, the controls following.
	@Test
	public void tappedRowPlaysAndControlsFollow() {
		Audio616360 activity = open();
		assertEquals("Audio 616360", activity.getTitle().toString());
		assertEquals("Silence One", text(row(activity, 0), R.id.row_title));
		assertEquals("Remote Track", text(row(activity, 1), R.id.row_title));
		assertEquals("Live Stream", text(row(activity, 2), R.id.row_title));

		View screen = activity.getWindow().getDecorView();
		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Silence One", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		activity.findViewById(R.id.pause).performClick();
		host.pump();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		activity.findViewById(R.id.next).performClick();
		host.pump();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Remote Track", service.getCurrentItem().title);
		assertEquals("Remote Track", text(screen, R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		host.pump();
		assertEquals("Silence One", service.getCurrentItem().title);
	}

	// Own join, live row (Audio616360$16): dialog 3, then dialog 2 with the status page; a missing page, kept by $16.onError, is not asked for again.
	@Test
	public void liveTrackInfoShowsTheStatusPageAndRemembersAMissingOne() throws IOException {
		serveStatusPage(200, "<html><body>3,1,10,100,7,128,Night Show</body></html>");
		Audio616360 activity = open();
		select(activity, 2, TRACK_INFO);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.pump();
		View info = trackInfoDialog(activity).getWindow().getDecorView();
		assertEquals("Live Stream" + NL + NL + "Night Show", text(info, R.id.title_text));
		assertEquals("Station is online" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 10" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(1, statusRequests.get());

		// A fresh screen, as Robolectric prepares a managed dialog only when it first makes it.
		statusCode = 404;
		statusPage = "";
		activity = open();
		select(activity, 2, TRACK_INFO);
		host.pump();
		Dialog dialog = trackInfoDialog(activity);
		info = dialog.getWindow().getDecorView();
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(2, statusRequests.get());

		dialog.dismiss();
		select(activity, 2, TRACK_INFO);
		host.pump();
		trackInfoDialog(activity);
		assertEquals(2, statusRequests.get());
	}

	// Own join, file rows (Audio616360$17): the asset's tags, under the folder the manager keeps; an unreadable remote file still opens dialog 2.
	@Test
	public void fileTrackInfoShowsTheTags() {
		// Asset descriptors are named "asset" so that the file can be given its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/track616360.mp3"),
				new IllegalArgumentException("not an audio file"));

		Audio616360 activity = open();
		select(activity, 0, TRACK_INFO);
		host.pump();
		View info = trackInfoDialog(activity).getWindow().getDecorView();
		assertEquals("Silence One", text(info, R.id.title_text));
		assertEquals("Nobody", text(info, R.id.artist_text));
		assertEquals("Quiet Hours", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("One second of silence", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		activity = open();
		select(activity, 1, TRACK_INFO);
		host.pump();
		info = trackInfoDialog(activity).getWindow().getDecorView();
		assertEquals("Remote Track", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("A downloadable file", text(info, R.id.description_text));
	}

	// Own permission path: the sound kind is the request code (alarm 3), kept across both permission steps and sent as TYPE_ALARM (4).
	@Test
	public void alarmSoundAfterBothPermissions() {
		// The device has its shared storage mounted, and modifying system settings is not yet allowed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio616360 activity = open();
		AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
		int uid = Process.myUid();
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(activity, 0, ALARM_SOUND);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		ShadowActivity screen = shadowOf(activity);
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The user allows the app to modify system settings on that screen.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		screen.receiveResult(settings.intent, 0, null);
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.pump();

		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	private Audio616360 open() {
		Audio616360 activity = Robolectric.buildActivity(Audio616360.class).setup().get();
		host.pump();
		return activity;
	}

	/** Serves the live stream's status page, /7.html, with the current code and body. */
	private void serveStatusPage(int code, String body) throws IOException {
		statusCode = code;
		statusPage = body;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] bytes = statusPage.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(statusCode, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	/** The rows stand in the one child of the RecyclerView stand-in, a ScrollView. */
	private static View row(Audio616360 activity, int position) {
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	/** Builds the row's context menu as a long press does and selects its item of the group. */
	private static void select(Audio616360 activity, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(item));
				return;
			}
		}
		throw new AssertionError("no menu item of group " + group);
	}

	/** The track info dialog (2), shown last; the progress dialog (3) is removed. */
	private static Dialog trackInfoDialog(Audio616360 activity) {
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
