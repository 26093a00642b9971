package com.adsdk.core.ads;

import com.c.a.d.AdController;

/**
 * Loads the ad of one creative type into its controller.
 */
public interface WorkflowHandler {
	/** Hears when the load falls back; null for none. */
	void setListener(WorkflowCallback listener);

	void run(AdController controller, AdWorkflow workflow);
}
