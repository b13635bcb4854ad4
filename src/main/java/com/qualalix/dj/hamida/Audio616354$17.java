package com.qualalix.dj.hamida;

final class Audio616354$17
    implements TrackInfoCallback
{

    final Audio616354 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before filling the track info fields and opening dialog 2.
        outer.removeDialog(3);
        Audio616354.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing empty artist, album and year instead of
        // stale values.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared here, so no stream info from an earlier lookup shows with these file tags.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio616354.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio616354.access$5500(outer);
        outer.showDialog(2);
    }

    Audio616354$17(Audio616354 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
