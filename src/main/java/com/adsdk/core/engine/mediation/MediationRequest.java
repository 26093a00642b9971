package com.adsdk.core.engine.mediation;

import com.adsdk.core.analytics.AdAnalytics;

import org.json.JSONObject;

import java.util.Map;

/**
 * The manifest's mediation call. Its url and body take the current request's macros (%ZONE%,
 * %PROPERTY%) from AdAnalytics.
 */
public class MediationRequest {

	/** The controller type of a mediated ad. */
	public static final String TYPE_MEDIATION = "mediation";

	private final String method;
	private final String url;
	private final String body;
	private final String payloadConfig;
	private String testUrl;

	public MediationRequest(JSONObject json) {
		method = json.optString("method", "GET");
		url = json.optString("url");
		body = json.optString("body");
		JSONObject payload = json.optJSONObject("payload");
		payloadConfig = payload == null ? null : payload.toString();
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return expand(url);
	}

	public String getBody() {
		return expand(body);
	}

	private static String expand(String text) {
		String expanded = text;
		for (Map.Entry<String, Object> macro : AdAnalytics.getInstance().macros.entrySet()) {
			if (macro.getValue() != null) {
				expanded = expanded.replace(macro.getKey(), macro.getValue().toString());
			}
		}
		return expanded;
	}

	/** How the payload is read, as JSON text: "html" names the key that holds the ad's markup. */
	public String getPayloadConfig() {
		return payloadConfig;
	}

	public void prepareUrl() {
		testUrl = getUrl();
	}

	public String getTestUrl() {
		return testUrl;
	}
}
