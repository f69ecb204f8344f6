package com.ralmevel.simognawi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its metadata and its tracks. PlaylistFile keeps one in the app's private files, and
 * PlaylistExpander builds one from the app's track arrays.
 */
public class Playlist {

	public String id;
	public String name;
	public String author;
	public String description;
	public String category;
	public String artwork;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's private files. Another
	 * thread may set state to CANCELLED at any time; open and write never overwrite that.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistFile, LoadState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoadState.class, "state");

		public volatile LoadState state = LoadState.PENDING;
		/** When the file that open read was last written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is missing. */
		public void open(Context context, String filename) throws IOException {
			STATE.compareAndSet(this, LoadState.PENDING, LoadState.LOADING);
			try {
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					char[] buffer = new char[4096];
					for (int count; (count = reader.read(buffer)) != -1; )
						text.append(buffer, 0, count);
				} finally {
					reader.close();
				}
				timestamp = context.getFileStreamPath(filename).lastModified();
				playlist = parse(text.toString());
			} catch (IOException e) {
				STATE.compareAndSet(this, LoadState.LOADING, LoadState.FAILED);
				throw e;
			}
			STATE.compareAndSet(this, LoadState.LOADING, LoadState.LOADED);
		}

		/** The playlist that open read. */
		public Playlist read(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			STATE.compareAndSet(this, LoadState.PENDING, LoadState.SAVING);
			try {
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(format(playlist).getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				STATE.compareAndSet(this, LoadState.SAVING, LoadState.FAILED);
				throw e;
			}
			STATE.compareAndSet(this, LoadState.SAVING, LoadState.SAVED);
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		// A null field is left out of the JSON, and optString(key, null) reads it back as null.
		private static String format(Playlist playlist) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem track : playlist.tracks)
					tracks.put(new JSONObject()
							.put("location", track.location)
							.put("title", track.title)
							.put("description", track.description)
							.put("type", track.type));
				return new JSONObject()
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("author", playlist.author)
						.put("description", playlist.description)
						.put("category", playlist.category)
						.put("artwork", playlist.artwork)
						.put("tracks", tracks)
						.toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static Playlist parse(String text) throws IOException {
			try {
				JSONObject json = new JSONObject(text);
				Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
				playlist.author = json.optString("author", null);
				playlist.description = json.optString("description", null);
				playlist.category = json.optString("category", null);
				playlist.artwork = json.optString("artwork", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.optString("location", null),
							track.optString("title", null), track.optString("description", null),
							track.optString("type", null)));
				}
				return playlist;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from parallel arrays of track files, titles, descriptions and types, with
	 * the metadata set on its fields. Another thread may cancel; expand then stops at the next
	 * track.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String author;
		public String artwork;
		public String description;
		public String category;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one track per entry of files, unless cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state.compareAndSet(State.PENDING, State.RUNNING)) {
				for (int i = 0; i < files.length && isRunning(); i++)
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				state.compareAndSet(State.RUNNING, State.DONE);
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, name);
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.category = category;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			state.set(State.CANCELLED);
		}

		public boolean isCancelled() {
			return state.get() == State.CANCELLED;
		}

		public boolean isPending() {
			return state.get() == State.PENDING;
		}

		public boolean isRunning() {
			return state.get() == State.RUNNING;
		}
	}

}
