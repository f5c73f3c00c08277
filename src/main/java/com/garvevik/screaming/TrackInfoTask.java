package com.garvevik.screaming;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Looks up a track's info in the background and hands it to the success block on the main
 * thread. A cancelled task hands over nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
	private final SuccessBlock successBlock;

	TrackInfoTask(SuccessBlock successBlock) {
		this.successBlock = successBlock;
	}

	@Override
	protected void onPostExecute(StreamInfo trackInfo) {
		successBlock.onSuccess(trackInfo);
	}

	/**
	 * The tags of the source that the retriever is given, as "Artist - Title" with the bitrate in
	 * kbit/s; empty() when it has neither title nor artist, or can't be read.
	 */
	static StreamInfo readTags(Consumer<MediaMetadataRetriever> source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.accept(retriever);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if ((title == null || title.length() == 0) && (artist == null || artist.length() == 0)) {
				return StreamInfo.empty();
			}
			StreamInfo info = new StreamInfo();
			if (artist != null && artist.length() > 0 && title != null && title.length() > 0) {
				info.songTitle = artist + " - " + title;
			} else {
				info.songTitle = (title != null && title.length() > 0) ? title : artist;
			}
			if (bitrate != null && bitrate.matches("\\d+")) {
				info.bitrate = Integer.parseInt(bitrate) / 1000;
			}
			return info;
		} catch (RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
