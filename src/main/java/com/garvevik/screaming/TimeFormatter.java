package com.garvevik.screaming;

import java.util.Locale;

/**
 * Formats a position in milliseconds as m:ss, or h:mm:ss from one hour on. Example: 65,000 gives
 * "1:05" and 3,725,000 gives "1:02:05".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int milliseconds) {
		int totalSeconds = Math.max(milliseconds, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
