// Stand-in for the mediation host's ad event handler: passes an adapter's events to the app.
package com.tapdaq.sdk.common;

import android.app.Activity;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.model.launch.TMReward;

/**
 * Hands each event to the listener of the ad's request. A load that already ended (by its timeout)
 * reports nothing more.
 */
public class TMAdEventHandler {

	public void OnDidLoad(TapdaqAd ad) {
		if (ad.finishLoad()) {
			ad.getAdListener().didLoad();
		}
	}

	public void OnDidFailToLoad(Activity activity, TapdaqAd ad, TDAdRequest request, TMAdError error) {
		if (ad.finishLoad()) {
			request.getListener().didFailToLoad(error);
		}
	}

	public void OnDidDisplay(TapdaqAd ad) {
		ad.getAdListener().didDisplay();
	}

	public void OnDidClick(TapdaqAd ad) {
		ad.getAdListener().didClick();
	}

	public void OnDidClose(Activity activity, TapdaqAd ad) {
		ad.getAdListener().didClose();
	}

	public void OnRewardVerified(Activity activity, TapdaqAd ad, TMReward reward, boolean valid) {
		ad.getAdListener().didVerify(reward);
	}
}
