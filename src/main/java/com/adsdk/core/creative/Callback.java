/*
 * A no-argument action; DownloadQueue runs one on success and one on failure.
 */
package com.adsdk.core.creative;

public interface Callback {
	void run();
}
