/*
 * Loads a cache file on the IntentService worker thread and reports the result by local broadcast,
 * so callers listen for the result rather than wait on a return value. A cache is registered only
 * when the whole file reads and parses, so a failure leaves the registered caches as they were.
 */
package com.garvevik.screaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers what it holds under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * The same key string as the file-name extra in AudioCacheSaver, so a receiver reads the file
	 * name the same way from either service's broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.garvevik.screaming.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.garvevik.screaming.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The result becomes the last part of the action, as in
		// "com.garvevik.screaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND", so receivers
		// register for each outcome separately.
		Intent broadcast = new Intent("com.garvevik.screaming.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		// A missing flag is sent on as false; this service only echoes it and does nothing with
		// it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
