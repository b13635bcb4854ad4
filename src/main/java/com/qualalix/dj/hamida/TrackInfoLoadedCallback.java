/*
 * When track info arrives, fills the owner's fields: title and description come from the
 * AudioItem, and artist, album and year from the TrackInfo. It then rebuilds the now-playing text
 * and replaces dialog 3 with dialog 2.
 */
package com.qualalix.dj.hamida;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio616352 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio616352 audio616352, AudioItem ai) {
        owner = audio616352;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideLoadingDialog();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked as in
        // EmptyTrackInfoRunnable.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildNowPlayingText();
        owner.showingTrackInfo = true;
        owner.applyThemeColors();
        owner.showDialog(2);
    }
}
