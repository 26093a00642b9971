package com.adsdk.core.display;

import com.c.a.d.AdController;

import java.util.HashMap;

/**
 * Receives the service's events, which SdkBridge turns from broadcasts into calls.
 */
public interface ServiceListener {
	void onDeviceInitialized();

	void onServiceStarted();

	void onServiceStopped();

	void onServiceError(int errorCode, String lastError);

	void onAdLoaded(AdController controller);

	void onAdFailed(AdController controller);

	void onAdClosed(AdController controller, boolean rewarded, HashMap<String, String> closeParams);
}
