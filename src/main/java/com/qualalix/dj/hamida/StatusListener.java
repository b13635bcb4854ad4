package com.qualalix.dj.hamida;

/**
 * Listens to status changes of cache items.
 */
public interface StatusListener {

	/**
	 * Called when an item of the cache has changed.
	 */
	void onStatusChanged(String key, CacheItem.CacheState status);
}
