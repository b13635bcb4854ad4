/*
 * Fills the owner's track-info fields from a TrackInfo result and shows dialog 2 in place of
 * dialog 3. Unlike Audio616344_ShowInfoRunnable, it calls access$5500 after the fields are set
 * rather than before.
 */
package com.qualalix.dj.hamida;

final class Audio616344_TrackInfoCallback implements TrackInfoCallback
{
    final Audio616344 owner;
    final AudioItem item;
    
    Audio616344_TrackInfoCallback(final Audio616344 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        this.owner.removeDialog(3);
        Audio616344.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of failing, while the title and
        // description always come from the item.
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio616344.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio616344.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
