/*
 * Reads a remote file's tags off the main thread: readTags gets a data source set to the first
 * URI, with empty headers.
 */
package com.garvevik.screaming;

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
		return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
	}
}
