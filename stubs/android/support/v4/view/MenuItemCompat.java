package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, with its one-letter methods: b expands the
 * item's collapsible action view (the refresh spinner of the menu), a collapses it.
 */
public class MenuItemCompat {

	/**
	 * Shows the item's action view; false when it has none.
	 */
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	/**
	 * Hides the item's action view; false when it has none.
	 */
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
