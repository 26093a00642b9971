package com.adsdk.facade;

import android.content.Context;

/**
 * The SDK's API, as AdSdk.getInstance() gives it.
 */
public interface AdApi {
	/** Starts the SDK for the app appID at the ad server baseURL; the listener hears onStarted. */
	void initialize(Context context, String baseURL, String appID, AdEventsListener listener);

	/** Loads an ad for the zone: onAdReady or onAdUnavailable follows. */
	void requestAd(Context context, String zone);

	/** Shows the zone's loaded ad. */
	void showAd(Context context, String zone);

	/** From the app's onResume: delivers what happened meanwhile. */
	void onResume(Context context);

	/** From the app's onPause. */
	void onPause(Context context);
}
