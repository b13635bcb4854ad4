/*
 * Runs the Audio616343 screen through Host under Robolectric. The tests cover playback from its
 * rows and controls, the absence of a playlist manager, track info read from the bundled assets'
 * tags, and a reopened screen that follows the service's current track. Each test builds its own
 * screens from the one Host field and reads AudioService through host.get after host.pump.
 */
package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.assetOffset;
import static com.qualalix.dj.hamida.Host.contextItem;
import static com.qualalix.dj.hamida.Host.idle;
import static com.qualalix.dj.hamida.Host.rows;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static com.qualalix.dj.hamida.Host.trackInfoDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio616343Test {

	/**
	 * Asset folder of the two bundled WAV files; the tag test attaches fake tags to each file by
	 * its asset offset.
	 */
	private static final String FOLDER = "Audio616343/playlist_990459_580866_616343";

	private final Host host = new Host();

	// Title and rows from the arrays; a tapped row plays through AudioService, the controls follow
	@Test
	public void tappedRowPlaysAndControlsFollow() {
		Audio616343 activity = host.open(Audio616343.class).get();
		View screen = activity.getWindow().getDecorView();
		assertEquals("Audio 616343", activity.getTitle().toString());
		assertEquals(2, rows(activity).getChildCount());
		assertEquals("Silence One", text(rows(activity).getChildAt(0), R.id.row_title));
		assertEquals("Silence Two", text(rows(activity).getChildAt(1), R.id.row_title));

		rows(activity).getChildAt(0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", service.getCurrentItem().title);
		assertEquals("Silence One", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		// The seek bar's maximum is the track length in milliseconds, the same length that reads
		// 0:10.
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.GONE, shown(screen, R.id.play));
		assertEquals(View.VISIBLE, shown(screen, R.id.pause));

		host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(screen, R.id.play));
		assertEquals(View.GONE, shown(screen, R.id.pause));
		// While paused, the current time is hidden 500 ms in as part of the blink.
		idle(500);
		assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));

		// Next from a paused track plays the following row and ends the blink.
		host.click(activity, R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Silence Two", service.getCurrentItem().title);
		assertEquals("Silence Two", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
		assertEquals(View.VISIBLE, shown(screen, R.id.pause));
	}

	// Built straight from the arrays: no playlist manager runs, no refresh action, nothing saved on stop
	@Test
	public void arraysPlaylistNeedsNoManager() {
		ActivityController<Audio616343> controller = host.open(Audio616343.class);
		Audio616343 activity = controller.get();
		// Without a manager there is no refresh item.
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
		// Stopping the screen runs no manager, so the status stays UNKNOWN and no playlist JSON is
		// written to the files dir.
		controller.pause().stop();
		host.pump();
		assertEquals(PlaylistStatus.UNKNOWN, Audio616343_PlaylistManager.getStatus(activity));
		assertFalse(new File(activity.getFilesDir(), "Audio616343_playlist.json").exists());
	}

	// Track info of a bundled track through the screen's own tag listener (file tags; unreadable tags: its null mend)
	@Test
	public void trackInfoShowsTheAssetTags() throws Exception {
		Audio616343 activity = host.open(Audio616343.class).get();
		// The shadow keys a source set from a file descriptor by the string this transform
		// returns, here built from the asset's offset, so tags can be attached per asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String first = "asset@" + assetOffset(activity, FOLDER + "/silence_1.wav");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// Reading the second asset throws, and the screen must still show a dialog for it.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource("asset@" + assetOffset(activity, FOLDER + "/silence_2.wav")),
				new IllegalArgumentException("no tags"));

		// The context item goes straight to onContextItemSelected, with no long press.
		activity.onContextItemSelected(contextItem(activity, 0, R.string.audio_context_menu_track_info));
		host.pump();
		Dialog info = trackInfoDialog(activity);
		assertEquals("Silence One", text(info, R.id.title_text));
		assertEquals("Nobody", text(info, R.id.artist_text));
		assertEquals("Quiet Hours", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
		assertEquals("One second of silence", text(info, R.id.description_text));

		// A fresh screen, as Robolectric prepares a managed dialog only when it first makes it.
		activity = host.open(Audio616343.class).get();
		activity.onContextItemSelected(contextItem(activity, 1, R.string.audio_context_menu_track_info));
		host.pump();
		info = trackInfoDialog(activity);
		assertEquals("Silence Two", text(info, R.id.title_text));
		// Without readable tags the artist and year views are hidden, while the title and
		// description still come from the row.
		assertEquals(View.GONE, shown(info, R.id.artist_text));
		assertEquals(View.GONE, shown(info, R.id.year_text));
		assertEquals("Another second of silence", text(info, R.id.description_text));
	}

	// Reopened while its track plays: the arrays' playlist matches the service's; the cache sync marks the row
	@Test
	public void reopenedScreenFollowsThePlayingTrack() {
		ActivityController<Audio616343> first = host.open(Audio616343.class);
		// The second row is started and the first screen is then destroyed while the track plays
		// on.
		rows(first.get()).getChildAt(1).performClick();
		host.pump();
		first.pause().stop().destroy();
		host.pump();

		Audio616343 activity = host.open(Audio616343.class).get();
		View screen = activity.getWindow().getDecorView();
		// The service keeps playing after the screen that started it is destroyed.
		assertTrue(host.get(AudioService.class).isPlaying());
		assertEquals("Silence Two", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, shown(screen, R.id.pause));
		View row = rows(activity).getChildAt(1);
		// Only the playing row shows the status icon, the platform play drawable; the other row's
		// icon is invisible rather than gone.
		assertEquals(View.VISIBLE, shown(row, R.id.row_status));
		Drawable icon = ((ImageView) row.findViewById(R.id.row_status)).getDrawable();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(icon).getCreatedFromResId());
		assertEquals(View.INVISIBLE, shown(rows(activity).getChildAt(0), R.id.row_status));
	}
}
