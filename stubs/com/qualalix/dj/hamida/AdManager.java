package com.qualalix.dj.hamida;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad container as it is.
 */
public class AdManager {

	/**
	 * Would load a content ad into the container (which may be null); loads nothing.
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Would refresh an ad that may have expired; does nothing.
	 */
	public static void reset() {
	}
}
