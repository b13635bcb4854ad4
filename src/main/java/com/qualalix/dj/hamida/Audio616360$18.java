package com.qualalix.dj.hamida;

/**
 * Shows dialog 2 with only the item's title and description, leaving every lookup-derived field
 * empty.
 */
final class Audio616360$18 implements Runnable {

    Audio616360$18(com.qualalix.dj.hamida.Audio616360 activity, com.qualalix.dj.hamida.AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this$0.removeDialog(Audio616360.DialogId.getTrackInfoPending);
        // Here access$5500 runs before the fields are set, while the other callback runs it after
        // showingTrackInfo.
        com.qualalix.dj.hamida.Audio616360.access$5300(this$0);
        com.qualalix.dj.hamida.Audio616360.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        com.qualalix.dj.hamida.Audio616360.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audio616360.DialogId.trackInfo);
    }

    final com.qualalix.dj.hamida.Audio616360 this$0;
    final com.qualalix.dj.hamida.AudioItem item;
}
