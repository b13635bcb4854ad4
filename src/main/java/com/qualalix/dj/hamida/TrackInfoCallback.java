package com.qualalix.dj.hamida;

/**
 * Receives the tags of a file track on the main thread.
 */
interface TrackInfoCallback
{
	/**
	 * @param trackInfo the file's tags, or null when the file could not be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
