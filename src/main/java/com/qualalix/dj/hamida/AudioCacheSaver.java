package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the cache map kept by AudioCacheService.putCacheMap to its
 * cache file in the app's files, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.qualalix.dj.hamida.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Runs on every start, before the intent is queued, since a service started with
	 * startForegroundService must call startForeground soon after.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//started with startForegroundService
		startForeground(R.id.audio_cache_saver_notification, syncNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The quiet notification that the cache's foreground services show while they write a file.
	 */
	static Notification syncNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR is the default; only a completed save turns it into SAVED, so a name with no map
		// kept also reports ERROR.
		String action = "com.qualalix.dj.hamida.AudioCacheSaver.broadcast.ERROR";
		// Only a map still held by AudioCacheService is saved; nothing is loaded from disk here.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap != null) {
			try {
				cacheMap.save(this, filename);
				action = "com.qualalix.dj.hamida.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				//reported as ERROR
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is sent back so receivers can tell which save finished.
		result.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
