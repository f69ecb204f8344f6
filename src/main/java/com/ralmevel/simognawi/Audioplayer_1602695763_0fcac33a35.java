package com.ralmevel.simognawi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.util.HashMap;

/**
 * Player screen opened for one track, whose data is the track's URL or file; its menu shows the
 * track's info.
 */
public class Audioplayer_1602695763_0fcac33a35 extends Activity {

	static final String EXTRA_TITLE = "com.ralmevel.simognawi.extra.TITLE";
	static final String EXTRA_DESCRIPTION = "com.ralmevel.simognawi.extra.DESCRIPTION";

	AudioItem item;
	String failedStreamUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoAvailable;
	/** What dialog 2 shows. */
	String infoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final Uri data = intent.getData();
		final String title = intent.getStringExtra(EXTRA_TITLE);
		item = new AudioItem(data.toString(), title != null ? title : data.getLastPathSegment(),
				intent.getStringExtra(EXTRA_DESCRIPTION), intent.getType());
		setTitle(item.title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() != R.id.track_info)
			return super.onOptionsItemSelected(menuItem);
		showDialog(3);
		new Thread(() -> {
			if (!requestTrackInfo(item))
				runOnUiThread(trackInfoError());
		}).start();
		return true;
	}

	/** Fetches the track's info with this screen's listener, on the calling thread. */
	boolean requestTrackInfo(AudioItem track) {
		return new TrackInfoFetcher(track.location).fetch(new TrackInfoListener(this, track));
	}

	Runnable trackInfoError() {
		return new TrackInfoFailureRunnable(this);
	}

	/** What shows the track's info on the main thread: with its tags, or without where it has none. */
	Runnable showTrackInfo(AudioItem track, TrackDetails tags) {
		if (tags == null)
			return new ShowAudioItemInfoRunnable(this, track);
		return () -> new TrackMetadataDialogCallback(this, track).onMetadata(tags);
	}

	/** The track could be reached: reads its tags (off the main thread), then shows its info. */
	static void onTrackReached(Audioplayer_1602695763_0fcac33a35 screen, AudioItem track, TrackInfo info) {
		screen.runOnUiThread(screen.showTrackInfo(track, readTags(track.location)));
	}

	/** New info is being shown: the text of earlier info goes. */
	static void clearInfoText(Audioplayer_1602695763_0fcac33a35 screen) {
		screen.infoText = null;
	}

	/** The info fields are set: makes the text dialog 2 shows. */
	static void updateInfoText(Audioplayer_1602695763_0fcac33a35 screen) {
		screen.infoText = screen.formatInfo(R.string.info_year, screen.infoYear);
	}

	/** Drops dialog 2 as it was built for earlier info, so that it is built anew with the new text. */
	static void removeInfoDialog(Audioplayer_1602695763_0fcac33a35 screen) {
		screen.removeDialog(2);
	}

	/** The info fields that are set, one "label: value" a line, with the given field after the album. */
	String formatInfo(int extraLabel, String extraValue) {
		final int[] labels = {R.string.info_title, R.string.info_artist, R.string.info_album, extraLabel,
				R.string.info_comment, R.string.info_description};
		final String[] values = {infoTitle, infoArtist, infoAlbum, extraValue, infoComment, infoDescription};
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			if (TextUtils.isEmpty(values[i]))
				continue;
			if (text.length() > 0)
				text.append('\n');
			text.append(getString(R.string.info_line, getString(labels[i]), values[i]));
		}
		return text.toString();
	}

	/** Reads a track's tags, or returns null where it has none of artist, album, year and genre. */
	static TrackDetails readTags(String location) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			final Uri uri = Uri.parse(location);
			if (uri.getScheme() == null || "file".equals(uri.getScheme()))
				retriever.setDataSource(uri.getPath());
			else
				retriever.setDataSource(location, new HashMap<String, String>());
			final TrackDetails tags = new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			return tags.artist == null && tags.album == null && tags.year == null && tags.genre == null ? null : tags;
		} catch (RuntimeException e) {
			// The retriever cannot read the track.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to release.
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).create();
		return super.onCreateDialog(id);
	}

}
