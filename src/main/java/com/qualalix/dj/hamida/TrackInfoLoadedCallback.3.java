/*
 * Callback that receives fetched TrackInfo, closes dialog 3, fills the activity's info fields from
 * it and the AudioItem, and shows dialog 2.
 */
package com.qualalix.dj.hamida;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio616358 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio616358.access$5300(activity);
        activity.infoItemName = item.name;
        // A null TrackInfo still opens the dialog, with empty title, artist and album; the comment
        // is cleared either way.
        if (trackInfo != null) {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoItemDescription = item.description;
        Audio616358.access$5100(activity);
        activity.infoDialogRequested = true;
        Audio616358.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio616358 activity;
    final AudioItem item;
}
