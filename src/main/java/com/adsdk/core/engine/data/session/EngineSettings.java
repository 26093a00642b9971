package com.adsdk.core.engine.data.session;

import org.json.JSONObject;

/**
 * Engine settings; the manifest's "settings" object overrides the defaults.
 */
public class EngineSettings {

	private final VideoSettings videoSettings = new VideoSettings();
	private volatile boolean offlineMetrics = true;

	public VideoSettings getVideoSettings() {
		return videoSettings;
	}

	/** Whether metrics are queued while offline, to be sent later. */
	public boolean isOfflineMetrics() {
		return offlineMetrics;
	}

	void load(JSONObject json) {
		if (json != null) {
			videoSettings.nativeVideo = json.optBoolean("nativeVideo", false);
			offlineMetrics = json.optBoolean("offlineMetrics", true);
		}
	}

	public static class VideoSettings {
		private volatile boolean nativeVideo;

		/** Whether video plays in a native player rather than in the ad's page. */
		public boolean isNativeVideo() {
			return nativeVideo;
		}
	}
}
