/*
 * Shows the track info dialog using only the item's title and description. Artist, album, year and
 * Shoutcast fields are cleared so that values from an earlier track are not shown.
 */
package com.qualalix.dj.hamida;

final class Audio616343_ShowInfoRunnable implements Runnable {
    final Audio616343 audio;
    final AudioItem item;

    Audio616343_ShowInfoRunnable(Audio616343 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // old progress dialog no longer required. get rid of it.
        this.audio.removeDialog(3);

        // Stopping before starting restarts the title blink, even if it was already running.
        this.audio.stopTitleBlink();
        this.audio.startTitleBlink();

        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // show the track info dialog
        this.audio.showDialog(2);
    }
}
