package com.adsdk.core.creative;

import com.adsdk.core.display.io.cache.AssetCache;
import com.adsdk.core.display.model.AdManifest;

/**
 * What a creative load works with: the manifest's asset catalog and the asset cache.
 */
public class LoadContext {

	private final AdManifest catalog;
	private final AssetCache cache;

	public LoadContext(AdManifest catalog, AssetCache cache) {
		this.catalog = catalog;
		this.cache = cache;
	}

	public AdManifest getCatalog() {
		return catalog;
	}

	public AssetCache getCache() {
		return cache;
	}
}
