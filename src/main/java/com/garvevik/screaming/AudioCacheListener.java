package com.garvevik.screaming;

/**
 * Told each time an item of an AudioCacheMap changes status.
 */
interface AudioCacheListener {
	void onStatusChanged(String cacheId, CacheItem.CacheStatus status);
}
