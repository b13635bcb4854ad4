/*
 * Fills the owner's track-info fields for one item from a loaded TrackInfo, then shows dialog 2.
 * The steps run in the same order as the title-only runnable: remove dialog 3, stop blinking,
 * clear the views, set the fields, refresh, then show.
 */
package com.qualalix.dj.hamida;

final class Audio616355_TrackInfoCallback implements TrackInfoCallback {
	final Audio616355 owner;
	final AudioItem item;

	Audio616355_TrackInfoCallback(Audio616355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.clearTrackInfoViews();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year instead of null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
