package com.qualalix.dj.hamida;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes, for tinting the music controls like the toolbar.
 */
public class ThemeUtils {

	/**
	 * Returns the resource id a theme attribute of the context points at, or 0 when the theme
	 * does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are followed, so the id is that of the final resource. A literal value, such
		// as a raw colour, has resourceId 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/**
	 * Returns the context's theme with the given style applied over it.
	 */
	public static Resources.Theme getTheme(Context context, int styleRes) {
		// This is a new theme copied from the context's, so the context's own theme is left
		// unchanged.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		// force true lets the style override attributes the theme already sets.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/**
	 * Returns the primary text colour of the theme, used for text and icons; white when unset.
	 */
	public static int getTextColor(Resources.Theme theme) {
		return readColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * Returns the secondary text colour of the theme, the dimmer one for inactive indicators, or
	 * the active colour when the theme has none.
	 */
	public static int getInactiveColor(Resources.Theme theme, int activeColor) {
		return readColor(theme, android.R.attr.textColorSecondary, activeColor);
	}

	/**
	 * Returns the colour a theme attribute of the context holds, or 0 when unset.
	 */
	public static int resolveColor(Context context, int attr) {
		return readColor(context.getTheme(), attr, 0);
	}

	private static int readColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
		// For a colour state list this is its default colour.
		int color = array.getColor(0, defaultColor);
		// The array must not be used after recycle, so the colour is read first.
		array.recycle();
		return color;
	}
}
