/*
 * Fills the activity's track info from a TrackInfo lookup and shows the dialog. A null TrackInfo
 * gives empty artist, album and year, and the Shoutcast field is left empty for a later update.
 */
package com.qualalix.dj.hamida;

final class Audio616343_TrackInfoCallback implements TrackInfoCallback {
    final Audio616343 audio;
    final AudioItem item;

    Audio616343_TrackInfoCallback(Audio616343 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // old progress dialog no longer required. get rid of it.
        this.audio.removeDialog(3);

        this.audio.stopTitleBlink();

        this.audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";// not received yet from shoutcast
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;

        // The blink restarts only after the views have been updated with the new values.
        this.audio.startTitleBlink();
        // show the track info dialog
        this.audio.showDialog(2);
    }
}
