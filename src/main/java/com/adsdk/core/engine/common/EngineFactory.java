/*
 * Creates a new Engine for the given AdService on each call; nothing is cached.
 */
package com.adsdk.core.engine.common;

import com.adsdk.core.engine.AdService;
import com.adsdk.core.engine.data.session.Engine;

public final class EngineFactory {

	private EngineFactory() {
	}

	public static Engine create(AdService service) {
		return new Engine(service);
	}
}
