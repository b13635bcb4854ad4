package com.qualalix.dj.hamida;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and the player state.
 * It is made by a PlaylistBuilder, either from a screen's four resource arrays or by a playlist
 * manager that expands it, and is stored and read back by a PlaylistLoader.
 */
public class Playlist {

	/** Whether the track order is shuffled. */
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** What happens at the end of a track or of the list. */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** How the playlist was made. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the current index moves on. */
	public enum AdvanceReason {
		/** The user asked for the next track. */
		MANUAL
	}

	/**
	 * Shared by all playlists; shuffle() is its only user.
	 */
	private static final Random random = new Random();

	/** Owner identity: the class name of the screen that made the playlist. */
	public String id;
	/** Asset folder the asset tracks' URLs are relative to; empty or null for the assets root. */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The tracks, in playing order. */
	public List<AudioItem> items = new ArrayList<AudioItem>();

	// Metadata that the playlist managers carry over to an expanded playlist.
	public String name;
	public String description;
	public String author;
	public String imageUrl;
	public String category;
	public String annotation;
	public String type;
	public String contentType;
	public String language;
	public int version;
	public int flags;
	public long createdAt;
	public Bundle options;
	public Bundle settings;
	public Bundle metadata;
	public Bundle extras;
	public Bundle attributes;
	public String[] fileUrls;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	/** Index of the current track, -1 for none. */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * True when the track types name a remote file or a live stream, so the playlist contains
	 * references to external files and is made by its playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// Entries beyond the shorter of the two arrays are ignored.
		for (int i = 0; i < files.length && i < trackTypes.length; i++) {
			if (AudioItem.AudioSource.fromType(trackTypes[i]) != AudioItem.AudioSource.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Called before playlists are compared; there is no shared state to prepare. */
	public static void ensureInitialized() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The URL of the track at index. */
	public String getUrl(int index) {
		// Unlike getItem, this throws NullPointerException for an out-of-range index.
		return getItem(index).url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** The track at the current index, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** True when index is the current index. */
	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** Index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compared by identity, so of two equal tracks the very one given is found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first track with this URL, or -1. */
	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/** Puts the tracks in a new random order; the current track stays current. */
	public void shuffle() {
		// Held by reference so its new index can be found after the shuffle. With no current
		// track, the index is left as it was.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			currentIndex = indexOf(current);
		}
	}

	/** Moves the current index to the next track, after the last one back to the first. */
	public void advance(AdvanceReason reason) {
		if (!items.isEmpty()) {
			// From -1 (no current track) this goes to 0. With three tracks, 2 wraps to 0. The
			// reason and RepeatMode play no part.
			currentIndex = (currentIndex + 1) % items.size();
		}
	}

	/** Moves the current index to the previous track, before the first one to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			// From 0 or -1 this goes to the last index, for example 2 with three tracks.
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
	}

	/**
	 * True when other is the same logical playlist (same owner and folder): a list, its reloaded
	 * copy and its expansion all match. False for null.
	 */
	public boolean matches(Playlist other) {
		// Tracks are not compared here; hasSameOrder does that.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
	}

	/** True when o is this very object. */
	public boolean isEqualTo(Object o) {
		return this == o;
	}

	/** True when other is this list or holds the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		// The size check comes first, so the per-index loop cannot run past the other list.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a Playlist. A screen sets the folder, adds its resource arrays with withTracks() and
	 * sets the modes and id; a playlist manager starts from the old playlist's id and folder and
	 * adds the arrays with addTracks(). cancel() may be called from another thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Tracks the playlist starts with; addTracks() appends to them. */
		public List<AudioItem> items = new ArrayList<AudioItem>();

		// Metadata carried over to the built playlist.
		public String name;
		public String description;
		public String author;
		public String imageUrl;
		public String category;
		public String annotation;
		public String type;
		public String contentType;
		public String language;
		public int version;
		public int flags;
		public long createdAt;
		public Bundle options;
		public Bundle settings;
		public Bundle metadata;
		public Bundle extras;
		public Bundle attributes;
		public String[] fileUrls;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		/**
		 * Volatile because cancel() may be called from another thread while tracks are added.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** A builder for a screen; withTracks() is given the context for the resources. */
		public PlaylistBuilder(Context context) {
		}

		/** A builder for a playlist manager, keeping the old playlist's id and folder. */
		public PlaylistBuilder(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		/** Adds the tracks of the four index-aligned string arrays of the resources. */
		public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			// The four arrays are paired by index, so their entries must be in the same order in
			// the resources.
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId),
					resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId),
					resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per index of the four arrays, whose entries must line up. Stops early
		 * when cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Once cancelled, nothing is added. RUNNING may be entered again, so addTracks() can
			// be called more than once.
			if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
				return this;
			}
			// Built on a copy and swapped in at the end; tracks added before a cancel are still
			// kept.
			List<AudioItem> tracks = new ArrayList<AudioItem>(items);
			// Only files bounds the loop, so a shorter titles, descriptions or trackTypes array
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i],
						AudioItem.AudioSource.fromType(trackTypes[i])));
			}
			items = tracks;
			return this;
		}

		/** The playlist, with no current track; null when cancelled. */
		public Playlist build() {
			// Null once cancelled, even if every track was added.
			if (!moveTo(PlaylistLoader.LoaderState.DONE)) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The track list is copied, but the Bundles and arrays below are shared with the
			// builder.
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.annotation = annotation;
			playlist.type = type;
			playlist.contentType = contentType;
			playlist.language = language;
			playlist.version = version;
			playlist.flags = flags;
			playlist.createdAt = createdAt;
			playlist.options = options;
			playlist.settings = settings;
			playlist.metadata = metadata;
			playlist.extras = extras;
			playlist.attributes = attributes;
			playlist.fileUrls = fileUrls;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Nothing added or built yet. */
		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/** Tracks added, not built yet. */
		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** The playlist has been built. */
		public boolean isDone() {
			return state == PlaylistLoader.LoaderState.DONE;
		}

		/** Moves to the next state unless cancelled. */
		private boolean moveTo(PlaylistLoader.LoaderState next) {
			// CANCELLED is never left through moveTo, so steps after a cancel do nothing.
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}
	}

	/**
	 * Stores a playlist as JSON in the app's private files and reads it back. load() reads the
	 * file and its save time, getPlaylist() then makes the playlist. Another thread cancels a
	 * load by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile because another thread cancels a load by setting it.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		/** A loader that reads a stored playlist. */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * Reads the stored file and its save time. Returns early when cancelled.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String fileName) throws IOException {
			// A cancel before the load leaves json unset and the state CANCELLED.
			if (!moveTo(LoaderState.RUNNING)) {
				return;
			}
			try {
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
				try {
					char[] buffer = new char[4096];
					int count;
					// Cancel is checked between reads of up to 4096 chars.
					while (state != LoaderState.CANCELLED && (count = reader.read(buffer)) != -1) {
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
				// A cancelled load returns without an error and leaves json unset, so
				// getPlaylist() cannot follow it.
				if (state == LoaderState.CANCELLED) {
					return;
				}
				try {
					json = new JSONObject(text.toString());
					// A file without a timestamp is treated as a bad file.
					timestamp = json.getLong("timestamp");
				} catch (JSONException e) {
					throw new IOException("Bad playlist file " + fileName, e);
				}
			} catch (IOException e) {
				// The state is set before rethrowing, so callers can check hasFailed() as well; it
				// stays CANCELLED if a cancel came first.
				moveTo(LoaderState.FAILED);
				throw e;
			}
			moveTo(LoaderState.DONE);
		}

		/** The playlist read by load(). */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				Playlist loaded = new Playlist();
				// Needs a completed load(); json is null before one.
				loaded.id = optString(json, "id");
				loaded.folder = optString(json, "folder");
				String source = optString(json, "source");
				// Names go through valueOf, so an unknown stored name raises
				// IllegalArgumentException and is reported as a bad file.
				loaded.source = source != null ? PlaylistSource.valueOf(source) : null;
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(optString(track, "title"),
							optString(track, "description"), optString(track, "url"),
							AudioItem.AudioSource.valueOf(track.getString("type")));
					item.artist = optString(track, "artist");
					item.album = optString(track, "album");
					item.year = optString(track, "year");
					loaded.items.add(item);
				}
				// The stored index is used as is, with no range check.
				loaded.currentIndex = json.getInt("currentIndex");
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file", e);
			}
		}

		/** Writes the playlist and the current time to the file, replacing it. */
		public void save(Context context, String fileName) throws IOException {
			// The result is not checked, so a cancelled loader still saves and its state stays
			// CANCELLED.
			moveTo(LoaderState.RUNNING);
			try {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				JSONArray tracks = new JSONArray();
				try {
					json.put("timestamp", now);
					json.put("id", playlist.id);
					json.put("folder", playlist.folder);
					// put() with a null value removes the key, so a null source, id or folder is
					// absent from the file and reads back as null.
					json.put("source", playlist.source != null ? playlist.source.name() : null);
					json.put("shuffleMode", playlist.shuffleMode.name());
					json.put("repeatMode", playlist.repeatMode.name());
					json.put("playerState", playlist.playerState.name());
					json.put("currentIndex", playlist.currentIndex);
					for (AudioItem item : playlist.items) {
						JSONObject track = new JSONObject();
						track.put("title", item.title);
						track.put("description", item.description);
						track.put("url", item.url);
						track.put("artist", item.artist);
						track.put("album", item.album);
						track.put("year", item.year);
						track.put("type", item.type.name());
						tracks.put(track);
					}
					json.put("items", tracks);
				} catch (JSONException e) {
					throw new IOException("Cannot store playlist " + fileName, e);
				}
				// MODE_PRIVATE without MODE_APPEND replaces the old contents.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Updated only after a full write, and equal to the value stored in the file.
				timestamp = now;
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
			moveTo(LoaderState.DONE);
		}

		/** Moves to the next state unless cancelled. */
		private boolean moveTo(LoaderState next) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/** The string under key, or null when it is absent. */
		private static String optString(JSONObject object, String key) {
			// isNull is true for a missing key and for JSON null, so both give null rather than
			// the string "null".
			return object.isNull(key) ? null : object.optString(key);
		}
	}
}
