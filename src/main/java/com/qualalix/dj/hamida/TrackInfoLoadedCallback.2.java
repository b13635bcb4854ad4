package com.qualalix.dj.hamida;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio616356 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio616356 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes the working dialog before the track info dialog is shown below.
    owner.removeDialog(3); // working dialog
    Audio616356.access$5300(owner);
    owner.trackInfoTitle = item.title;
    // With no track info, artist, album and year are cleared so old values from an earlier track
    // are not shown.
    if (trackInfo != null) {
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
    Audio616356.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio616356.access$5500(owner);
    owner.showDialog(2); // track info dialog
  }
}
