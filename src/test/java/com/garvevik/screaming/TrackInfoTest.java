/*
 * Checks the track info dialog that the screen opens from a row's long-press entry 6, for an
 * asset, a remote file and a live stream. Each test launches the screen with a fresh local HTTP
 * server and reaches the service's playlist to retarget rows. Tags are registered through
 * ShadowMediaMetadataRetriever, showInfo waits for managed dialog 2, and text reads its fields,
 * treating hidden views as null. Live-stream figures come from a page served at /7.html, and the
 * server is closed after every test.
 */
package com.garvevik.screaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog for an asset, a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Dialog lines are joined with the platform line separator, so the expected strings are built
	 * with it too.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");
	private LocalServer server;
	private Host host;
	private Audio71600 screen;
	private Playlist playlist;

	@Before
	public void launch() throws Exception {
		server = new LocalServer();
		host = new Host();
		screen = host.launch(Audio71600.class);
		playlist = host.service(SoundboardService.class).getPlaylist();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Asks for a row's info and returns the info dialog once it shows. */
	private Dialog showInfo(int row) {
		host.contextItem(6, row);
		// The info appears after background work, so this polls until dialog 2 both exists and is
		// showing.
		assertTrue(host.waitFor(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		return shadowOf(screen).getDialogById(2);
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// Hidden views read as null, so a test can assert that a field is absent rather than
		// empty.
		return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
	}

	private static void tag(String source, String artist, String title, String bitrate) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
	}

	// Robolectric prepares a managed dialog only when it creates it, so each test shows dialog 2 once.

	@Test
	public void assetShowsItsTags() throws Exception {
		// The shadow retriever looks sources up by this transform's string, so tags registered
		// under asset@ plus the asset's start offset are found when the screen opens the same
		// asset by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio71600/scream_short.wav")) {
			tag("asset@" + asset.getStartOffset(), "Crowd", "Yell", "64000");
		}
		Dialog dialog = showInfo(0);
		// The title is the playlist name, a blank line, then artist - title; a bitrate of 64000 is
		// shown as 64 kbit/s.
		assertEquals("Short Scream" + SEPARATOR + SEPARATOR + "Crowd - Yell", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));
		assertEquals("A quick yell", text(dialog, R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTags() {
		String remote = server.url("/howl.mp3");
		// Pointing row 1 at the local server makes it a remote file, and its tags are keyed by
		// that same URL.
		playlist.getItem(1).uri = remote;
		tag(remote, "Wolf", "Howl", "128000");
		Dialog dialog = showInfo(1);
		assertEquals("Long Scream" + SEPARATOR + SEPARATOR + "Wolf - Howl", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbit/s"));
	}

	private AudioItem liveStream(String uri) {
		AudioItem stream = playlist.getItem(2);
		// Row 2 becomes a live stream, so the dialog reads server figures instead of file tags.
		stream.trackType = AudioItem.TrackType.LIVE_STREAM;
		stream.uri = uri;
		return stream;
	}

	@Test
	public void liveStreamShowsItsServerFigures() {
		// Fields of the served line map to the expected text: 5 listeners with 4 unique, 9 peak,
		// 100 maximum, 128 kbit/s, and DJ - Song as the title.
		server.serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,4,128,DJ - Song</body></html>".getBytes(), 0);
		liveStream(server.url("/stream"));
		Dialog dialog = showInfo(2);
		assertEquals("High Scream" + SEPARATOR + SEPARATOR + "DJ - Song", text(dialog, R.id.title_text));
		assertEquals(String.join(SEPARATOR, "Server is online", "Listeners: 5 (4 unique)",
				"Peak listeners: 9", "Maximum listeners: 100", "Bitrate: 128 kbit/s"), text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamWithoutAReadablePageShowsTheTitleAlone() {
		// No /7.html is served here, so the dialog falls back to the playlist name and hides the
		// figures view.
		liveStream(server.url("/stream"));
		Dialog dialog = showInfo(2);
		assertEquals("High Scream", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheTask() throws Exception {
		// An 8 KiB page served slowly keeps the task busy long enough for the progress dialog to
		// be cancelled.
		server.serve("/7.html", 200, "text/html", new byte[8 * 1024], 200);
		liveStream(server.url("/stream"));
		host.contextItem(6, 2);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cancelling must clear both the running task and the pending item on the screen.
		progress.cancel();
		host.pump();
		assertEquals(null, screen.trackInfoTask);
		assertEquals(null, screen.pendingTrackInfoItem);
		// Waiting past the slow response and pumping again shows that the dropped task never opens
		// dialog 2.
		Thread.sleep(2000);
		host.pump();
		assertEquals(null, shadowOf(screen).getDialogById(2));
	}
}
