package com.qualalix.dj.hamida;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track out to shared storage, registers it with the media store and makes it the
 * default ringtone, notification sound or alarm sound. Answers with a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.qualalix.dj.hamida.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = (AudioItem)intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// The action stays ERROR unless both the copy and the setting succeed.
		String action = PREFIX + "ERROR";
		try {
			Uri uri = copyOut(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = PREFIX + "RINGTONE_SET";
		} catch (IOException | SecurityException e) {
			// SecurityException comes from setting the default without permission to write system
			// settings.
			Log.e(TAG, "Unable to set sound of type " + type, e);
		}

		Intent result = new Intent(action);
		// Because the intent carries a category, only filters that list CATEGORY_DEFAULT receive
		// it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into the shared folder for the sound type and adds it to the media store
	 * as a sound of that type. Before API 29 the file is written by path and an earlier entry for
	 * the same file is replaced; from API 29 on the media store makes the file.
	 * @return the content URI of the copy
	 */
	private Uri copyOut(AudioItem item, String folder, int type) throws IOException {
		// The copy is named after the URL's last path segment.
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the name's extension and may be null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		// From API 29 the entry is inserted first and the file is written through its URI.
		// RELATIVE_PATH places it in the sound type's folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("The media store did not take " + name);
			try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
				copy(in, out);
			} catch (IOException e) {
				// An entry without its file would be offered as a broken sound
				resolver.delete(uri, null, null);
				throw e;
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
			// An existing folder is fine. If the folder cannot be made, the FileOutputStream below
			// throws.
			dir.mkdirs();
			File file = new File(dir, name);
			try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			// Any earlier entry for the same path is dropped, so setting the same track twice
			// leaves one entry.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			// The entry is inserted only after the file is complete, so the media store never
			// lists a partial copy.
			uri = resolver.insert(contentUri, values);
			if (uri == null)
				throw new IOException("The media store did not take " + path);
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}

	/**
	 * Opens the track: an asset under the playlist folder, the cached copy of a remote track, or
	 * the remote track itself.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);

		File cached = AudioService.getCachedFile(item.url);
		// A cached copy is used before the network.
		return cached != null ? new FileInputStream(cached) : new URL(item.url).openStream();
	}

	/**
	 * Returns the shared folder for the sound type.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			// Every other type, TYPE_RINGTONE included, goes to the ringtones folder.
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
