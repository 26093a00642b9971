package com.adsdk.core.ads;

public interface WorkflowCallback {
	/** The workflow could not give an ad: the regular one is to be resolved. */
	void onFallback();
}
