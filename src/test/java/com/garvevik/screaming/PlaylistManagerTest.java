/*
 * Sends the playlist manager LOAD, SAVE, EXPAND and CANCEL intents and reads back the first
 * broadcast as its action suffix plus any STATUS extra. Playlists are built from the screen's four
 * resource arrays with a PlaylistExpander and set as the manager's current playlist, a static that
 * Host clears for each test. Staleness is set by rewriting the timestamp in a saved JSON file.
 * ExpandableScreen swaps in resources whose files array holds a remote URL during onCreate only,
 * which drives the screen's expand-or-load path and its refresh spinner.
 */
package com.garvevik.screaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The playlist manager's intents, and the screen's path for a playlist that is expandable.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are PREFIX plus "action." or "broadcast." and a name; extras use
	 * their own prefix.
	 */
	private static final String PREFIX = "com.garvevik.screaming.Audio71600.PlaylistManager.";
	private static final String EXTRA = "com.garvevik.screaming.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";
	private Host host;
	private List<Intent> broadcasts;

	/**
	 * The screen as if a remote track were among its files while it is created, which makes its
	 * playlist expandable.
	 */
	public static class ExpandableScreen extends Audio71600 {
		/**
		 * Non-null only while onCreate runs, so getResources falls back to the real resources
		 * before and after it.
		 */
		private Resources resources;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Built from the real assets, metrics and configuration so other lookups resolve as
			// usual; only the files array changes, its third entry becoming an http URL.
			Resources base = super.getResources();
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] array = super.getStringArray(id);
					if (id == R.array.Audio71600_track_files) {
						array[2] = "http://127.0.0.1:9/remote.mp3";
					}
					return array;
				}
			};
			super.onCreate(savedInstanceState);
			// Cleared after creation so later lookups in this instance see the unchanged arrays.
			resources = null;
		}

		@Override
		public Resources getResources() {
			return (resources != null) ? resources : super.getResources();
		}
	}

	@Before
	public void listen() {
		host = new Host();
		// Recording starts before any intent, so the first broadcast of each request is caught.
		broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
	}

	/**
	 * Returned unstarted so extras can be added or several intents started together; a null name
	 * leaves FILENAME unset, as CANCEL is sent.
	 */
	private Intent send(String action, String fileName) {
		Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio71600_PlaylistManager.class);
		if (fileName != null) {
			intent.putExtra(EXTRA + "FILENAME", fileName);
		}
		return intent;
	}

	/** Starts the intents, waits for a broadcast and returns it with its status, if it has one. */
	private String result(Intent... intents) {
		// Earlier broadcasts are cleared and all intents started before waiting; only the first
		// broadcast is read, and later ones stay in the list for the caller, as the expand check
		// of a second PLAYLIST_SAVED relies on.
		broadcasts.clear();
		for (Intent intent : intents) {
			host.app.startService(intent);
		}
		assertTrue(host.waitFor(() -> !broadcasts.isEmpty()));
		Intent broadcast = broadcasts.get(0);
		String status = broadcast.getStringExtra(EXTRA + "STATUS");
		return broadcast.getAction().substring(PREFIX.length()) + ((status != null) ? " " + status : "");
	}

	/**
	 * The arrays go in files, titles, descriptions, types order, under the screen's playlist key.
	 */
	private static Playlist arraysPlaylist(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.key = Audio71600.PLAYLIST_KEY;
		Resources res = context.getResources();
		expander.setTracks(res.getStringArray(R.array.Audio71600_track_files),
				res.getStringArray(R.array.Audio71600_track_titles),
				res.getStringArray(R.array.Audio71600_track_descriptions),
				res.getStringArray(R.array.Audio71600_track_types));
		return expander.build();
	}

	/**
	 * Saves the arrays playlist, then replaces the first timestamp number in the JSON so its age
	 * can be chosen; the pattern needs no space around the colon.
	 */
	private void saveAt(long timestamp) throws Exception {
		Audio71600_PlaylistManager.setCurrentPlaylist(arraysPlaylist(host.app));
		assertEquals("broadcast.PLAYLIST_SAVED", result(send("SAVE", FILE)));
		String json = new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8");
		try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp).getBytes("UTF-8"));
		}
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() throws Exception {
		Audio71600_PlaylistManager.setCurrentPlaylist(arraysPlaylist(host.app));
		assertEquals("broadcast.PLAYLIST_SAVED", result(send("SAVE", FILE)));
		// Saving sets status SAVED and a load sets FRESH; the loaded copy keeps its titles and
		// audio folder.
		assertEquals(PlaylistStatus.SAVED, Audio71600_PlaylistManager.readStatus(host.app));

		Audio71600_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("broadcast.PLAYLIST_LOADED", result(send("LOAD", FILE)));
		Playlist loaded = Audio71600_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertEquals("High Scream", loaded.getItem(2).title);
		assertEquals("Audio71600", loaded.audioFolder);
		assertEquals(PlaylistStatus.FRESH, Audio71600_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
		// Twice the default maximum age makes the file STALE; a MAX_AGE of 0 then loads it anyway.
		saveAt(System.currentTimeMillis() - 2L * Audio71600_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECONDS);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", result(send("LOAD", FILE)));
		Intent anyAge = send("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals("broadcast.PLAYLIST_LOADED", result(anyAge));

		// A missing file is NOT_FOUND, an empty name is an ERROR broadcast rather than NOT_LOADED,
		// and unreadable content is NOT_LOADED with ERROR_LOADING, also kept as the stored status.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", result(send("LOAD", "missing.json")));
		assertEquals("broadcast.ERROR ERROR_LOADING", result(send("LOAD", "")));
		try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", result(send("LOAD", FILE)));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio71600_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() {
		// The seed has the key but no tracks, so the expand has to fill all three from the
		// resource ids in the extras.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
		seed.key = Audio71600.PLAYLIST_KEY;
		Audio71600_PlaylistManager.setCurrentPlaylist(seed.build());
		Intent expand = send("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio71600_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio71600_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio71600_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio71600_track_types);
		// The play intent starts before the expand, while the playlist has no tracks; the player
		// must still end up playing index 1.
		Intent play = new Intent("com.garvevik.screaming.soundboard.action.PLAY", null, host.app, SoundboardService.class)
				.putExtra(AudioService.EXTRA_PREFIX + "PLAYLIST_ID", Audio71600.PLAYLIST_KEY)
				.putExtra(AudioService.EXTRA_PREFIX + "TRACK_INDEX", 1);
		assertEquals("broadcast.PLAYLIST_EXPANDED", result(play, expand));
		SoundboardService player = host.service(SoundboardService.class);
		assertTrue(host.waitFor(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1));
		// SAVE_AFTER_EXPANDING adds a second broadcast, PLAYLIST_SAVED, and writes the file.
		assertTrue(host.waitFor(() -> broadcasts.size() == 2));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = Audio71600_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Short Scream", expanded.getItem(0).title);
		assertTrue(host.app.getFileStreamPath(FILE).exists());

		// With no current playlist an expand fails with ERROR_EXPANDING.
		Audio71600_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("broadcast.ERROR ERROR_EXPANDING", result(send("EXPAND", FILE)));
	}

	@Test
	public void cancelStopsQueuedWork() throws Exception {
		saveAt(System.currentTimeMillis());
		// CANCEL started right after LOAD reaches the service in the same pump and must cancel the
		// queued load.
		assertEquals("broadcast.ERROR CANCELLED_LOADING", result(send("LOAD", FILE), send("CANCEL", null)));
	}

	@Test
	public void expandablePlaylistIsLoadedOrElseExpandedWithTheRefreshSpinner() {
		// With no saved file the first launch expands to three rows and saves under the screen's
		// file name.
		Audio71600 screen = host.launch(ExpandableScreen.class);
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
				&& Audio71600_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
		assertTrue(host.app.getFileStreamPath(Audio71600.PLAYLIST_FILENAME).exists());

		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// Refresh shows a ProgressBar as the item's action view until the work ends and the view
		// is removed.
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		assertTrue(host.waitFor(() -> menu.findItem(R.id.refresh).getActionView() == null));

		broadcasts.clear();
		// Pausing and stopping the screen must save the playlist.
		host.controller.pause().stop();
		assertTrue(host.waitFor(() -> !broadcasts.isEmpty()));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());

		// With the static playlist cleared, a relaunch loads the saved file instead of expanding
		// again and still lists three rows.
		Audio71600_PlaylistManager.setCurrentPlaylist(null);
		broadcasts.clear();
		Audio71600 again = host.launch(ExpandableScreen.class);
		assertTrue(host.waitFor(() -> !broadcasts.isEmpty()));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
		RecyclerView againList = again.findViewById(R.id.recycler);
		assertTrue(host.waitFor(() -> againList.getAdapter() != null && againList.getAdapter().getItemCount() == 3));
	}
}
