package com.adsdk.facade;

/**
 * The app's callbacks; each gets the zone of the ad it is about.
 */
public interface AdEventsListener {
	void onStarted(String zone);

	void onAdShown(String zone);

	void onAdReady(String zone);

	void onAdUnavailable(String zone);

	void onAdClicked(String zone);

	void onAdClosed(String zone);

	void onAdRewardConfirmation(String zone);
}
