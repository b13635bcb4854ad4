package com.qualalix.dj.hamida;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file bundled in the assets, a downloadable remote file or a live
 * stream. Parcelable, so it can be kept across rotation and sent in intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, read from the playlist's track type strings "asset", "remote"
	 * and "live".
	 */
	public enum AudioSource {
		/** A file bundled under the assets, in the playlist folder. */
		ASSET,
		/** A downloadable audio file at an http(s) URL. */
		REMOTE,
		/** A live stream URL. */
		LIVE;

		/** True for a live stream, which has no file to cache or copy. */
		public boolean isLive() {
			return this == LIVE;
		}

		/** The source named by a track type string of the resource arrays. */
		static AudioSource fromType(String trackType) {
			// Locale.US keeps the upper-casing the same on every device; under a Turkish locale
			// "live" would not become "LIVE". An unknown type throws IllegalArgumentException.
			return valueOf(trackType.toUpperCase(Locale.US));
		}
	}

	/** The item that stands for "no item"; it matches nothing. */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, AudioSource.ASSET);

	public String title;
	public String description;
	/** File name relative to the playlist folder for an asset, otherwise the URL. */
	public String url;
	public String artist;
	public String album;
	public String year;
	public AudioSource type;

	AudioItem(String title, String description, String url, AudioSource type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/** The shared empty item, which is the same as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both items are given and name the same track; b may be null. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** True when the other item names the same track (the same URL). */
	public boolean isSameAs(AudioItem other) {
		// Tracks match by URL alone; title and type are not compared, and a null URL never
		// matches.
		return other != null && url != null && url.equals(other.url);
	}

	/** True for a remote file that can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == AudioSource.REMOTE;
	}

	/** True for a file bundled in the app assets. */
	public boolean isAsset() {
		return type == AudioSource.ASSET;
	}

	/** True when the URL is a network address (a remote file or a live stream). */
	public boolean isRemote() {
		// LIVE counts as remote though it is not cacheable.
		return type != AudioSource.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel; type must not be null, as
		// its name() is written.
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads give title, description
			// and url in the order written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					AudioSource.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
