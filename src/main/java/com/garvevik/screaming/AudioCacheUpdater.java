package com.garvevik.screaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache of AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and saves that cache file. It broadcasts SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_PREFIX = "com.garvevik.screaming.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	/**
	 * The cache is taken from the registered caches, else from its file, else begun empty.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				try {
					cache = AudioCacheMap.readFrom(this, fileName);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				AudioCacheService.registerCache(fileName, cache);
			}
			cache.setFileName(key, new File(path).getName());
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cache.writeTo(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.garvevik.screaming.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
