package com.pelmevex.display;

import android.app.Activity;

import com.adsdk.core.engine.AdService;

/**
 * App-side set-up of a creative: gives the SDK the app's context when it has none yet, as after
 * the process was restarted into the ad.
 */
public final class AppBootstrap {

	private AppBootstrap() {
	}

	public static void init(Activity activity) {
		if (AdService.getContext() == null) {
			AdService.setContext(activity.getApplicationContext());
		}
	}
}
