/*
 * Shows the result of a track lookup for one item. It closes the getting-track-info dialog, stops
 * the title blink, and fills the owner's fields from the item and the result. Scroll is reset to
 * 0, and it opens the got-track-info dialog.
 */
package com.qualalix.dj.hamida;

final class Audio616342_TrackInfoCallback
    implements TrackInfoCallback
{
	final Audio616342 owner;
	final AudioItem item;

    Audio616342_TrackInfoCallback(Audio616342 activity, AudioItem audioItem)
    {
    	owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio616342.DIALOG_GETTING_TRACK_INFO);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if(trackInfo != null)
        {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio616342.DIALOG_GOT_TRACK_INFO);
    }
}
