/*
 * Shows dialog 2 for the item with only its title and description set, blanking artist, album,
 * year and shoutcast, in place of a lookup result.
 */
package com.qualalix.dj.hamida;

/**
 * Track info lookup fallback callback that shows the track info dialog
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio616351 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio616351 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopPlaybackToUpdateTrackInfo();
        // Unlike the lookup callback, this prepares the preview UI before any track info fields
        // are set.
        owner.prepareTrackInfoPreviewUi_();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoCoverArtIfNeeded();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
