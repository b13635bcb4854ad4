/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.qualalix.dj.hamida;

final class Audio616344_ShowInfoRunnable implements Runnable
{
    final Audio616344 owner;
    final AudioItem item;
    
    Audio616344_ShowInfoRunnable(final Audio616344 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio616344.access$5300(this.owner);
        Audio616344.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field is set before access$5100 and showDialog(2) run, so both see the final
        // values.
        Audio616344.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
