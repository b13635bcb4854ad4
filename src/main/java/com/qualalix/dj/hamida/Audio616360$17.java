package com.qualalix.dj.hamida;

/**
 * Fills the activity's track-info fields and shows dialog 2 once lookup ends. Dialog 3 is removed
 * first.
 */
final class Audio616360$17 implements com.qualalix.dj.hamida.TrackInfoCallback {

    Audio616360$17(com.qualalix.dj.hamida.Audio616360 activity, com.qualalix.dj.hamida.AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    ///////////////////////////////////
    // Implementation of TrackInfoCallback

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(Audio616360.DialogId.getTrackInfoPending);
        this$0.stopBlinking();
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // nulls.
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audio616360.DialogId.trackInfo);
    }

    final com.qualalix.dj.hamida.Audio616360 this$0;
    final com.qualalix.dj.hamida.AudioItem item;
}
