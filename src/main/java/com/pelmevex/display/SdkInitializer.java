package com.pelmevex.display;

import android.app.Activity;

import com.adsdk.core.display.util.AppUtils;

/**
 * Display-side set-up of a creative: makes the activity the one in front (AppUtils).
 */
public final class SdkInitializer {

	private SdkInitializer() {
	}

	public static void init(Activity activity) {
		AppUtils.setCurrent(activity);
	}
}
