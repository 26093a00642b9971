// Stand-in for the mediation host's advert: one load or show of a request through an adapter.
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

public class TapdaqAd {

	/** The error code of a load that timed out. */
	public static final int TIMEOUT = 1003;

	private final TDAdRequest request;
	private final int timeout;
	private TMAdListenerBase listener;
	private boolean loadFinished;

	public TapdaqAd(Object statsManager, TDAdRequest request, String name, int timeout, boolean publisherKeys, String versionId) {
		this.request = request;
		this.timeout = timeout;
	}

	/** Fails the load with TIMEOUT when it has not ended within the adapter's timeout. */
	public TapdaqAd withTimeout(Activity activity, final TDAdRequest request) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (finishLoad()) {
					request.getListener().didFailToLoad(new TMAdError(TIMEOUT, "Load timed out"));
				}
			}
		}, timeout);
		return this;
	}

	/** Ends the load; false when it had ended already. */
	public synchronized boolean finishLoad() {
		boolean first = !loadFinished;
		loadFinished = true;
		return first;
	}

	public void setAdListener(TMAdListenerBase listener) {
		this.listener = listener;
	}

	public TMAdListenerBase getAdListener() {
		return listener;
	}

	public int getType() {
		return request.getType();
	}

	public TDAdRequest getAdRequest() {
		return request;
	}

	public String getPlacementTag() {
		return request.getPlacementTag();
	}
}
