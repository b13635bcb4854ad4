package com.qualalix.dj.hamida;

/**
 * One entry of the audio cache, kept per track URL.
 */
public class CacheItem {

	/**
	 * States of a cache entry: download states, and playback marks written by the screens.
	 */
	public enum CacheState {
		/**
		 * PLAYING to STOPPED are not set by downloads.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Current state of the entry.
	 */
	public CacheState state = CacheState.NONE;

	/**
	 * True when the file has been downloaded and is kept.
	 */
	public boolean completed;

	/**
	 * Stored path of the local file, or empty.
	 */
	public String fileName = "";

	/**
	 * Progress value of the entry (the saved position).
	 */
	public int progress;

	/**
	 * Returns an empty entry: no state, not downloaded, no file.
	 */
	public static CacheItem empty() {
		// A new object on every call, so a caller may change the entry it gets without touching
		// other entries.
		return new CacheItem();
	}
}
