/*
 * Closes the getting-track-info dialog, stops the title blink and opens the got-track-info dialog.
 * Only the item's title and description are filled in; artist, album, year and stream fields are
 * blanked.
 */
package com.qualalix.dj.hamida;

final class Audio616342_ShowInfoRunnable implements Runnable
{
	final Audio616342 owner;
	final AudioItem item;
	
    Audio616342_ShowInfoRunnable(Audio616342 activity, AudioItem audioItem)
    {
    	owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio616342.DIALOG_GETTING_TRACK_INFO);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset to 0 for each newly shown item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio616342.DIALOG_GOT_TRACK_INFO);
    }
}
