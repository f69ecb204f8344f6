/*
 * Callback interface that receives a track's tags with genre, as TrackDetails.
 */
package com.ralmevel.simognawi;

interface TrackDetailsListener {

	void onTrackDetails(TrackDetails result);

}
