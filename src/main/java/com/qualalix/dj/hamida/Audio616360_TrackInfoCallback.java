/*
 * Called with looked-up track details for one AudioItem; it dismisses Audio616360's pending
 * dialog, stops the blinking and opens the track info dialog. Title and description always come
 * from the item, and artist, album and year from trackInfo when present.
 */
package com.qualalix.dj.hamida;

final class Audio616360_TrackInfoCallback implements com.qualalix.dj.hamida.TrackInfoCallback {

    Audio616360_TrackInfoCallback(com.qualalix.dj.hamida.Audio616360 activity, com.qualalix.dj.hamida.AudioItem item) {
        owner = activity;
        this.item = item;
    }

    ///////////////////////////////////
    // Implementation of TrackInfoCallback

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio616360.DialogId.getTrackInfoPending);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null trackInfo counts as no data: the three fields become empty strings, so values
        // from an earlier track are overwritten.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets the stored scroll offset for the newly shown info.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio616360.DialogId.trackInfo);
    }

    final com.qualalix.dj.hamida.Audio616360 owner;
    final com.qualalix.dj.hamida.AudioItem item;
}
