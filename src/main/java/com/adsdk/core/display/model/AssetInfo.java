package com.adsdk.core.display.model;

/**
 * A catalog asset: where it is downloaded from and its size in bytes (0 when not known).
 */
public class AssetInfo {

	private final String url;
	private final long size;

	public AssetInfo(String url, long size) {
		this.url = url;
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public long getSize() {
		return size;
	}
}
