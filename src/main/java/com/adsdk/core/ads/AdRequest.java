package com.adsdk.core.ads;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A request for an ad in a zone (the ad unit), with its targeting keywords.
 */
public class AdRequest {

	private static final String AD_UNIT = "adunit";

	private final String zone;
	private final HashMap<String, String> targeting;
	private String property;

	public AdRequest(String zone, HashMap<String, String> targeting) {
		this.zone = zone;
		this.targeting = targeting;
	}

	/** The request carried by an init-ad event: its ad unit and, as the other strings, its targeting. */
	public AdRequest(Bundle extras) {
		this(adUnitOf(extras), new HashMap<String, String>());
		for (String key : extras.keySet()) {
			if (!key.equals(AD_UNIT) && extras.get(key) instanceof String) {
				targeting.put(key, extras.getString(key));
			}
		}
	}

	public static String adUnitOf(Bundle extras) {
		return extras == null ? null : extras.getString(AD_UNIT);
	}

	public String getAdUnit() {
		return zone;
	}

	public String getZone() {
		return zone;
	}

	public HashMap<String, String> getTargeting() {
		return targeting;
	}

	/** The manifest's property the ad was requested for. */
	public void setProperty(String property) {
		this.property = property;
	}
}
