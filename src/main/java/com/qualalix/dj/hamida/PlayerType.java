package com.qualalix.dj.hamida;

/**
 * How the audio player gets its media. STREAM (ordinal 0) is the default and is the value
 * sent as the PLAYER_TYPE extra 0.
 */
public enum PlayerType {
	/**
	 * Sent as ordinal 0, so a constant added before this one would change what 0 means.
	 */
	STREAM
}
