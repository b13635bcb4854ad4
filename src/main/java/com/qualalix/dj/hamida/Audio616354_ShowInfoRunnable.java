/*
 * Removes dialog 3 and resets the blink, then shows dialog 2 with only the item's title and
 * description. Artist, album, year and shoutcast text are blanked and the scroll goes back to the
 * top.
 */
package com.qualalix.dj.hamida;

final class Audio616354_ShowInfoRunnable
    implements Runnable
{

    final Audio616354 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetBlink();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio616354_ShowInfoRunnable(Audio616354 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }
}
