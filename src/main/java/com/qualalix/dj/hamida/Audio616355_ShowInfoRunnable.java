/*
 * Shows the owner's track-info dialog for one item using only its title and description, with
 * artist, album, year and Shoutcast set to empty strings. Dialog 3 is removed and blinking stopped
 * first, and showingTrackInfo is set before showDialog(2).
 */
package com.qualalix.dj.hamida;

final class Audio616355_ShowInfoRunnable implements Runnable {
	final Audio616355 owner;
	final AudioItem item;

	Audio616355_ShowInfoRunnable(Audio616355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.clearTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
