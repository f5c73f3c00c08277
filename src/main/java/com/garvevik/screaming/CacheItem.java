package com.garvevik.screaming;

/**
 * The cache's entry for one URL: its status, its downloaded file and the playback position.
 */
final class CacheItem {

	enum CacheStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	CacheStatus status = CacheStatus.NONE;
	/**
	 * True while the downloaded file can be played.
	 */
	boolean available;
	String filePath = "";
	int progress;

	static CacheItem empty() {
		return EMPTY;
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.available = available;
		item.filePath = filePath;
		item.progress = progress;
		return item;
	}
}
