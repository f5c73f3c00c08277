package com.garvevik.screaming;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a screen with their order, repeat and shuffle settings and the current track.
 */
final class Playlist {

	enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	enum OrderType {
		MANUAL
	}

	/**
	 * Who moves to the next track: the user, or the end of the track before.
	 */
	enum AdvanceTrigger {
		MANUAL,
		COMPLETION
	}

	String id;
	String name;
	String title;
	String author;
	String description;
	String artwork;
	/**
	 * Asset folder of the tracks, the first part of the playlist key: "Audio71600" for
	 * "Audio71600/playlist_0".
	 */
	String audioFolder;
	OrderType orderType = OrderType.MANUAL;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	String ownerClassName;
	List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Position in milliseconds to resume the current track from.
	 */
	int resumeState;
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Rebuilds the playlist that the store loaded.
	 */
	Playlist(PlaylistStore store, Context context) {
		JSONObject data = store.data;
		id = data.optString("id", null);
		name = data.optString("name", null);
		title = data.optString("title", null);
		author = data.optString("author", null);
		description = data.optString("description", null);
		artwork = data.optString("artwork", null);
		audioFolder = data.optString("audioFolder", null);
		orderType = OrderType.valueOf(data.optString("orderType", OrderType.MANUAL.name()));
		shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
		ownerClassName = data.optString("ownerClassName", null);
		resumeState = data.optInt("resumeState");
		JSONArray array = data.optJSONArray("items");
		for (int i = 0, n = (array != null) ? array.length() : 0; i < n; i++) {
			JSONObject json = array.optJSONObject(i);
			AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
					json.optString("description", null),
					AudioItem.TrackType.valueOf(json.optString("trackType", "FILE")));
			item.album = json.optString("album", null);
			item.artist = json.optString("artist", null);
			item.year = json.optString("year", null);
			items.add(item);
		}
		if (isValidIndex(data.optInt("currentIndex", -1))) {
			currentIndex = data.optInt("currentIndex");
		}
	}

	/**
	 * Nothing needs preparing before playlists are compared: they compare field by field.
	 */
	static void prepare() {
	}

	/**
	 * A playlist that names remote tracks is kept in a file and refreshed from its arrays in the
	 * background; one of assets alone is built at once.
	 */
	static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Audio71600_track_files)) {
			if (new AudioItem(file, null, null, null).isRemote()) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the track after the current one and returns its index. A manual move wraps from
	 * the last track to the first. At a track's end ONE_TRACK stays, ALL_TRACKS moves on and wraps,
	 * and OFF returns -1 without moving.
	 */
	int next(AdvanceTrigger trigger) {
		if (items.isEmpty()) {
			return -1;
		}
		if (trigger == AdvanceTrigger.COMPLETION) {
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return currentIndex;
			}
		}
		currentIndex = (currentIndex + 1) % items.size();
		return currentIndex;
	}

	/**
	 * Moves to the track before the current one, wrapping from the first to the last.
	 */
	int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
		return currentIndex;
	}

	/**
	 * Saves a playlist to, and loads one from, a file in the app's private files, with the time
	 * it was saved.
	 */
	static final class PlaylistStore {

		enum StoreState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		volatile StoreState state = StoreState.PENDING;
		long timestamp;
		private Playlist playlist;
		private JSONObject data;

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it
		 * can't be read as a playlist.
		 */
		void load(Context context, String filename) throws IOException {
			startRunning();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] bytes = new byte[8192];
				for (int count; (count = in.read(bytes)) != -1 && !isCancelled(); ) {
					buffer.write(bytes, 0, count);
				}
				if (!isCancelled()) {
					data = new JSONObject(buffer.toString("UTF-8"));
					timestamp = data.getLong("timestamp");
					state = StoreState.DONE;
				}
			} catch (IOException | JSONException e) {
				state = StoreState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		void save(Context context, String filename) throws IOException {
			startRunning();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
				state = StoreState.DONE;
			} catch (IOException | JSONException e) {
				state = StoreState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		private void startRunning() {
			if (!isCancelled()) {
				state = StoreState.RUNNING;
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items) {
				array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("album", item.album).put("artist", item.artist).put("year", item.year)
						.put("description", item.description).put("trackType", item.trackType.name()));
			}
			return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
					.put("name", playlist.name).put("title", playlist.title)
					.put("author", playlist.author).put("description", playlist.description)
					.put("artwork", playlist.artwork).put("audioFolder", playlist.audioFolder)
					.put("orderType", playlist.orderType.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("ownerClassName", playlist.ownerClassName)
					.put("resumeState", playlist.resumeState)
					.put("currentIndex", playlist.currentIndex).put("items", array);
		}
	}

	/**
	 * Builds a playlist from the four track arrays of a screen: files, titles, descriptions and
	 * track types, matched by index.
	 */
	static final class PlaylistExpander {

		enum ExpanderState {
			PENDING,
			RUNNING,
			RESOURCES,
			DONE,
			CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String id;
		String name;
		String key;
		String title;
		String author;
		String description;
		String artwork;
		OrderType orderType = OrderType.MANUAL;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * For a screen's own playlist, whose id is its key.
		 */
		PlaylistExpander(Context context) {
			this(null, null);
		}

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/**
		 * A missing title, description or type counts as empty.
		 */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			items.clear();
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
						(i < descriptions.length) ? descriptions[i] : "",
						AudioItem.TrackType.fromName((i < trackTypes.length) ? trackTypes[i] : null)));
			}
		}

		/**
		 * Sets the tracks as the background work of the playlist manager, which CANCEL can stop.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
				setTracks(files, titles, descriptions, trackTypes);
			}
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : key;
			playlist.name = name;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			if (playlist.id != null && playlist.id.indexOf('/') > 0) {
				playlist.audioFolder = playlist.id.substring(0, playlist.id.indexOf('/'));
			}
			playlist.orderType = orderType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
