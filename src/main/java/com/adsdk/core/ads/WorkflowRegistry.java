package com.adsdk.core.ads;

import com.adsdk.core.creative.JsCreative;

/**
 * The handler of each creative type.
 */
public class WorkflowRegistry {

	private static final WorkflowRegistry instance = new WorkflowRegistry();

	public static WorkflowRegistry getInstance() {
		return instance;
	}

	/** A new handler for the type (a handler keeps one load's state), or null. */
	public WorkflowHandler find(String type) {
		return "pelmevex".equals(type) ? new JsCreative() : null;
	}
}
