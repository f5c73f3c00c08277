/*
 * Drives the sound screen's long-press menu under Robolectric to check that a row's sound becomes
 * the default ringtone, notification or alarm sound. Each test starts from a freshly launched
 * screen with write-settings access refused. The first set therefore walks through the system
 * settings screen and then the storage permission request. choose opens the menu and picks an
 * entry by group, clickLatestDialog answers the explanation dialog, and assertDefaultSet waits for
 * the success broadcast and compares the stored sound with the bundled file. Recorded broadcasts
 * are cleared after each success check, so the next type starts from an empty list.
 */
package com.garvevik.screaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Setting a sound as ringtone, notification or alarm sound from a row's long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Host host;
	private Audio71600 screen;
	private List<Intent> results;

	@Before
	public void launch() {
		host = new Host();
		screen = host.launch(Audio71600.class);
		// Write-settings access starts refused, so every test begins as a user who has not granted
		// it; tests that need it switch the mode to allowed themselves.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		// The list is kept for the whole test: success and error broadcasts collect here, and the
		// refusal test relies on it staying empty.
		results = host.record(Audio71600.BROADCAST_RINGTONE_SET, Audio71600.BROADCAST_RINGTONE_ERROR);
	}

	/** The user's answer on the system's write-settings screen. */
	private void allowWriteSettings(int mode) {
		// Changes the app-op mode for this app's own uid and package in the shadow AppOpsManager,
		// so the screen's later checks see the new answer without leaving the activity.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	/** Long-presses a row and picks the menu entry of the group. */
	private void choose(int row, int group) {
		// A real menu builder lets the screen add its entries as it would on a long-press, with
		// the row given by its position in the playlist.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The first item whose group matches is selected; in these tests group 1 sets the
			// ringtone, 2 the notification sound and 3 the alarm sound.
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				// Pumped before returning, so whatever the selection posts has run by the time the
				// caller checks.
				host.pump();
				return;
			}
		}
		throw new AssertionError("No entry of group " + group);
	}

	private void clickLatestDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.pump();
	}

	private void assertDefaultSet(int type) throws IOException {
		// The set finishes asynchronously, so this polls until a success broadcast arrives before
		// reading the default.
		assertTrue(host.waitFor(() -> results.stream().anyMatch(r -> Audio71600.BROADCAST_RINGTONE_SET.equals(r.getAction()))));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
		// The stream's available byte count is compared with the length of the bundled short
		// scream asset to check the stored sound against it.
		try (InputStream in = screen.getContentResolver().openInputStream(sound)) {
			assertEquals(new File("src/main/assets/Audio71600/scream_short.wav").length(), in.available());
		}
		// Cleared so the next type's check cannot pass on this type's broadcast.
		results.clear();
	}

	@Test
	public void setsEachTypeWithThePermissionsGrantedAlongTheWay() throws IOException {
		choose(0, 1);
		// Accepting the explanation dialog must send the user to the system write-settings screen,
		// started for a result.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The grant is recorded before the result comes back, since the screen checks the mode
		// again when the settings screen reports.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		// Once write-settings access is held, the storage permission is asked for next; the grant
		// goes into the shadow application before the result callback runs.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertDefaultSet(RingtoneManager.TYPE_RINGTONE);

		// Both permissions are now held, so notification and alarm are set at once without any
		// dialog.
		choose(0, 2);
		assertDefaultSet(RingtoneManager.TYPE_NOTIFICATION);
		choose(0, 3);
		assertDefaultSet(RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void refusalAtEachStepLeavesNothingPending() {
		// First refusal: the user declines the write-settings explanation, and a later settings
		// result with code 50 must not resume the set, even though access is now allowed.
		choose(0, 2);
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Second refusal: the rationale flag makes the screen explain the storage request first;
		// the request, code 3 like the alarm group, is then denied and a stray settings result
		// arrives again.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(0, 3);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		screen.onRequestPermissionsResult(3, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		host.pump();
		// Neither refusal may have started a service or sent a broadcast.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertTrue(results.isEmpty());
	}

	@Test
	public void noStorageAndLiveStreamGiveTheirToasts() {
		// Both permissions are held up front, so only the storage state and the track type decide
		// the outcome.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(STORAGE);
		// With external storage unmounted, setting the notification sound stops with a toast
		// naming that type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(1, 2);
		assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Marking row 1 as a live stream in the service's playlist makes the alarm entry refuse it
		// with its own toast; no service starts in either case.
		host.service(SoundboardService.class).getPlaylist().getItem(1).trackType = AudioItem.TrackType.LIVE_STREAM;
		choose(1, 3);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}
}
