package com.garvevik.screaming;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
final class AdHelper {

	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	static void refresh() {
	}
}
