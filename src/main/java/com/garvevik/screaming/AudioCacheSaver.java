/*
 * Saves an already registered cache map to its file on the worker thread, while running as a
 * foreground service, and reports the result by local broadcast. The cache must have been
 * registered under the same file name first, for instance by AudioCacheLoader or
 * AudioCacheUpdater, or the save reports ERROR.
 */
package com.garvevik.screaming;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.garvevik.screaming.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService shows its notification at once, on the
	 * channel that AudioCacheService made.
	 */
	static void startForeground(Service service) {
		// The notification's channel id is "audio_cache".
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
		// A layout id resource serves as the notification id, so each service that calls this
		// shows the same notification.
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs in onCreate, before onHandleIntent handles the first intent, so the foreground
		// notification appears as soon as the service is created.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// Starting as ERROR makes both an unregistered file name and a failed write report ERROR,
		// and only a completed write reports SAVED.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.writeTo(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Gives actions like "com.garvevik.screaming.AudioCacheSaver.broadcast.SAVED"; the file
		// name rides along so a receiver can tell which cache was saved.
		Intent broadcast = new Intent("com.garvevik.screaming.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
