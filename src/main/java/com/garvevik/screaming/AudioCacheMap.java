package com.garvevik.screaming;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URL. Past its capacity the entry used least
 * recently is dropped and its downloaded file deleted. Its files live in the app's external cache
 * folder.
 */
final class AudioCacheMap {

	/**
	 * Told when the map deleted the file of an entry it dropped.
	 */
	interface EntryListener {
		void onDeleteResult(String sourceUrl, String path, boolean returnValue);
	}

	static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	volatile AudioCacheListener statusListener;
	volatile EntryListener entryListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(int capacity, EntryListener entryListener) {
		this.capacity = capacity;
		this.entryListener = entryListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				String path = eldest.getValue().filePath;
				if (path.length() > 0 && new File(path).exists()) {
					boolean deleted = new File(path).delete();
					EntryListener listener = AudioCacheMap.this.entryListener;
					if (listener != null) {
						listener.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.garvevik.screaming/cache/audio").getPath();
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * Never null: an unknown key gives the empty item.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * True when the URL's file was downloaded and is still marked available.
	 */
	synchronized boolean isCached(String key) {
		return getItem(key).available;
	}

	synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	synchronized String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	synchronized void setFileName(String key, String fileName) {
		obtain(key).filePath = new File(getDirectory(), fileName).getPath();
	}

	/**
	 * A name not used before for the URL's file: the time, then the last part of its path, as in
	 * "1700000000000_song.mp3".
	 */
	String newFileName(String url) {
		String name = new File(AudioItem.getBaseUri(url)).getName().replaceAll("[^A-Za-z0-9._-]", "_");
		return System.currentTimeMillis() + "_" + ((name.length() > 0) ? name : "audio");
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).available = downloaded;
	}

	synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Tells the status listener when the status really changes.
	 */
	void setStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		AudioCacheListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Copies the other map's entries in, replacing this map's entries for the same URLs.
	 */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Writes the entries to a file in the app's private files, by way of a temporary file so that
	 * a failed write leaves the old file whole.
	 */
	synchronized void writeTo(Context context, String fileName) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
						.put("available", item.available).put("filePath", item.filePath)
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		String tempName = fileName + ".tmp";
		try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Unable to replace " + fileName);
		}
	}

	/**
	 * Throws FileNotFoundException when there is no such file, and IOException when it can't be
	 * read as a cache.
	 */
	static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] bytes = new byte[8192];
			for (int count; (count = in.read(bytes)) != -1; ) {
				buffer.write(bytes, 0, count);
			}
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			JSONObject json = new JSONObject(buffer.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.obtain(key);
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.available = entry.getBoolean("available");
				item.filePath = entry.getString("filePath");
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
