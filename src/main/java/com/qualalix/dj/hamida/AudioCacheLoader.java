package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads a cache file from the app's files into a cache map, keeps the map with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.qualalix.dj.hamida.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.qualalix.dj.hamida.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		// The name labels the service's worker thread.
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra gives a null filename, which is still passed to load and echoed back.
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		try {
			// A new map is made per request. Intents are handled one at a time on the worker
			// thread, so loads from this service never overlap.
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.load(this, filename);
			//keep the map for the cache service
			AudioCacheService.putCacheMap(filename, cacheMap);
			// putCacheMap runs only after load returns, so no map is stored for a failed load.
			action = "com.qualalix.dj.hamida.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.qualalix.dj.hamida.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.qualalix.dj.hamida.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and merge flag are echoed back so receivers can match the reply to their
		// request. The flag is false when the request lacks it.
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		// Sent through LocalBroadcastManager, so only receivers in this process see it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
