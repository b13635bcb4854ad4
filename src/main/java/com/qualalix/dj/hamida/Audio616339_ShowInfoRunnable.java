/*
 * Replaces dialog 3 with dialog 2, showing the item's own title and description with artist,
 * album, year and stream fields blank. The fields are set after prepareTrackInfo and before
 * updateTrackInfo, and showingTrackInfo is set before the dialog opens.
 */
package com.qualalix.dj.hamida;

final class Audio616339_ShowInfoRunnable implements Runnable
{
	final Audio616339 owner;
	final AudioItem item;
	
    Audio616339_ShowInfoRunnable(Audio616339 audio616339, AudioItem audioitem)
    {
    	owner = audio616339;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
