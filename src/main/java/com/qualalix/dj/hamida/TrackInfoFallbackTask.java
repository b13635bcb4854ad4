/*
 * Shows the track info dialog using only the AudioItem: it closes the working dialog, stops
 * blinking, clears the artist, album, year and stream fields, and resets scrolling to the top.
 */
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
    owner.stopBlink();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.infoScrollY = 0;
    owner.showingInfo = true;
    owner.showDialog(2); // track info dialog
  }
}
