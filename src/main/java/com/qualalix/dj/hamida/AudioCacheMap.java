package com.qualalix.dj.hamida;

import com.qualalix.dj.hamida.CacheItem.CacheState;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The cache map of one cache file: track URL (key) to cache item. Safe to use from any thread.
 */
public class AudioCacheMap {

	/**
	 * Listens to files deleted by the map.
	 */
	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	/**
	 * Shared default map; none is kept, so it stays null.
	 */
	static AudioCacheMap defaultMap;

	/**
	 * Called on every change of an item.
	 */
	volatile StatusListener itemCallback;

	/**
	 * Called when the map deletes a file.
	 */
	volatile FileDeleteListener mapCallback;

	private final Map<String, CacheItem> items = new HashMap<>();

	/**
	 * The listener may be null; notifyChanged() and the map work without it.
	 */
	public AudioCacheMap(FileDeleteListener mapCallback) {
		this.mapCallback = mapCallback;
	}

	/**
	 * Returns a copy of the item, or an empty entry; never null.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Callers get a copy, so changing it never touches the stored item outside the lock.
		return item != null ? copyOf(item) : CacheItem.empty();
	}

	/**
	 * Returns true if an item with the given key is in the map.
	 */
	public synchronized boolean isAvailable(String key) {
		return items.containsKey(key);
	}

	/**
	 * Returns true if the file of the given key has been downloaded.
	 */
	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.completed;
	}

	/**
	 * Returns the local path of the file of a key. A stored path (CacheItem.fileName) that is
	 * not a key is its own local path.
	 */
	public synchronized String getLocalPath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item.fileName != null ? item.fileName : "";
		}
		// An unknown key is taken to be a local path already, so it is returned as it stands; null
		// gives "".
		return key != null ? key : "";
	}

	/**
	 * Returns the state of the item, NONE for an unknown key.
	 */
	public synchronized CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	/**
	 * Sets the progress value of an item, created if absent.
	 */
	public void setProgress(String key, int progress) {
		CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			// A missing item counts as a change even when the value equals the default, so the
			// first call always creates the item and notifies.
			if (item == null || item.progress != progress) {
				item = itemFor(key);
				item.progress = progress;
				changed = item.state;
			}
		}
		// The listener runs after the lock is released, so it may call back into this map; a null
		// state means nothing changed and no call is made.
		notifyChanged(key, changed);
	}

	/**
	 * Sets the state of an item, created if absent.
	 */
	public void setStatus(String key, CacheState status) {
		CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item == null || item.state != status) {
				item = itemFor(key);
				item.state = status;
				changed = item.state;
			}
		}
		notifyChanged(key, changed);
	}

	/**
	 * Marks an item, created if absent, as downloaded or not.
	 */
	public void setCompleted(String key, boolean completed) {
		CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item == null || item.completed != completed) {
				item = itemFor(key);
				item.completed = completed;
				changed = item.state;
			}
		}
		notifyChanged(key, changed);
	}

	/**
	 * Sets the stored path of an item, created if absent.
	 */
	public void setPath(String key, String path) {
		CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item == null || !Objects.equals(item.fileName, path)) {
				item = itemFor(key);
				item.fileName = path;
				changed = item.state;
			}
		}
		notifyChanged(key, changed);
	}

	/**
	 * Returns the directory of the downloaded files, inside the app's cache directory (Android
	 * points java.io.tmpdir at it).
	 */
	public String getCacheDir() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Returns a new path in the cache directory for the file of the given key; no file exists
	 * there yet.
	 */
	public String getTempPath(String key) {
		// The hash code may be negative; toHexString gives its unsigned form, e.g. -1 gives
		// "ffffffff". A null key throws NullPointerException.
		String prefix = "audio_" + Integer.toHexString(key.hashCode()) + "_";
		// Counts up from the current time in milliseconds until a name is free; the file itself is
		// not created here.
		for (long n = System.currentTimeMillis(); ; n++) {
			File file = new File(getCacheDir(), prefix + n);
			if (!file.exists()) {
				return file.getPath();
			}
		}
	}

	/**
	 * Copies the items of the other map into this map; the other map's items win.
	 */
	public void merge(AudioCacheMap other) {
		// The other map is copied under its own lock before this lock is taken, so the two locks
		// are never held together.
		Map<String, CacheItem> copy = other.copyItems();
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * Writes all items to the cache file of that name in the app's files.
	 */
	public void save(Context context, String fileName) throws IOException {
		// The items are copied under the lock and written without it, so slow file I/O does not
		// block the other methods.
		Map<String, CacheItem> copy = copyItems();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			write(copy, out);
		} finally {
			out.close();
		}
	}

	private static void write(Map<String, CacheItem> copy, DataOutputStream out) throws IOException {
		// Layout: item count, then per item key, state name, completed, path and progress; read()
		// must read the fields in this order.
		out.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.completed);
			// writeUTF cannot take null, so a null path is written as "" and reads back as "", not
			// null.
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads the items that save() wrote to the cache file of that name into this map; throws
	 * FileNotFoundException when there is no such file.
	 */
	public void load(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			read(in);
		} finally {
			in.close();
		}
	}

	private void read(DataInputStream in) throws IOException {
		int count = in.readInt();
		// Items are collected first and added only after the whole file is read, so a truncated or
		// bad file throws and leaves this map unchanged.
		Map<String, CacheItem> read = new HashMap<>();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				item.state = CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// An unknown state name becomes an IOException, so callers handle one exception
				// type for a bad file.
				throw new IOException("unknown cache state", e);
			}
			item.completed = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
			read.put(key, item);
		}
		synchronized (this) {
			items.putAll(read);
		}
	}

	private synchronized Map<String, CacheItem> copyItems() {
		Map<String, CacheItem> copy = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), copyOf(entry.getValue()));
		}
		return copy;
	}

	/**
	 * Returns the item of the key, created if absent. Called with the lock held.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Tells the item listener of a change; a null state means no change.
	 */
	private void notifyChanged(String key, CacheState state) {
		StatusListener listener = itemCallback;
		if (state != null && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	private static CacheItem copyOf(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.completed = item.completed;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}
}
