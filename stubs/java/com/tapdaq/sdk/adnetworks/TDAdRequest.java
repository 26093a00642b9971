// Stand-in for the mediation host's ad request.
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.listeners.TMAdListenerBase;

/**
 * The app's request for an ad of a type (2 video, 3 rewarded video), with the listener that hears
 * about it.
 */
public class TDAdRequest {

	public static final int VIDEO = 2;
	public static final int REWARDED_VIDEO = 3;

	private final int type;
	private final TMAdListenerBase listener;
	private String placementTag;

	public TDAdRequest(int type, TMAdListenerBase listener) {
		this.type = type;
		this.listener = listener;
	}

	public int getType() {
		return type;
	}

	public TMAdListenerBase getListener() {
		return listener;
	}

	public String getPlacementTag() {
		return placementTag;
	}

	public void setPlacementTag(String placementTag) {
		this.placementTag = placementTag;
	}
}
