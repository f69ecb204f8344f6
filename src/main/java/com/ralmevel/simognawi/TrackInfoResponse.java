package com.ralmevel.simognawi;

/**
 * The track info a TrackInfoRequest hands to its listener.
 */
public class TrackInfoResponse extends TrackInfo {

	public TrackInfoResponse(String location) {
		super(location);
	}

}
