package com.ralmevel.simognawi;

/**
 * One track: where it is (a URL or a file), its MIME type, and the title and description shown
 * for it.
 */
public class AudioItem {

	public final String location;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String location, String title, String description, String type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}

}
