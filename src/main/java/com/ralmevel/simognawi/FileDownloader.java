package com.ralmevel.simognawi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on its worker thread. The file
 * is written to a temporary path and renamed to TO_PATH only once complete. Every broadcast
 * carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME back.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.ralmevel.simognawi.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.ralmevel.simognawi.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ralmevel.simognawi.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralmevel.simognawi.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.ralmevel.simognawi.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ralmevel.simognawi.extra.AUTOPLAY_INTENT";

	// Least time between two PROGRESS broadcasts
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * A URI is marked in onStartCommand and unmarked when its CANCEL intent's own turn comes, so
	 * the downloads of it queued before the CANCEL are cancelled and later ones are not.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Where the file of this path is written until it is complete.
	 */
	static String getTempPath(String path) {
		return path + ".part";
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL stops the running download
	 * at once instead of after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(ACTION_CANCEL.equals(intent.getAction()))
			cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
		else
			download(intent);
	}

	private void download(Intent intent) {
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		File part = new File(getTempPath(file.getPath()));
		try {
			if(fetch(intent, part)) {
				if(!part.renameTo(file))
					throw new IOException(getString(R.string.unable_to_save_file, file.getPath()));
				broadcast(intent, "DOWNLOADED", new Intent()
						.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
			}
			else {
				part.delete();
				broadcast(intent, "CANCELLED", new Intent());
			}
		} catch(IOException e) {
			part.delete();
			String message = e.getMessage();
			broadcast(intent, "ERROR", new Intent()
					.putExtra("com.ralmevel.simognawi.extra.ERROR_MESSAGE", message != null ? message : e.toString()));
		}
	}

	/**
	 * Writes FROM_URI's body to part. Returns false when the download was cancelled.
	 */
	private boolean fetch(Intent intent, File part) throws IOException {
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		if(cancelledUris.contains(from))
			return false;
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			String accept = intent.getStringExtra("com.ralmevel.simognawi.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if(code >= 400)
				throw new IOException(getString(R.string.http_error, code, connection.getResponseMessage()));
			// Compared by base type, e.g. "text/html" of "text/html; charset=utf-8"
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.ralmevel.simognawi.extra.UNACCEPTABLE_MIME_TYPES");
			if(type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException(getString(R.string.unacceptable_content_type, type));

			long totalBytes = connection.getContentLength();
			broadcast(intent, "DOWNLOADING", new Intent());

			long progressBytes = 0;
			long progressMillis = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while(!cancelledUris.contains(from) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if(now - progressMillis >= PROGRESS_INTERVAL_MILLIS) {
						broadcastProgress(intent, progressBytes, totalBytes);
						progressMillis = now;
					}
				}
			}
			if(cancelledUris.contains(from))
				return false;
			broadcastProgress(intent, progressBytes, totalBytes);
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
		broadcast(request, "PROGRESS", new Intent()
				.putExtra("com.ralmevel.simognawi.extra.PROGRESS_BYTES", progressBytes)
				.putExtra("com.ralmevel.simognawi.extra.TOTAL_BYTES", totalBytes));
	}

	/**
	 * Sends the broadcast of this name, e.g. "DOWNLOADED", with the given extras and the request's
	 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
	 */
	private void broadcast(Intent request, String name, Intent extras) {
		extras.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		extras.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		extras.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		AudioCacheSaver.broadcast(this, "com.ralmevel.simognawi.FileDownloader.broadcast." + name, extras);
	}

}
