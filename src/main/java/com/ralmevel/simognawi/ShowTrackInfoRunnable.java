/*
 * Fills the owner's info fields for an item from the item's own title and description, leaving
 * artist, album, genre and comment blank. It clears the old text and info dialog first, then
 * refreshes the text, marks it ready and replaces dialog 3 with dialog 2.
 */
package com.ralmevel.simognawi;

final class ShowTrackInfoRunnable implements Runnable 
{
    final Audioplayer_1602695762_f6048d3448 owner;
    final AudioItem item;

    ShowTrackInfoRunnable( final Audioplayer_1602695762_f6048d3448 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Audioplayer_1602695762_f6048d3448.clearInfoText( owner );
        Audioplayer_1602695762_f6048d3448.removeInfoDialog( owner );
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1602695762_f6048d3448.updateInfoText( owner );
        owner.trackInfoReady = true;
        owner.showDialog( 2 );
    }
}
