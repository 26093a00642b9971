// Stand-in for the second third-party viewability vendor ("ias" in the session params), not here.
package com.adsdk.core.display.tracking;

import android.app.Activity;

/**
 * Takes the ad's viewability events and reports nothing: the vendor's SDK is not part of this
 * build, so isEnabled is false.
 */
public class ViewabilityTracker {

	public ViewabilityTracker(Activity activity, boolean nativeVideo) {
	}

	public static boolean isEnabled() {
		return false;
	}

	public void onAdLoading() {
	}

	public void onVideoPrepared() {
	}

	public void onVideoCompleted() {
	}

	public void onOptIn() {
	}

	public void onClickThrough() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onClose() {
	}
}
