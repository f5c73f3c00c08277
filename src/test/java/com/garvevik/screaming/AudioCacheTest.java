/*
 * Drives the audio cache service through Host, with a LocalServer on loopback serving the sounds,
 * and checks its status map, its files, its local broadcasts and its saved map file. Before each
 * test, launch writes a map holding one STOPPED entry under the screen's own file name, so binding
 * has to merge that entry into the shared cache and delete the file. Broadcasts go into one list
 * that awaitBroadcast empties after each match, so each wait sees only broadcasts sent after the
 * previous one. Host.waitFor pumps started services and the main looper while downloads run, so
 * checks on state are wrapped in it.
 */
package com.garvevik.screaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache service as the screen binds it, downloading from a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes that a suffix is appended to, forming the full action, broadcast and extra names
	 * the service uses.
	 */
	private static final String ACTION = "com.garvevik.screaming.AudioCache.action.";
	private static final String BROADCAST = "com.garvevik.screaming.AudioCache.broadcast.";
	private static final String EXTRA = "com.garvevik.screaming.extra.";
	/**
	 * 48 KiB of zeros; the checks compare only its length, so the content does not matter.
	 */
	private static final byte[] SOUND = new byte[48 * 1024];

	private LocalServer server;
	private Host host;
	private AudioCacheService cache;
	private List<Intent> broadcasts;

	@Before
	public void launch() throws Exception {
		server = new LocalServer();
		host = new Host();
		// Capacity 8 and a null eviction listener; it is written before launch so the bind has a
		// file to merge.
		AudioCacheMap activityCache = new AudioCacheMap(8, null);
		activityCache.setStatus("http://example.com/old.mp3", CacheItem.CacheStatus.STOPPED);
		activityCache.writeTo(host.app, "Audio71600_cache.dat");
		host.launch(Audio71600.class);
		cache = host.service(AudioCacheService.class);
		// Recording starts before the merge is awaited, and the list is cleared afterwards, so
		// each test sees only its own broadcasts.
		broadcasts = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
				BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
		// The screen's file disappearing shows the bind has merged it; after ten seconds waitFor
		// gives up and the assertion fails.
		assertTrue(host.waitFor(() -> !host.app.getFileStreamPath("Audio71600_cache.dat").exists()));
		broadcasts.clear();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Waits for a broadcast with the full action, returns the first match and drops every recorded
	 * broadcast, so the next wait needs a fresh one; for two downloads of one URL, the second wait
	 * finds ALREADY_IN_CACHE, not the earlier DOWNLOADED.
	 */
	private Intent awaitBroadcast(String action) {
		assertTrue(action, host.waitFor(() -> broadcasts.stream().anyMatch(b -> (BROADCAST + action).equals(b.getAction()))));
		Intent found = broadcasts.stream().filter(b -> (BROADCAST + action).equals(b.getAction())).findFirst().get();
		broadcasts.clear();
		return found;
	}

	/**
	 * The intent is only queued here; the Host delivers it on its next pump, which the following
	 * wait performs.
	 */
	private void download(String url) {
		host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url));
	}

	/** Makes a row of the screen's playlist name the URL. */
	private void setRowUri(int row, String url) {
		// Sets the field on the item object held by the service's playlist, so the rows and
		// handlers that read that playlist see the URL.
		host.service(SoundboardService.class).getPlaylist().getItem(row).uri = url;
	}

	@Test
	public void bindingSwitchesToTheSharedCacheAndMergesTheScreensFileOnce() throws Exception {
		// After launch the service uses the shared file name, already holds the entry written
		// under the screen's name, and reports that file as gone.
		assertEquals("audio_cache.dat", cache.currentFile);
		assertTrue(cache.hasItem("http://example.com/old.mp3"));
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio71600_cache.dat"));

		// A second launch after destroying the screen must not merge again: the file written now
		// must still exist.
		new AudioCacheMap(8, null).writeTo(host.app, "Audio71600_cache.dat");
		host.controller.pause().stop().destroy();
		host.launch(Audio71600.class);
		assertTrue(host.app.getFileStreamPath("Audio71600_cache.dat").exists());
	}

	@Test
	public void downloadLandsInTheCacheAndIsSaved() throws Exception {
		// A pause of zero sends the body in 1 KiB chunks with no delay.
		String url = server.serve("/sound.wav", 200, "audio/x-wav", SOUND, 0);
		download(url);
		Intent downloaded = awaitBroadcast("DOWNLOADED");
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertEquals(SOUND.length, file.length());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
		assertTrue(cache.isItemCached(url));
		// The service must leave the foreground once the download ends.
		assertTrue(shadowOf(cache).isForegroundStopped());
		// The save can land after the broadcast, so the saved file is read until it lists the URL;
		// a read failure counts as not yet saved.
		assertTrue(host.waitFor(() -> {
			try {
				return AudioCacheMap.readFrom(host.app, "audio_cache.dat").isCached(url);
			} catch (java.io.IOException e) {
				return false;
			}
		}));

		// A second download of a cached URL answers ALREADY_IN_CACHE with the same path and again
		// leaves the foreground.
		download(url);
		assertEquals(file.getPath(), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlAndFailingServerGiveErrors() {
		// A 200 with an HTML content type must still be an error naming that type, and the item is
		// marked ERROR.
		String page = server.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), 0);
		download(page);
		Intent error = awaitBroadcast("ERROR");
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);

		// A 500 status must give an error naming the code and leave nothing cached.
		String broken = server.serve("/broken.wav", 500, "audio/x-wav", new byte[1], 0);
		download(broken);
		assertTrue(awaitBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("500"));
		assertFalse(cache.isItemCached(broken));
	}

	@Test
	public void rowHandlersQueueCancelDownloadThenPlayAndDelete() {
		// 200 chunks of 1 KiB with 50 ms pauses take about ten seconds to send, leaving time to
		// cancel mid-download.
		String slow = server.serve("/slow.wav", 200, "audio/x-wav", new byte[200 * 1024], 50);
		setRowUri(1, slow);
		// Group 12 on row 1 is followed by a wait for DOWNLOADING, and group 13 by a wait for
		// CANCELLED with no file left at the cached path.
		host.contextItem(12, 1);
		assertTrue(host.waitFor(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING));
		host.contextItem(13, 1);
		assertTrue(host.waitFor(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED));
		assertFalse(new File(cache.getCachedFilePath(slow)).exists());

		String url = server.serve("/sound.wav", 200, "audio/x-wav", SOUND, 0);
		setRowUri(0, url);
		// Group 11 on row 0 must download the sound and then have AudioService play it from the
		// file rather than stream it.
		host.contextItem(11, 0);
		File file = new File(awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		AudioService autoplayer = host.service(AudioService.class);
		assertTrue(host.waitFor(() -> autoplayer.isPlaying() && autoplayer.getCurrentItem() != null));
		assertEquals(url, autoplayer.getCurrentItem().uri);
		assertFalse(autoplayer.isStreaming());

		// Group 19 on row 0 must delete the file, broadcast its path and un-cache the URL.
		host.contextItem(19, 0);
		assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isItemCached(url));
	}

	/**
	 * Pumping after the click gives services started by it their intents and runs the looper.
	 */
	private void tap(View view) {
		view.performClick();
		host.pump();
	}

	@Test
	public void rowsPlayTheirCachedCopyOrStreamAndTheSyncFollowsFilesAndPlayer() throws Exception {
		// One downloaded URL on row 0 and one never downloaded on row 1 cover both the cached and
		// the streamed case.
		String url = server.serve("/sound.wav", 200, "audio/x-wav", SOUND, 0);
		download(url);
		File file = new File(awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		setRowUri(0, url);
		String stream = server.serve("/stream.wav", 200, "audio/x-wav", SOUND, 0);
		setRowUri(1, stream);
		SoundboardService player = host.service(SoundboardService.class);
		Audio71600 screen = host.controller.get();
		RecyclerView list = screen.findViewById(R.id.recycler);

		// Row 0 has a cached file, so it plays without streaming and is marked PLAYING; pausing
		// marks it PAUSED.
		tap(list.getChildAt(0));
		assertTrue(host.waitFor(() -> cache.getItem(url).status == CacheItem.CacheStatus.PLAYING));
		assertFalse(player.isStreaming());
		tap(screen.findViewById(R.id.pause));
		assertTrue(host.waitFor(() -> cache.getItem(url).status == CacheItem.CacheStatus.PAUSED));
		// Row 1 has no cached copy, so it streams and is marked STREAMING.
		tap(list.getChildAt(1));
		assertTrue(host.waitFor(() -> cache.getItem(stream).status == CacheItem.CacheStatus.STREAMING));
		assertTrue(player.isStreaming());

		// With the file deleted behind the cache, stop makes it drop the URL; restoring the file
		// and status and pressing play makes it cached again.
		assertTrue(file.delete());
		tap(screen.findViewById(R.id.stop));
		assertTrue(host.waitFor(() -> !cache.isItemCached(url)));
		cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(file.createNewFile());
		tap(screen.findViewById(R.id.play));
		assertTrue(host.waitFor(() -> cache.isItemCached(url)));
	}

	@Test
	public void saveThenLoadRestoresAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
		// QUEUED must come back unchanged after a save and load.
		cache.setStatus("http://example.com/a.mp3", CacheItem.CacheStatus.QUEUED);
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
		assertEquals("audio_cache.dat", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Called directly rather than started; with ONLY_IF_CHANGED and nothing changed since the
		// save, no further service start may be queued.
		cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(host.app).peekNextStartedService());

		// An empty map of default size makes a LOAD the only way back to the saved entry.
		cache.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		assertFalse(cache.hasItem("http://example.com/a.mp3"));
		host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
		awaitBroadcast("LOADED");
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem("http://example.com/a.mp3").status);

		// Loading another file twice broadcasts its name each time yet leaves currentFile on the
		// shared name.
		new AudioCacheMap(8, null).writeTo(host.app, "other.dat");
		for (int load = 0; load < 2; load++) {
			host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
					.putExtra(EXTRA + "FILENAME", "other.dat"));
			assertEquals("other.dat", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		}
		assertEquals("audio_cache.dat", cache.currentFile);
	}

	@Test
	public void pastItsCapacityTheMapDropsTheEldestEntryAndItsFile() throws Exception {
		List<String> deleted = new ArrayList<String>();
		// Capacity 2, with a listener that records each evicted URL and adds " failed" when the
		// deletion is not done.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, done) -> deleted.add(url + (done ? "" : " failed")));
		for (String url : new String[] { "http://a/1.mp3", "http://a/2.mp3", "http://a/3.mp3" }) {
			map.setFileName(url, map.newFileName(url));
			File file = new File(map.getFilePath(url));
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
		}
		assertEquals(Arrays.asList("http://a/1.mp3"), deleted);
		assertFalse(map.hasItem("http://a/1.mp3"));
		assertTrue(map.hasItem("http://a/3.mp3"));
	}
}
