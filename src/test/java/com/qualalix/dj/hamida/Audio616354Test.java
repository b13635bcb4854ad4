package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.groupItem;
import static com.qualalix.dj.hamida.Host.row;
import static com.qualalix.dj.hamida.Host.selectGroup;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio616354 as the program joins it: a screen of two bundled tracks, built straight from its
 * resource arrays, playing through AudioService on the Robolectric host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616354Test {

	/**
	 * Each test gets a fresh Host, so services started in one test never carry into the next.
	 */
	private Host host;
	private ActivityController<Audio616354> controller;
	private Audio616354 activity;

	@Before
	public void setUp() {
		host = new Host();
		controller = host.open(Audio616354.class);
		activity = controller.get();
	}

	/** Selects the row's context item of the group and runs what it started. */
	private void select(int position, int group) {
		// The item only starts work, and the pump runs it, so asserts made right after select see
		// its effect.
		selectGroup(activity, position, group);
		host.pump();
	}

	// The rows are shown, a tapped row plays through AudioService, the controls follow.
	@Test
	public void tappedRowPlays() {
		assertEquals("Audio 616354", activity.getTitle().toString());
		assertEquals("Silence One", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Silence Two", ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText().toString());

		row(activity, 1).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence Two", service.getCurrentItem().title);
		assertEquals("Silence Two", text(activity, R.id.track_title));
		// The total comes from the service's loaded track, not from the arrays.
		assertEquals("0:10", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, shown(activity, R.id.pause));
		assertEquals(View.GONE, shown(activity, R.id.play));

		host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));
		assertEquals(View.GONE, shown(activity, R.id.pause));
	}

	// Difference: built straight from the arrays, never through its playlist manager, so no refresh item.
	@Test
	public void builtFromArraysWithoutManager() {
		assertNotNull(shadowOf(activity).getOptionsMenu());
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
		// Stopping the screen is where a list manager would save, so the started-service check
		// after it also covers stop.
		controller.pause().stop();
		for (Intent intent : shadowOf(host.app).getAllStartedServices())
			assertFalse(intent.toString(), Audio616354_PlaylistManager.class.getName()
					.equals(intent.getComponent().getClassName()));
	}

	// Difference: track info of a bundled track joins AssetInfoTask to Audio616354_TrackInfoCallback (dialog 3, then 2).
	@Test
	public void trackInfoShowsAssetTags() {
		// The host gives the bundled (untagged) file an artist tag, as it gives MediaPlayer a track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track");
		// The key "track" must match the name the transform above gives every descriptor, or the
		// retriever finds no artist.
		ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"The Quiet Ones");

		assertTrue(activity.onContextItemSelected(groupItem(activity, 1, 6)));
		// Before the pump only the progress dialog exists; the info dialog needs the asset task to
		// finish.
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		host.pump();

		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Silence Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Quiet Ones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.VISIBLE, shown(info, R.id.artist_text));
		// No album tag was added, so its view is hidden rather than shown empty.
		assertEquals(View.GONE, shown(info, R.id.album_text));
		assertEquals("Another second of silence",
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	// Difference in names: the current row's pause, restart and stop (isCurrentIndex, setAutoResume).
	@Test
	public void currentRowPauseRestartStop() {
		row(activity, 0).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);

		// Item 16 pauses only the row being played; the controls switch back to play.
		select(0, 16);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(activity, R.id.play));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, so the change counts as a user seek; 5000 ms lies within the track,
		// whose total reads "0:10".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.pump();
		assertEquals(5000, service.getPosition());
		select(0, 18);
		// Item 18 restarts from the start, so both the service and the shown time go back to zero.
		assertEquals(0, service.getPosition());
		assertEquals("0:00", text(activity, R.id.time_current));

		select(0, 17);
		assertTrue(service.isStopped());
		// After item 17 stops the track, the title is cleared to an empty string, not set to "No
		// track".
		assertEquals("", text(activity, R.id.track_title));
	}
}
