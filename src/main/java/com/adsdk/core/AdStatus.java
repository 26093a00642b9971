/*
 * Loads an advertising id and a tracking flag from the private "adsdk" shared preferences and
 * exposes them through getters, next to package-visible zone and ready fields that have their own
 * getters.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AdStatus {
	
	String zone;
	boolean ready;
	private String id;
	private boolean trackingEnabled;
	
	public boolean isAvailable(Context context){
		return false;
	}
	
	public String getZone() {
		return zone;
	}
	public boolean getReady() {
		return ready;
	}

	/**
	 * Reads the advertising id kept in the "adsdk" preferences; false when none is kept.
	 */
	public boolean load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("adsdk", Context.MODE_PRIVATE);
		id = prefs.getString("ad_id", null);
		trackingEnabled = prefs.getBoolean("ad_tracking", false);
		// Until load runs, getId returns null and isTrackingEnabled returns false, their field
		// defaults.
		return id != null;
	}

	public String getId() {
		return id;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}
}
