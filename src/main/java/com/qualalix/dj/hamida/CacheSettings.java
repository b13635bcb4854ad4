package com.qualalix.dj.hamida;

/**
 * Settings of the audio cache: downloaded files are kept, and queued items are downloaded.
 */
public class CacheSettings {

	/**
	 * Both settings are constants, so both getters always return true.
	 */
	private static final boolean CACHE_ENABLED = true;

	private static final boolean AUTO_DOWNLOAD = true;

	/**
	 * Returns true if downloaded files are kept in the cache.
	 */
	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	/**
	 * Returns true if queued items are downloaded automatically.
	 */
	public static boolean isAutoDownload() {
		return AUTO_DOWNLOAD;
	}
}
