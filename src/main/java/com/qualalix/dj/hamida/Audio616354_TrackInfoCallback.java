/*
 * Shows track info for an item in the outer activity: dialog 3 is removed, the blink reset, and
 * dialog 2 shown with the item's title and description. Artist, album and year come from the track
 * info, or are blanked when it is null, and the shoutcast text and scroll are cleared.
 */
package com.qualalix.dj.hamida;

final class Audio616354_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio616354 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetBlink();
        outer.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio616354_TrackInfoCallback(Audio616354 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }
}
