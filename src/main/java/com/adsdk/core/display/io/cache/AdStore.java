package com.adsdk.core.display.io.cache;

import com.adsdk.core.display.model.AdManifest;

/**
 * Holds the manifest the engine session loaded.
 */
public class AdStore {

	private volatile AdManifest manifest;

	public AdManifest getManifest() {
		return manifest;
	}

	public void setManifest(AdManifest manifest) {
		this.manifest = manifest;
	}
}
