/*
 * Fills the owner's track info fields from a lookup result and the item, then replaces dialog 3
 * with dialog 2 to show them.
 */
package com.qualalix.dj.hamida;

/**
 * Track info lookup callback that shows the track info dialog
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio616351 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio616351 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopPlaybackToUpdateTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track never show
        // through.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, and title and description always come from the item,
        // not the lookup.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoCoverArtIfNeeded();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoPreviewUi_();
        owner.showDialog(2);
    }
}
