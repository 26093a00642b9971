package com.adsdk.core.engine.config;

/**
 * The configuration the engine session loaded: the address its manifest came from.
 */
public class AdConfig {

	public final String url;

	public AdConfig(String url) {
		this.url = url;
	}
}
