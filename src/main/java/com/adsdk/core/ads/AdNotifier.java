package com.adsdk.core.ads;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adsdk.core.engine.AdService;
import com.adsdk.core.metrics.AnalyticsManager;
import com.c.a.d.AdController;

/**
 * Tells the app how a controller's load ended. The controller is kept as finished until the
 * listener has heard of it, so that a listener set later still hears.
 */
public class AdNotifier {

	private static final AdNotifier instance = new AdNotifier();

	public static AdNotifier getInstance() {
		return instance;
	}

	/** Broadcasts ad-did-load; a first load is also tracked as OnAdLoaded. */
	public void notifyAdReady(AdController controller, boolean firstLoad) {
		if (firstLoad) {
			AnalyticsManager.getInstance().track("OnAdLoaded", "", controller);
		}
		notify(controller, "ad-did-load");
	}

	public void notifyAdFailed(AdController controller) {
		AnalyticsManager.getInstance().track("OnAdFailed", "", controller);
		notify(controller, "ad-did-fail");
	}

	private void notify(AdController controller, String action) {
		AdService.addDisplayedController(controller);
		Intent intent = new Intent(action);
		intent.putExtra("adunit", controller.getAdUnit());
		LocalBroadcastManager.getInstance(AdService.getContext()).sendBroadcast(intent);
	}
}
