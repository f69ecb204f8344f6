package com.ralmevel.simognawi;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connects to a track, given as a URL or a file path, to learn whether it can be reached and its
 * type and length. It blocks, so it is run off the main thread; the listener runs on that thread.
 */
class TrackInfoFetcher {

	interface Listener {

		void onTrackInfo(TrackInfo info);

		void onError(String url, int errorId);

	}

	final String location;
	/** Why the track could not be reached. */
	String error;

	TrackInfoFetcher(String location) {
		this.location = location;
	}

	boolean fetch(Listener listener) {
		final TrackInfo info = new TrackInfo(location);
		final int errorId = connect(info);
		if (errorId != 0) {
			listener.onError(location, errorId);
			return false;
		}
		listener.onTrackInfo(info);
		return true;
	}

	/**
	 * Fills info from the track; returns 0 where it can be reached, else -1 (it cannot be opened)
	 * or -3 (an HTTP error) with error set.
	 */
	int connect(TrackInfo info) {
		URLConnection connection = null;
		try {
			final URL url = Uri.parse(location).getScheme() == null ? new File(location).toURI().toURL() : new URL(location);
			connection = url.openConnection();
			connection.connect();
			info.contentType = connection.getContentType();
			info.contentLength = connection.getContentLength();
			if (!(connection instanceof HttpURLConnection)) {
				connection.getInputStream().close();
				return 0;
			}
			final HttpURLConnection http = (HttpURLConnection) connection;
			if (http.getResponseCode() < 400)
				return 0;
			error = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
			return -3;
		} catch (IOException e) {
			error = e.getMessage();
			return -1;
		} finally {
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}

}
