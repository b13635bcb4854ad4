package com.qualalix.dj.hamida;

import java.util.Locale;

/**
 * Formats playback times for the time texts.
 */
public class TimeFormatter {

	/**
	 * Returns the time as "m:ss", or "h:mm:ss" from one hour up.
	 */
	public static String format(int millis) {
		// Fractions of a second are dropped: 3_725_999 ms gives "1:02:05", and 65_000 ms gives
		// "1:05".
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
