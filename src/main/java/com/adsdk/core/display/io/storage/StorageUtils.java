/*
 * Static checks on external storage and on whether a value can be downloaded.
 */
package com.adsdk.core.display.io.storage;

import com.adsdk.core.engine.data.util.DataUtils;

public final class StorageUtils {

	private StorageUtils() {
	}

	public static boolean isSdCardAvailable() {
		return DataUtils.isSdCardMounted();
	}

	/** Whether the value is an address to download. */
	public static boolean isDownloadable(String value) {
		return value != null && (value.startsWith("http://") || value.startsWith("https://"));
	}
}
