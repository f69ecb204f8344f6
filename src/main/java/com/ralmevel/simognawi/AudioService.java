package com.ralmevel.simognawi;

/**
 * Holds only the hooks the playlist managers call; the player service itself is not in the
 * project. Each hook keeps the playlist it is handed for the player.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

}
