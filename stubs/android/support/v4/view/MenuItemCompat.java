package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat: expandActionView shows the item's collapsible
 * action view (the refresh spinner of the menu), collapseActionView hides it.
 */
public class MenuItemCompat {

	/**
	 * Shows the item's action view; false when it has none.
	 */
	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	/**
	 * Hides the item's action view; false when it has none.
	 */
	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
