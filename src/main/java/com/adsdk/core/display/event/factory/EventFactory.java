package com.adsdk.core.display.event.factory;

import android.os.Bundle;

import java.util.Map;

public final class EventFactory {

	private EventFactory() {
	}

	/** The service event's extras: the given ones plus the request's targeting keywords. */
	public static Bundle buildEvent(Map<String, String> targeting, Bundle extras) {
		if (targeting != null) {
			for (Map.Entry<String, String> keyword : targeting.entrySet()) {
				extras.putString(keyword.getKey(), keyword.getValue());
			}
		}
		return extras;
	}
}
