// Stand-in for the mediation host's app listener: the app overrides what it wants to hear.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.launch.TMReward;

public class TMAdListenerBase {

	public void didLoad() {
	}

	public void didFailToLoad(TMAdError error) {
	}

	public void didDisplay() {
	}

	public void didClick() {
	}

	public void didClose() {
	}

	public void didVerify(TMReward reward) {
	}
}
