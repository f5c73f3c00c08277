/*
 * Fetches the status page from the same host and port as the stream URL and parses it into the
 * StreamInfo that TrackInfoTask hands to the success block.
 */
package com.garvevik.screaming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its SHOUTcast server's 7.html page, whose body is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title". A page that
 * can't be read gives empty().
 */
final class StreamInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLISECONDS = 10000;

	StreamInfoTask(SuccessBlock successBlock) {
		super(successBlock);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			URL streamUrl = new URL(uris[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl, "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(TIMEOUT_MILLISECONDS);
			// SHOUTcast serves 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A cancel stops reading; the partial page is still parsed, but a cancelled
				// AsyncTask does not deliver the result.
				for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
					page.write(buffer, 0, count);
				}
				return parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return StreamInfo.empty();
		}
	}

	static StreamInfo parse(String page) {
		// (?is) makes the match case-insensitive and lets the dot cross line breaks, so all markup
		// before <body> and after </body> is stripped.
		String body = page.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the
		// title "A, B".
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return StreamInfo.empty();
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
