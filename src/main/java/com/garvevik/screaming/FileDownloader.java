/*
 * Runs as an IntentService, so start intents queue up and onHandleIntent handles them one at a
 * time on a worker thread, while CANCEL intents are also seen at once in onStartCommand on the
 * main thread. A cancel stores its time in cancelTimes. The job for that URL checks the map before
 * it connects, after every buffer it reads and once more at the end. Every result goes out as a
 * local broadcast that carries all the extras of the job that caused it, so receivers can tell
 * jobs apart.
 */
package com.garvevik.screaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one job at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the job's own extras. An answer of a type in
 * UNACCEPTABLE_MIME_TYPES is an error. CANCEL stops the jobs for its URL that started before it.
 */
public class FileDownloader extends IntentService {
	/**
	 * Sent with FROM_URI and an optional TIMESTAMP; without a TIMESTAMP the cancel time is the
	 * moment the intent arrives.
	 */
	static final String ACTION_CANCEL = "com.garvevik.screaming.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.garvevik.screaming.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.garvevik.screaming.extra.";
	private static final int TIMEOUT_MILLISECONDS = 15000;
	/**
	 * Progress broadcasts in the read loop are at least this far apart; a finished download sends
	 * one more regardless.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECONDS = 250;

	/**
	 * The time of the last cancel for each URL; a job whose TIMESTAMP is not later is cancelled.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Cancel is taken here on the main thread, so that it reaches the job that runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			if (fromUri != null) {
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The cancel intent still goes on to the queue, where onHandleIntent drops it without
		// doing any work.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		if (fromUri == null || toPath == null) {
			// String.valueOf turns a missing URL into the text "null" in the message.
			broadcastError(intent, getString(R.string.error_download_failed, String.valueOf(fromUri)));
			return;
		}
		// A job queued before a later cancel ends here without opening a connection.
		if (isCancelled(intent, fromUri)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		File toFile = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(TIMEOUT_MILLISECONDS);
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any code other than 200 is reported with the code in the message; the return still
			// runs the finally block that disconnects.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, getString(R.string.error_download_failed, fromUri + " (" + responseCode + ")"));
				return;
			}
			String mimeType = connection.getContentType();
			// Keeps only the bare type in lower case, so "Audio/MPEG; charset=x" becomes
			// "audio/mpeg".
			mimeType = (mimeType != null) ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			// When the server sends no Content-Type the type is the empty string, which is refused
			// only if the list holds it.
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(intent, getString(R.string.error_unacceptable_type, fromUri, mimeType));
				return;
			}
			broadcast(intent, "DOWNLOADING");
			// getContentLength gives -1 when the length is unknown, and that -1 is broadcast as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long bytesWritten = 0;
			long lastProgressTime = 0;
			toFile.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				// The cancel check runs after each read and before the write, so a cancelled job
				// drops the buffer it has just read; break leaves the loop and the streams close.
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (isCancelled(intent, fromUri)) {
						break;
					}
					out.write(buffer, 0, count);
					bytesWritten += count;
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first buffer always sends a progress
					// broadcast.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECONDS) {
						lastProgressTime = now;
						broadcastProgress(intent, bytesWritten, totalBytes);
					}
				}
			}
			// Checked again after the streams close, which catches the break above and a cancel
			// that came during the last read; the partial file is then removed.
			if (isCancelled(intent, fromUri)) {
				toFile.delete();
				broadcast(intent, "CANCELLED");
			} else {
				// Reports the final byte count even when the last buffers fell inside the 250 ms
				// gap.
				broadcastProgress(intent, bytesWritten, totalBytes);
				broadcast(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			// A connect, read or write failure removes whatever part of the file was written.
			toFile.delete();
			broadcastError(intent, getString(R.string.error_download_failed, fromUri));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(Intent intent, String fromUri) {
		Long cancelTime = cancelTimes.get(fromUri);
		// The job's TIMESTAMP, 0 when absent, must be later than the cancel time for the job to go
		// on: a cancel at 5000 stops jobs stamped 4000 or 5000 but not one stamped 6000, and it
		// stops every unstamped job for that URL.
		return cancelTime != null && intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0) <= cancelTime;
	}

	private void broadcastProgress(Intent job, long bytesWritten, long totalBytes) {
		Intent intent = new Intent(BROADCAST_PREFIX + "PROGRESS");
		// Copying the job's extras lets receivers read FROM_URI, TO_PATH and anything else the
		// caller added.
		intent.putExtras(job);
		intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytesWritten);
		intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
		send(intent);
	}

	private void broadcastError(Intent job, String message) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtras(job);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void broadcast(Intent job, String result) {
		Intent intent = new Intent(BROADCAST_PREFIX + result);
		intent.putExtras(job);
		send(intent);
	}

	private void send(Intent intent) {
		// LocalBroadcastManager matches categories as an IntentFilter does, so a receiver's filter
		// must list CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
