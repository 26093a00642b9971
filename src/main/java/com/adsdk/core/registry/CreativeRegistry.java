/*
 * A single shared registry: requests are filed by their creative id, so registering a second
 * request with the same id replaces the first, and get returns null for an unknown id.
 */
package com.adsdk.core.registry;

import com.adsdk.core.SdkVersion;
import com.adsdk.core.creative.CreativeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The creatives being loaded, by creative id, and the SDK variables every creative receives.
 */
public class CreativeRegistry {

	private static final CreativeRegistry instance = new CreativeRegistry();

	/**
	 * Public and mutable; it is a plain HashMap, unlike the concurrent map of requests.
	 */
	public final Map<String, String> sdkVars = new HashMap<String, String>();

	private final Map<String, CreativeRequest> requests = new ConcurrentHashMap<String, CreativeRequest>();

	private CreativeRegistry() {
		sdkVars.put("sdkVersion", SdkVersion.version);
		sdkVars.put("platform", "android");
	}

	public static CreativeRegistry getInstance() {
		return instance;
	}

	public void register(CreativeRequest request) {
		requests.put(request.getCreativeId(), request);
	}

	public CreativeRequest get(String creativeId) {
		return requests.get(creativeId);
	}
}
