// Stand-in for the first third-party viewability vendor ("moat" in the session params), not here.
package com.adsdk.core.display.tracking;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import com.c.a.d.AdController;

/**
 * Takes the ad's viewability events and reports nothing: the vendor's SDK is not part of this
 * build, so isEnabled is false.
 */
public class AdTracker {

	public AdTracker(Activity activity) {
	}

	public static boolean isEnabled() {
		return false;
	}

	public void start() {
	}

	public void enableVideoTracking() {
	}

	public void trackVideo(AdController controller, MediaPlayer player, View videoView) {
	}

	public void onVideoCompleted() {
	}

	public void onOptIn() {
	}

	public void onClose() {
	}
}
