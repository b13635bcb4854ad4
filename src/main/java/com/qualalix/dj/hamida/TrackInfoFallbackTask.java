package com.qualalix.dj.hamida;

final class TrackInfoFallbackTask implements Runnable {
  final Audio616356 owner;
  final AudioItem item;

  TrackInfoFallbackTask(Audio616356 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void run() {
    owner.removeDialog(3); // working dialog
    Audio616356.access$5300(owner);
    Audio616356.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio616356.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2); // track info dialog
  }
}
