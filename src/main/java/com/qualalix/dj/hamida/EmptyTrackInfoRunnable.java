/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then rebuilds the now-playing text and replaces dialog 3 with dialog 2.
 */
package com.qualalix.dj.hamida;

final class EmptyTrackInfoRunnable implements Runnable {

    final Audio616352 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio616352 audio616352, AudioItem ai) {
        owner = audio616352;
        item = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideLoadingDialog();
        owner.applyThemeColors();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildNowPlayingText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
