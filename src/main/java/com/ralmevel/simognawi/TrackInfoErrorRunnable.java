/*
 * Runs when track info could not be fetched: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.ralmevel.simognawi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
    final Audioplayer_1602695762_f6048d3448 owner;

    TrackInfoErrorRunnable( final Audioplayer_1602695762_f6048d3448 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
