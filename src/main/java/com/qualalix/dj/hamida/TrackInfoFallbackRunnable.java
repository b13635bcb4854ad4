/*
 * Runnable that closes dialog 3, fills the activity's info fields from the AudioItem alone and
 * then shows dialog 2.
 */
package com.qualalix.dj.hamida;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio616358 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio616358.access$5300(activity);
        Audio616358.access$5500(activity);
        activity.infoItemName = item.name;
        // Title, artist, album and comment get empty strings rather than null, as no tag data is
        // available here.
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoItemDescription = item.description;
        Audio616358.access$5100(activity);
        
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }

    final Audio616358 activity;
    final AudioItem item;
}
