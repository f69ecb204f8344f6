package com.ralmevel.simognawi;

/**
 * A callback for the Track Info request.
 */
final class TrackInfoCallback implements TrackInfoRequest.Listener
{
	private final Audioplayer_1602695762_f6048d3448 owner;
	private final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param owner The activity to hand the results to.
	 * @param item The item the request was made for.
	 */
	TrackInfoCallback( final Audioplayer_1602695762_f6048d3448 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResponse( final TrackInfoResponse result )
	{
		Audioplayer_1602695762_f6048d3448.onTrackReached( owner, this.item, result );
	}

	@Override
	public final void onError( final String error, final int errorCode )
	{
		// Only error codes -3 and -1 record the message. Any other code leaves trackInfoError as
		// it was.
		if ( ( errorCode == -3 ) || ( errorCode == -1 ) )
		{
			owner.trackInfoError = error;
		}
	}
}
