// Stand-in for the device's advertising-ID service (Google Play services), which this build lacks.
package com.adsdk.core;

import android.content.Context;

/**
 * Answers as a device without an advertising-ID service: no id, tracking off. AdService then falls
 * back to ANDROID_ID.
 */
public final class AdIdProvider {

	private AdIdProvider() {
	}

	public static AdIdInfo getInfo(Context context) {
		return new AdIdInfo(null, false);
	}

	public static final class AdIdInfo {
		private final String id;
		private final boolean trackingEnabled;

		AdIdInfo(String id, boolean trackingEnabled) {
			this.id = id;
			this.trackingEnabled = trackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isTrackingEnabled() {
			return trackingEnabled;
		}
	}
}
