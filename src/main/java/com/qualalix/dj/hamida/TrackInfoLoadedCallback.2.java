/*
 * Handles a track info lookup result by closing the working dialog and showing the track info
 * dialog. A null TrackInfo leaves the artist, album and year empty, while the title and
 * description always come from the AudioItem.
 */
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
    owner.removeDialog(3); // working dialog
    owner.stopBlink();
    owner.infoTitle = item.title;
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.infoScrollY = 0;
    owner.showingInfo = true;
    owner.showDialog(2); // track info dialog
  }
}
