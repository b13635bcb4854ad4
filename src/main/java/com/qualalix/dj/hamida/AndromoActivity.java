package com.qualalix.dj.hamida;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: applies the theme, has the screen set its content view, and sets
 * up the action bar with the screen's title and the Up link to its parent screen.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Answers theme questions for the screens.
	 */
	public static class ActivityThemeHelper {

		/**
		 * Returns true when the named theme family is the one the platform gives this context:
		 * "material" from API 21 on.
		 */
		public boolean isParentReachable(Context context, String themeName) {
			return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window colour is set before setContentView and only when the screen opts in through
		// getHandleCustomWindowColor.
		super.onCreate(savedInstanceState);
		// The screen's own window colour is taken from the theme only when the screen asks for it.
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, android.R.attr.colorPrimaryDark));

		// The content view is set before the action bar is read, so getActionBar sees the bar the
		// layout and theme provide.
		setContentView();

		if (isToolbarEnabled()) {
			ActionBar actionBar = getActionBar();
			// A theme with no action bar gives null here, and the title and Up setup are then
			// skipped.
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(true);
				// Up shows only for a detail or parent-reachable screen whose parent class name
				// resolves.
				actionBar.setDisplayHomeAsUpEnabled(isUpEnabled());
			}
		}
	}

	/**
	 * Sets the screen's content view.
	 */
	protected abstract void setContentView();

	/**
	 * Returns the screen type reported to analytics.
	 */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Returns the screen title reported to analytics; it has no side effects.
	 */
	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Returns the fully qualified class names of the parent screens, first choice first.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Returns true for a detail screen, which shows a parent link on the action bar.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns true when the screen shows the action bar.
	 */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns true when the base should colour the window from the theme.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns true when the parent screen can be reached.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Sets the action bar title.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Finishes the options menu after the screen has inflated its own items.
	 * @return the given show flag
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The base call's return value is dropped; the caller's show flag alone decides whether
		// the menu appears.
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here only when Up is enabled; otherwise the platform's default handling
		// runs.
		if (item.getItemId() == android.R.id.home && isUpEnabled()) {
			Intent intent = new Intent(this, getParentClass());
			// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance, delivering the
			// intent to it, and drops the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// This screen is finished as well, so Back does not return to it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called once the ads may be loaded after a delay; nothing in this app delays them, so the
	 * base never calls it.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called when the toolbar colours are taken from an image swatch (-1 for none); this app has
	 * no toolbar image, so the base never calls it.
	 */
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
	}

	/**
	 * Returns the object to keep across a configuration change; none here.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Routed through the custom hook so subclasses override one method; it gives null unless
		// overridden.
		return onRetainCustomNonConfigurationInstance();
	}

	private boolean isUpEnabled() {
		// Both conditions are needed: a detail screen whose parent names all fail to load still
		// gets no Up.
		return (isDetailActivity() || isParentReachable()) && getParentClass() != null;
	}

	/**
	 * Returns the first parent screen class that exists, or null.
	 */
	private Class<?> getParentClass() {
		// Names are tried in order, and the first that loads wins. An empty array gives null.
		for (String name : getParentClassNamesArray()) {
			try {
				// Class.forName also initializes the class it loads.
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// try the next name
			}
		}
		return null;
	}
}
