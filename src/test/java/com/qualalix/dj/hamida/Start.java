/*
 * Starts each activity that the app's manifest offers as a launcher entry point, under
 * Robolectric, and prints what it shows: its title, the title of every list row, the now-playing
 * track with its times, and which playback controls are visible. Each activity goes through
 * setup(), and then Host.pump is called before any view is read.
 */
package com.qualalix.dj.hamida;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start on its host, Robolectric: every launcher activity of the manifest is
 * started and set up, and what it shows is printed. Run with `mvn -B -ntp -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		// The query is limited to this app's package, so only its own launcher activities are
		// visited; if there are none, nothing is printed.
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// The intent is copied with an explicit class name, so each activity gets the same
			// MAIN/LAUNCHER intent a launcher would send.
			Activity activity = Robolectric.buildActivity(screen,
					new Intent(main).setClassName(host.app, info.activityInfo.name)).setup().get();
			host.pump();
			System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
			ViewGroup rows = Host.rows(activity);
			for (int i = 0; i < rows.getChildCount(); i++)
				System.out.println("  row " + i + ": " + text(rows.getChildAt(i), R.id.row_title));
			System.out.println("  now playing: " + text(activity, R.id.track_title) + "  "
					+ text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
			System.out.println("  controls: " + shown(activity, R.id.prev) + " " + shown(activity, R.id.play)
					+ " " + shown(activity, R.id.pause) + " " + shown(activity, R.id.next)
					+ " " + shown(activity, R.id.indicator_shuffle) + " " + shown(activity, R.id.indicator_repeat));
		}
	}

	private static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		// A missing view gives "-"; a found view that is not a TextView throws ClassCastException.
		return view == null ? "-" : ((TextView) view).getText().toString();
	}

	private static String shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		String name = activity.getResources().getResourceEntryName(id);
		// Hidden and absent controls show their resource name in parentheses, for example
		// "(pause)" when the pause button is not visible.
		return view != null && view.getVisibility() == View.VISIBLE ? name : "(" + name + ")";
	}
}
