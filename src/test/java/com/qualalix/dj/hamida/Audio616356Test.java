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

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screen Audio616356 (two bundled tracks, built straight from its arrays), run
 * through the screen's own views and menus, with the services run by the Host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616356Test {

	/**
	 * Folder under the assets that holds this screen's bundled files.
	 */
	private static final String FOLDER = "Audio616356/playlist_990459_580866_616356";

	private final Host host = new Host();
	private final List<ActivityController<Audio616356>> screens = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<Audio616356> screen : screens)
			screen.pause().stop().destroy();
	}

	private ActivityController<Audio616356> open() {
		ActivityController<Audio616356> screen = host.open(Audio616356.class);
		screens.add(screen);
		return screen;
	}

	// The title and the rows from the arrays; a tapped row plays through AudioService, the controls follow
	@Test
	public void tappedRowPlaysAndTheControlsFollow() {
		Audio616356 activity = open().get();
		assertEquals("Audio 616356", activity.getTitle().toString());
		assertEquals(2, rows(activity).getChildCount());
		assertEquals("Silence One", text(rows(activity).getChildAt(0), R.id.row_title));
		assertEquals("Silence Two", text(rows(activity).getChildAt(1), R.id.row_title));
		assertEquals("No track", text(activity, R.id.track_title));

		rows(activity).getChildAt(0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", service.getCurrentItem().title);
		assertEquals("Silence One", text(activity, R.id.track_title));
		assertEquals("0:10", text(activity, R.id.time_total));
		assertEquals(View.GONE, shown(activity, R.id.play));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		// 3500 ms shows as "0:03"; the seconds are cut down, not rounded.
		idle(3500);
		assertEquals("0:03", text(activity, R.id.time_current));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The seek bar's range is the track length in milliseconds.
		assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
		// fromUser is true, so the change counts as a user seek to 7000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		// Runs the queued tasks without moving the clock forward.
		idle(0);
		assertEquals(7000, service.getPosition());
		assertEquals("0:07", text(activity, R.id.time_current));

		host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		assertEquals(View.GONE, shown(activity, R.id.pause));
		idle(500);
		assertEquals(View.INVISIBLE, shown(activity, R.id.time_current));

		// Next from a pause starts the following track playing and shows the time again.
		host.click(activity, R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Silence Two", service.getCurrentItem().title);
		assertEquals("Silence Two", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, shown(activity, R.id.time_current));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
	}

	// Built straight from the arrays (not expandable, unlike 42): its manager never runs, no refresh action, nothing saved on stop
	@Test
	public void arraysPlaylistNeedsNoManager() {
		ActivityController<Audio616356> screen = open();
		Audio616356 activity = screen.get();
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
		// Taken out of the list so close() does not stop this screen a second time; it is
		// destroyed here instead.
		screens.remove(screen);
		screen.pause().stop();
		host.pump();
		// The manager never ran, so no status was written and none is read back.
		assertEquals(PlaylistStatus.UNKNOWN, Audio616356_PlaylistManager.readStatus(activity));
		assertFalse(new File(activity.getFilesDir(), "Audio616356_playlist.json").exists());
		screen.destroy();
	}

	// Track info of a bundled track through the screen's own join (TrackInfoLoadedCallback on its info* fields): the
	// file's tags under the playlist folder, or the title and description alone when the file has no readable tags
	@Test
	public void trackInfoShowsTheAssetTags() throws Exception {
		Audio616356 activity = open().get();
		// Descriptors are keyed by their offset in the package, so each bundled file gets its own
		// key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String first = "asset@" + assetOffset(activity, FOLDER + "/silence_1.wav");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// The second file throws on read, so its dialog must show only the title and description.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource("asset@" + assetOffset(activity, FOLDER + "/silence_2.wav")),
				new IllegalArgumentException("no tags"));

		assertTrue(activity.onContextItemSelected(contextItem(activity, 0, R.string.audio_context_menu_track_info)));
		// Dialog 3 is the progress dialog, shown before the pump.
		assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
		host.pump();
		Dialog info = trackInfoDialog(activity);
		assertEquals("Silence One", text(info, R.id.title_text));
		assertEquals("Nobody", text(info, R.id.artist_text));
		assertEquals("Quiet Hours", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
		assertEquals("One second of silence", text(info, R.id.description_text));

		((AlertDialog) shadowOf(activity).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric's showDialog prepares a dialog only when it creates it (a device prepares it on every show).
		activity.removeDialog(2);
		// Row 1 now has no readable tags.
		activity.onContextItemSelected(contextItem(activity, 1, R.string.audio_context_menu_track_info));
		host.pump();
		info = trackInfoDialog(activity);
		assertEquals("Silence Two", text(info, R.id.title_text));
		assertEquals(View.GONE, shown(info, R.id.artist_text));
		assertEquals(View.GONE, shown(info, R.id.album_text));
		assertEquals(View.GONE, shown(info, R.id.year_text));
		assertEquals("Another second of silence", text(info, R.id.description_text));
	}

	// Reopened while its track plays: the list rebuilt from the arrays is matched to the service's, the controls show the
	// playing track, and the cache sync task this screen starts once the cache connects marks its row playing
	@Test
	public void reopenedScreenFollowsThePlayingTrack() {
		ActivityController<Audio616356> first = open();
		rows(first.get()).getChildAt(1).performClick();
		host.pump();
		// Destroyed here and taken out of the list so close() skips it; the service keeps playing.
		screens.remove(first);
		first.pause().stop().destroy();
		host.pump();

		Audio616356 activity = open().get();
		assertTrue(host.get(AudioService.class).isPlaying());
		assertEquals("Silence Two", text(activity, R.id.track_title));
		assertEquals("0:10", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		View row = rows(activity).getChildAt(1);
		assertEquals(View.VISIBLE, shown(row, R.id.row_status));
		Drawable icon = ((ImageView) row.findViewById(R.id.row_status)).getDrawable();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(icon).getCreatedFromResId());
		// Rows that are not playing hide their icon as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, shown(rows(activity).getChildAt(0), R.id.row_status));
	}
}
