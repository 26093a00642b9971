package com.adsdk.core.display.io.cache;

import android.content.Context;

import com.adsdk.core.creative.DownloadQueue;
import com.adsdk.core.display.io.storage.StorageUtils;
import com.adsdk.core.engine.AdService;

import java.io.File;

/**
 * The creatives' asset cache, a folder in the app's external cache.
 */
public class AssetCache {

	/** The cache folder, or "" when external storage is not available. */
	public String getDirectory() {
		Context context = AdService.getContext();
		File base = context == null ? null : context.getExternalCacheDir();
		if (base == null || !StorageUtils.isSdCardAvailable()) {
			return "";
		}
		File directory = new File(base, "adsdk");
		directory.mkdirs();
		return directory.getAbsolutePath();
	}

	/** Downloads the queue's files in the background; the queue reports the outcome. */
	public void download(final DownloadQueue queue) {
		new Thread(queue, "adsdk-download").start();
	}
}
