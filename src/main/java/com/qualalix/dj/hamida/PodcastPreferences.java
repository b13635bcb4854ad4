package com.qualalix.dj.hamida;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
	/**
	 * Preference key holding the name of a PlayerType.
	 */
	private static final String KEY_PLAYER_TYPE = "player_type";

	/**
	 * Returns the player type stored in the preferences, or STREAM when none (or a name this
	 * version does not know) is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, null);
		// Names are compared instead of calling valueOf, so a null or unknown stored name falls
		// back to STREAM rather than throwing.
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name))
				return type;
		}
		return PlayerType.STREAM;
	}
}
