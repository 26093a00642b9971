package com.adsdk.core.engine;

/**
 * The engine's own bootstrap, registered with the bridge for the "pelmevex" creatives when the
 * engine starts, beside the display's SdkInitializer and AppBootstrap. The engine needs no set-up
 * of its own on the display side.
 */
public final class EngineBootstrap {

	private EngineBootstrap() {
	}
}
