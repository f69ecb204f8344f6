package com.ralmevel.simognawi;

/**
 * A track's tags including its genre.
 */
public class TrackDetails extends TrackMetadata {

	public final String genre;

	public TrackDetails(String artist, String album, String year, String genre) {
		super(artist, album, year);
		this.genre = genre;
	}

}
