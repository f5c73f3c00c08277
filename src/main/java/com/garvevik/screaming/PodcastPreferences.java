package com.garvevik.screaming;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's default preferences file.
 */
final class PodcastPreferences {
	private static final String PREFS_NAME = "com.garvevik.screaming.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PlayerType";

	private PodcastPreferences() {
	}

	/**
	 * STREAM unless another player type was stored; valueOf throws for a name that is not one.
	 */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
