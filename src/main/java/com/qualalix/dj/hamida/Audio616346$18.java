/*
 * Fills the track-info fields from the AudioItem alone, with the same steps as
 * TrackInfoCallbackImpl given a null TrackInfo: it removes dialog 3, starts blinking, blanks
 * artist, album, year and Shoutcast, and shows dialog 2.
 */
package com.qualalix.dj.hamida;

final class TrackInfoRunnable
implements Runnable {
    final Audio616346 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio616346 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.startBlinking();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
