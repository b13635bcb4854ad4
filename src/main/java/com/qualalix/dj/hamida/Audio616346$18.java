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
        this.outer.dismissProgressDialog();
        // Unlike the callback path, the dialog is prepared before the fields are filled in;
        // populateTrackInfoViews still runs before showDialog(2).
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.populateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
