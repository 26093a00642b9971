package com.adsdk.core.engine.data.session;

import com.adsdk.core.engine.AdService;

/**
 * The ad engine of one AdService: its core and the sessions it creates.
 */
public class Engine {

	private final AdService service;
	private final EngineCore core = new EngineCore();
	private final EngineSettings settings = new EngineSettings();

	public Engine(AdService service) {
		this.service = service;
	}

	public EngineSession createSession() {
		return new EngineSession(service, core);
	}

	public EngineCore getCore() {
		return core;
	}

	public EngineSettings getSettings() {
		return settings;
	}
}
