/*
 * Callback for fetched track tags; TrackMetadataDialogCallback handles a null result.
 */
package com.ralmevel.simognawi;

interface TrackMetadataCallback {

	void onMetadata(TrackMetadata info);

}
