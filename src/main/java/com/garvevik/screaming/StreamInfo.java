package com.garvevik.screaming;

/**
 * What a track's info lookup found: a SHOUTcast server's figures for a live stream, or the song
 * title and bitrate from a file's tags. The shared empty() instance means nothing was found.
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
