/*
 * Shows the track details received for an item. It removes dialog 3, clears the owner's info text,
 * then takes title and description from the item and artist, album and genre from the result. A
 * null result leaves those three blank instead of failing. It then refreshes the text, marks it
 * ready and shows dialog 2.
 */
package com.ralmevel.simognawi;

final class TrackInfoDialogCallback implements TrackDetailsListener 
{
    final Audioplayer_1602695762_f6048d3448 owner;
    final AudioItem item;

    TrackInfoDialogCallback( final Audioplayer_1602695762_f6048d3448 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails( TrackDetails result )
    {
        owner.removeDialog( 3 );
        Audioplayer_1602695762_f6048d3448.clearInfoText( owner );
        owner.infoTitle = item.title;
        if(result != null)
        {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoGenre = result.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1602695762_f6048d3448.updateInfoText( owner );
        owner.trackInfoReady = true;
        Audioplayer_1602695762_f6048d3448.removeInfoDialog( owner );
        owner.showDialog( 2 );
    }
}
