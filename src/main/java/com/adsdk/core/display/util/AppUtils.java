package com.adsdk.core.display.util;

import android.app.Activity;

import com.adsdk.core.engine.AdService;
import com.c.a.d.AdController;

/**
 * Tracks the activity that shows an ad, while it is in front, and finds the ad an activity shows.
 */
public final class AppUtils {

	private static volatile Activity current;

	private AppUtils() {
	}

	public static void setCurrent(Activity activity) {
		current = activity;
	}

	/** The controller of the ad that activity shows (its "adunit" extra), or null. */
	public static AdController getController(Activity activity) {
		String adUnit = activity == null ? null : activity.getIntent().getStringExtra("adunit");
		return adUnit == null ? null : AdService.getController(adUnit);
	}
}
