package com.adsdk.core.engine.data.session;

/**
 * What the workflow's first step gives: the builder for the ad call, null when the manifest has no
 * ad call.
 */
public class AdResponse {

	private final AdCallBuilder callBuilder;

	public AdResponse(AdCallBuilder callBuilder) {
		this.callBuilder = callBuilder;
	}

	public AdCallBuilder getCallBuilder() {
		return callBuilder;
	}
}
