package com.garvevik.screaming;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {

	UrlTrackInfoTask(SuccessBlock successBlock) {
		super(successBlock);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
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
