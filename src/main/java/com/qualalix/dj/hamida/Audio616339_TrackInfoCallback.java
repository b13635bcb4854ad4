/*
 * Shows track info for one item once a lookup finishes. Dialog 3 is removed, and the owner's
 * fields are filled with the item's title and description plus artist, album and year from the
 * result. updateTrackInfo and prepareTrackInfo then run before dialog 2 is shown.
 */
package com.qualalix.dj.hamida;

final class Audio616339_TrackInfoCallback
    implements TrackInfoCallback
{
	final Audio616339 owner;
	final AudioItem item;

    Audio616339_TrackInfoCallback(Audio616339 audio616339, AudioItem audioitem)
    {
    	owner = audio616339;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blank.
        if(trackinfo != null)
        {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
