package com.qualalix.dj.hamida;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown in the track info dialog. A tag the file lacks is "".
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		// extractMetadata gives null for a missing tag. It becomes "" so the dialog can show every
		// field without checks.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
