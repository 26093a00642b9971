/*
 * Holds one process-wide AdStore, which callers reach through the static getStore.
 */
package com.adsdk.core.display.base;

import com.adsdk.core.display.io.cache.AdStore;

public final class DisplayManager {

	private static final AdStore store = new AdStore();

	private DisplayManager() {
	}

	public static AdStore getStore() {
		return store;
	}
}
