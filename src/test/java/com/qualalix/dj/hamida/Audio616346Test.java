package com.qualalix.dj.hamida;

import static com.qualalix.dj.hamida.Host.bold;
import static com.qualalix.dj.hamida.Host.groupItem;
import static com.qualalix.dj.hamida.Host.idle;
import static com.qualalix.dj.hamida.Host.row;
import static com.qualalix.dj.hamida.Host.rows;
import static com.qualalix.dj.hamida.Host.shown;
import static com.qualalix.dj.hamida.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio616346 on its host: two asset tracks built straight from the resource arrays, played
 * through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616346Test {

	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	// The rows shown, a tapped row playing through AudioService, the controls following.
	@Test
	public void tappedRowPlaysAndControlsFollow() {
		Activity screen = host.open(Audio616346.class).get();
		assertEquals("Audio 616346", screen.getTitle().toString());
		assertEquals(2, rows(screen).getChildCount());
		assertEquals("Silence One", text(row(screen, 0), R.id.row_title));
		assertEquals("Silence Two", text(row(screen, 1), R.id.row_title));

		row(screen, 1).performClick();
		host.pump();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence Two", service.getCurrentItem().title);
		assertEquals("Silence Two", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		// The playing row is marked by bold text.
		assertTrue(bold(row(screen, 1)));
		assertEquals(View.VISIBLE, shown(screen, R.id.pause));
		assertEquals(View.GONE, shown(screen, R.id.play));

		host.click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, shown(screen, R.id.play));
		// Half a second into a pause the blinking current time is hidden.
		idle(500);
		assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));

		// Prev from the second track goes back to the first track and resumes playback.
		host.click(screen, R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals("Silence One", service.getCurrentItem().title);
		assertEquals("Silence One", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
	}

	// Differs from 42: the list is built straight from the arrays (no playlist manager), so its rows are
	// there before any service runs and the options menu has no refresh.
	@Test
	public void listBuiltFromArraysWithoutItsManager() {
		// Built with Robolectric directly, not through Host, so no pump runs: the two rows must
		// exist before any service answers.
		Activity screen = Robolectric.buildActivity(Audio616346.class).setup().get();
		assertEquals(2, rows(screen).getChildCount());
		// Passes when no service was started; only the playlist manager's start would fail it.
		for (Intent started : shadowOf(host.app).getAllStartedServices())
			assertFalse(started.getComponent().getClassName().equals(Audio616346_PlaylistManager.class.getName()));
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertNull(menu.findItem(R.id.refresh));
		// Share stays even though refresh is gone.
		assertNotNull(menu.findItem(R.id.share));
	}

	// Differs from 42: with no manager to reload it, a new screen joins the list the service plays on
	// connect (paused track shown, time blinking, play resumes that track).
	@Test
	public void newScreenJoinsThePlayingList() {
		Activity first = host.open(Audio616346.class).get();
		row(first, 1).performClick();
		host.pump();
		// Pausing first means the joining screen must show the paused state, not only the track.
		host.click(first, R.id.pause);

		Activity screen = host.open(Audio616346.class).get();
		assertEquals("Silence Two", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, shown(screen, R.id.play));
		assertEquals(View.GONE, shown(screen, R.id.pause));
		assertTrue(bold(row(screen, 1)));
		idle(500);
		assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));

		host.click(screen, R.id.play);
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Silence Two", service.getCurrentItem().title);
	}

	// Differs from 42: the repeat and shuffle modes kept in preferences go into the list built from the
	// arrays on a fresh start, so the last track's end starts the list again.
	@Test
	public void modesKeptInPreferencesReachTheBuiltList() {
		ActivityController<Audio616346> first = host.open(Audio616346.class);
		// Two taps on the repeat indicator cycle it to repeat-all; the toast after the second tap
		// confirms the mode.
		first.get().findViewById(R.id.indicator_repeat).performClick();
		first.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
		first.pause().stop().destroy();

		// A new Host gives a fresh start, so the modes can only come back from preferences.
		host = new Host();
		Activity screen = host.open(Audio616346.class).get();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// The menu's checks are set in onPrepareOptionsMenu, so it is called by hand before they
		// are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		row(screen, 1).performClick();
		host.pump();
		// Row 1 is the last of two tracks; a second past its end, repeat-all must have started the
		// list again.
		idle(Host.TRACK_MILLIS + 1000);
		host.pump();
		assertTrue(host.get(AudioService.class).isPlaying());
	}

	// Through this screen's own join (AssetInfoTask to TrackInfoCallbackImpl): an asset's track
	// info goes from dialog 3 to dialog 2, which shows its title and description.
	@Test
	public void assetTrackInfoShowsItsDialog() {
		Activity screen = host.open(Audio616346.class).get();
		// Group 6 is track info; true means the screen took the item.
		assertTrue(screen.onContextItemSelected(groupItem(screen, 0, 6)));
		host.pump();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(screen).getDialogById(3));
		// Dialog 2 is taken as the latest shown dialog.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The title and description views sit inside the dialog's scroll view.
		assertEquals("Silence One", text(info.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("One second of silence", text(info.findViewById(R.id.scrollview), R.id.description_text));
		assertEquals(View.VISIBLE, shown(info, R.id.description_text));
		assertEquals(View.GONE, shown(info, R.id.shoutcast_text));
	}
}
