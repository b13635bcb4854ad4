/*
 * Fills Audio616346's track-info fields for one AudioItem after removing dialog 3 and calling
 * startBlinking, then shows dialog 2. A null TrackInfo blanks artist, album and year; the title
 * and description come from the item, and the Shoutcast field is set to an empty string.
 */
package com.qualalix.dj.hamida;

final class TrackInfoCallbackImpl
implements TrackInfoCallback {
    final Audio616346 outer;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio616346 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.startBlinking();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
