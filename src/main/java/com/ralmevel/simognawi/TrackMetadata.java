package com.ralmevel.simognawi;

/**
 * Tags read from a track; a tag the track lacks is null.
 */
public class TrackMetadata {

	public final String artist;
	public final String album;
	public final String year;

	public TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

}
