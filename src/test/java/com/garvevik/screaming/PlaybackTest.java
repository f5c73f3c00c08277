/*
 * Launches the screen through Host and drives the soundboard service by tapping rows, transport
 * buttons, the repeat indicator, menu items and context menu groups, then checks what it plays.
 * The three sounds come from the screen's resource arrays, and Host makes MediaPlayer report every
 * sound as SOUND_DURATION long, so idling the main looper past that ends a track. Position checks
 * idle the looper for fixed times and compare against thresholds with a margin, such as under 100
 * ms for a fresh start and at least 500 after idling 500.
 */
package com.garvevik.screaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The screen's list, playing from it, the transport buttons, repeat and the row handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private Audio71600 screen;
	private SoundboardService player;

	@Before
	public void launch() {
		host = new Host();
		screen = host.launch(Audio71600.class);
		player = host.service(SoundboardService.class);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private void tap(int viewId) {
		screen.findViewById(viewId).performClick();
		host.pump();
	}

	/**
	 * Waits until the player is playing with a non-negative position, then requires the title; a
	 * wrong title fails at once instead of waiting.
	 */
	private void assertPlaying(String title) {
		assertTrue(host.waitFor(() -> player.isPlaying() && player.getCurrentPosition() >= 0));
		assertEquals(title, player.getCurrentItem().title);
	}

	private boolean rowShowsPlaying(int row) {
		return list().getChildAt(row).findViewById(R.id.row_playing).getVisibility() == View.VISIBLE;
	}

	/**
	 * Advances the looper clock 100 ms past the sound length so the track completes, then pumps
	 * whatever that completion started.
	 */
	private void playToEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SOUND_DURATION + 100));
		host.pump();
	}

	@Test
	public void listsTheSoundsOfTheArraysFromTheAudioFolder() throws Exception {
		AudioTrackAdapter adapter = (AudioTrackAdapter) list().getAdapter();
		String[] titles = screen.getResources().getStringArray(R.array.Audio71600_track_titles);
		String[] files = screen.getResources().getStringArray(R.array.Audio71600_track_files);
		// Three items, each with title and URI from the paired arrays, and each file must open
		// from the assets under the playlist's folder.
		assertEquals(3, adapter.getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], adapter.getItem(i).title);
			assertEquals(files[i], adapter.getItem(i).uri);
			assertNotNull(screen.getAssets().open(player.getPlaylist().audioFolder + "/" + files[i]));
		}
		assertEquals("Audio71600", player.getPlaylist().audioFolder);
	}

	@Test
	public void tappingRowsPlaysAndSwitchesAndStopStops() {
		list().getChildAt(0).performClick();
		assertPlaying("Short Scream");
		assertTrue(rowShowsPlaying(0));

		list().getChildAt(1).performClick();
		assertPlaying("Long Scream");
		assertFalse(rowShowsPlaying(0));
		assertTrue(rowShowsPlaying(1));

		// Stop comes through the options menu here rather than the button.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		assertTrue(host.waitFor(player::isStopped));
		assertFalse(rowShowsPlaying(1));
	}

	@Test
	public void leavingTheScreenStopsPlayback() {
		list().getChildAt(0).performClick();
		assertPlaying("Short Scream");
		// Both leaving the screen and pausing it must stop playback.
		host.controller.userLeaving();
		assertTrue(host.waitFor(player::isStopped));

		list().getChildAt(2).performClick();
		assertPlaying("High Scream");
		host.controller.pause();
		assertTrue(host.waitFor(player::isStopped));
	}

	@Test
	public void transportButtonsDriveThePlayer() {
		// From stopped, next starts the first sound; prev after stop wraps round to the last, High
		// Scream.
		tap(R.id.next);
		assertPlaying("Short Scream");
		tap(R.id.next);
		assertPlaying("Long Scream");
		tap(R.id.prev);
		assertPlaying("Short Scream");
		tap(R.id.pause);
		assertTrue(player.isPaused());
		tap(R.id.play);
		assertPlaying("Short Scream");
		tap(R.id.stop);
		assertTrue(player.isStopped());
		tap(R.id.prev);
		assertPlaying("High Scream");
	}

	@Test
	public void aSoundChosenWhilePausedStartsFromItsBeginningAndPlayResumes() {
		// Each sound plays 500 ms and is paused; choosing another, by row or next, must restart
		// under 100 ms, while play after a pause resumes at 500 or more.
		list().getChildAt(0).performClick();
		assertPlaying("Short Scream");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tap(R.id.pause);
		list().getChildAt(1).performClick();
		assertPlaying("Long Scream");
		assertTrue(player.getCurrentPosition() < 100);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tap(R.id.pause);
		tap(R.id.next);
		assertPlaying("High Scream");
		assertTrue(player.getCurrentPosition() < 100);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tap(R.id.pause);
		tap(R.id.play);
		assertPlaying("High Scream");
		assertTrue(player.getCurrentPosition() >= 500);
	}

	@Test
	public void repeatIndicatorCyclesWithToastAndIsKept() {
		// Four taps cycle ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK, each with its toast;
		// that last mode must survive destroying and relaunching the screen.
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);

		host.controller.pause().stop().destroy();
		screen = host.launch(Audio71600.class);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	@Test
	public void repeatSubmenuSetsTheModeAndShowsItChecked() {
		// A real MenuBuilder lets the checked state be read back after onPrepareOptionsMenu; the
		// mode is also stored by enum name under REPEAT_MODE.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
		screen.onPrepareOptionsMenu(menu);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), screen.getSharedPreferences(
				Audio71600.PREFS_KEY, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		// With repeat OFF the end stops playback; one tap (ONE_TRACK) replays Long Scream; a
		// second (ALL_TRACKS) goes from the last sound, High Scream, back to the first.
		list().getChildAt(0).performClick();
		assertPlaying("Short Scream");
		playToEnd();
		assertTrue(player.isStopped());

		tap(R.id.indicator_repeat);
		list().getChildAt(1).performClick();
		assertPlaying("Long Scream");
		playToEnd();
		assertPlaying("Long Scream");

		tap(R.id.indicator_repeat);
		list().getChildAt(2).performClick();
		assertPlaying("High Scream");
		playToEnd();
		assertPlaying("Short Scream");
	}

	@Test
	public void rowHandlersPlayPauseStopAndRewind() {
		// Group 14 on row 1 plays it; group 16 on row 0, not the playing row, leaves playback on,
		// while on row 1 it pauses; group 15 on row 1 resumes.
		host.contextItem(14, 1);
		assertPlaying("Long Scream");
		host.contextItem(16, 0);
		assertTrue(player.isPlaying());
		host.contextItem(16, 1);
		assertTrue(player.isPaused());
		host.contextItem(15, 1);
		assertPlaying("Long Scream");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.getCurrentPosition() >= 500);
		// Group 18 on the playing row must rewind it under 100 ms, and on another row reset that
		// row's stored progress from 700 to 0.
		String otherUri = player.getPlaylist().getUri(2);
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.setPlaybackPosition(otherUri, 700);
		host.contextItem(18, 1);
		assertTrue(player.getCurrentPosition() < 100);
		host.contextItem(18, 2);
		assertEquals(0, cache.getItem(otherUri).progress);

		// Group 17 on a row that is not playing leaves playback running; on the playing row it
		// stops it.
		host.contextItem(17, 0);
		assertTrue(player.isPlaying());
		host.contextItem(17, 1);
		assertTrue(player.isStopped());
	}
}
