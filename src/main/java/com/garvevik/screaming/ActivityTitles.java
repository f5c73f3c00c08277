package com.garvevik.screaming;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the screens listed in activity_000_classes: each screen's title is the string named
 * after its class, such as Audio71600_activity_title.
 */
final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The app's name for an index outside the list, and the class name when it has no title.
	 */
	static String getTitle(Context context, int activityIndex) {
		Resources resources = context.getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		if (activityIndex < 0 || activityIndex >= classNames.length) {
			return context.getString(R.string.app_name);
		}
		int titleId = resources.getIdentifier(classNames[activityIndex] + "_activity_title", "string",
				context.getPackageName());
		return (titleId != 0) ? resources.getString(titleId) : classNames[activityIndex];
	}
}
