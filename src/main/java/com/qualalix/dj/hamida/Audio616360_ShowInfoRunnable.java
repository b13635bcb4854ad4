/*
 * Replaces Audio616360's pending-info dialog with its track info dialog filled only from the
 * AudioItem. Title and description come from the item, while artist, album, year and shoutcast
 * fields are set to empty strings so nothing from an earlier track remains. showingTrackInfo is
 * set to true before showDialog is called.
 */
package com.qualalix.dj.hamida;

final class Audio616360_ShowInfoRunnable implements Runnable {

    Audio616360_ShowInfoRunnable(com.qualalix.dj.hamida.Audio616360 activity, com.qualalix.dj.hamida.AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio616360.DialogId.getTrackInfoPending);
        com.qualalix.dj.hamida.Audio616360.access$5300(owner);
        com.qualalix.dj.hamida.Audio616360.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.qualalix.dj.hamida.Audio616360.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio616360.DialogId.trackInfo);
    }

    final com.qualalix.dj.hamida.Audio616360 owner;
    final com.qualalix.dj.hamida.AudioItem item;
}
