/*
 * Runs each request on the IntentService worker thread. It builds the media store record for the
 * sound, creates the shared file and its entry, streams the asset bytes into it and then points
 * the system default of the requested type at the new entry. A failure at any step turns the
 * single result broadcast into ERROR.
 */
package com.garvevik.screaming;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a sound out of the assets into the shared folder for its RINGTONE_TYPE, registers it as
 * audio of that type and makes it the default sound of the type. Broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.garvevik.screaming.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a RINGTONE_TYPE extra the sound becomes the phone ringtone.
		int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// Example: folder "Audio71600" and uri "clips/scream.mp3" give the asset
			// "Audio71600/clips/scream.mp3" and the file name "scream.mp3".
			String assetPath = (audioFolder != null && audioFolder.length() > 0)
					? audioFolder + "/" + item.uri : item.uri;
			String fileName = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The type is guessed from the file extension and is null when the extension is not
			// known.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
			// At most one of these three flags is true; a type outside the three leaves all of
			// them false while the file still goes to the ringtones folder.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// From Android 10 the media store writes the shared file itself; before, the app does.
			Uri soundUri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getFolderName(ringtoneType));
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A failed insert leaves both soundUri and out null, which the check below turns
				// into an error.
				out = (soundUri != null) ? getContentResolver().openOutputStream(soundUri) : null;
			} else {
				File folder = Environment.getExternalStoragePublicDirectory(getFolderName(ringtoneType));
				folder.mkdirs();
				File soundFile = new File(folder, fileName);
				// Before Android 10 the entry points at the file through its absolute path in
				// DATA.
				values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
				out = new FileOutputStream(soundFile);
				soundUri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values);
			}
			if (soundUri == null || out == null) {
				throw new IOException("Unable to register " + fileName);
			}
			// The output stream joins the try so that it is closed after the copy, whichever
			// branch opened it.
			try (InputStream in = getAssets().open(assetPath); OutputStream soundOut = out) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					soundOut.write(buffer, 0, count);
				}
			}
			// Changing system settings needs the WRITE_SETTINGS permission; without it this throws
			// SecurityException, which is caught below as an error.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
		} catch (IOException | RuntimeException e) {
			// A missing AUDIO_ITEM makes item null and fails above with a RuntimeException, so the
			// message then carries an empty title.
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound,
					(item != null) ? item.title : ""));
		}
		// LocalBroadcastManager matches categories as an IntentFilter does, so receivers must list
		// CATEGORY_DEFAULT to get the result.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * TYPE_RINGTONE and any type outside the two cases share the default branch.
	 */
	private static String getFolderName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
