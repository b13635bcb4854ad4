/*
 * Fills the owner's info fields from the item alone, with artist, album, year and Shoutcast empty,
 * then refreshes the list and opens the info dialog.
 */
package com.qualalix.dj.hamida;

final class Audio616361_ShowInfoRunnable implements Runnable {

	Audio616361_ShowInfoRunnable(Audio616361 paramAudio616361, AudioItem paramAudioItem) {
		outer = paramAudio616361;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.startRefreshAnimation();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.refreshList();
		// Flag set before showDialog, after refreshList has run with the new fields.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio616361 outer;
}
