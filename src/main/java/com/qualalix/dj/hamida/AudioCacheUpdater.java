/*
 * Runs on the IntentService worker thread, one request at a time. It prefers the cache map
 * AudioCacheService keeps in memory for the named file, else loads that file into a fresh map
 * (empty when no file exists yet). It then sets the key as completed, DOWNLOADED and at the given
 * path, saves the whole map, and broadcasts the outcome with the request's key, path and autoplay
 * extras.
 */
package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.qualalix.dj.hamida.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that marks a download as done in a cache file other than the active one
 * (SET_DOWNLOADED), saves that file, and reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.qualalix.dj.hamida.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.qualalix.dj.hamida.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.qualalix.dj.hamida.extra.KEY";
	private static final String EXTRA_PATH = "com.qualalix.dj.hamida.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.qualalix.dj.hamida.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//started with startForegroundService
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.syncNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and nothing is broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action;
		try {
			//the map in memory, else the one on disk (or a new one)
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			// A map from AudioCacheService is changed in place, so the in-memory copy sees the
			// update too; a loaded map lives only for this call.
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(null);
				try {
					cacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					//no file yet
				}
			}
			//mark downloaded
			cacheMap.setCompleted(key, true);
			cacheMap.setStatus(key, CacheState.DOWNLOADED);
			cacheMap.setPath(key, path);
			//save
			cacheMap.save(this, filename);
			action = "com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			// Covers a failed save and a corrupt file whose state name is unknown; the result is
			// still broadcast.
			action = "com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_KEY, key);
		result.putExtra(EXTRA_PATH, path);
		result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		// The autoplay intent is copied only when the request carried one.
		if (autoplayIntent != null) {
			result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
