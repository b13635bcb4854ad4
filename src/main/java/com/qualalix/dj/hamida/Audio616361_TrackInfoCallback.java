/*
 * Replaces dialog 3 with dialog 2 on the owner, taking title and description from the item and
 * artist, album and year from the TrackInfo result.
 */
package com.qualalix.dj.hamida;

final class Audio616361_TrackInfoCallback implements TrackInfoCallback {

	Audio616361_TrackInfoCallback(Audio616361 paramAudio616361, AudioItem paramAudioItem) {
		outer = paramAudio616361;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.infoTitle = item.title;
		// A null result leaves artist, album and year empty, so only title and description come
		// through.
		if (trackInfo != null)  {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.startRefreshAnimation();
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio616361 outer;
}
