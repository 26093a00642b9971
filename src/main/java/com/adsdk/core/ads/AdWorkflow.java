package com.adsdk.core.ads;

import com.adsdk.core.display.model.AdManifest;
import com.adsdk.core.engine.data.session.AdCallBuilder;
import com.adsdk.core.engine.data.session.AdResponse;
import com.adsdk.core.engine.data.session.Engine;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ad request's path through the engine: the manifest it works from and the ad call.
 */
public class AdWorkflow {

	private final Engine engine;

	public AdWorkflow(Engine engine) {
		this.engine = engine;
	}

	public AdManifest getManifest() {
		return engine.getCore().getManifest();
	}

	/** The ad call of the manifest; throws before a manifest is loaded. */
	public AdResponse loadResponse() {
		AdManifest manifest = getManifest();
		if (manifest == null) {
			throw new IllegalStateException("no manifest loaded");
		}
		String template = manifest.getAppSettings().getAdCallUrl();
		return new AdResponse(template == null ? null : new AdCallBuilder(template));
	}

	/**
	 * A field of an ad answer: the JSON key's value when there is JSON, else the regex's first group
	 * in the text. Null when neither has it.
	 */
	public static String extractField(String text, JSONObject json, String regex, String key) {
		if (json != null) {
			return json.has(key) ? json.optString(key) : null;
		}
		return matchGroup(text, regex, 1);
	}

	/** The group of the regex's first match in text, or null. */
	public static String matchGroup(String text, String regex, int group) {
		if (text == null) {
			return null;
		}
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(group) : null;
	}
}
