package com.ralmevel.simognawi;

/**
 * What connecting to a track tells about it: where it is, its MIME type and length (-1 where
 * unknown).
 */
public class TrackInfo {

	public final String location;
	public String contentType;
	public int contentLength;

	public TrackInfo(String location) {
		this.location = location;
	}

}
