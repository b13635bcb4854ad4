package com.qualalix.dj.hamida;

import android.content.Context;

/**
 * Application facts the screens show.
 */
public class AppUtils {

	/**
	 * Returns the string resource id of the application label, or 0 when the label is not a
	 * resource.
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Returns the application name: the given string resource, or the package manager's label
	 * when there is none.
	 */
	public static String getAppName(Context context, int resId) {
		// An id of 0 means the label is not a resource, so the package manager's label is used
		// instead.
		if (resId > 0)
			return context.getString(resId);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
