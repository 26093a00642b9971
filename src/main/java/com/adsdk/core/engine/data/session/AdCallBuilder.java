/*
 * Turns a property id and zone into the ad call url by url-encoding both into the template, then
 * either fetches that url or packs it with the raw values into a parameter map.
 */
package com.adsdk.core.engine.data.session;

import com.adsdk.core.engine.common.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Builds and makes the ad call from the manifest's template, whose %PROPERTY% and %ZONE% macros
 * take the request's values.
 */
public class AdCallBuilder {

	private final String template;

	public AdCallBuilder(String template) {
		this.template = template;
	}

	public String buildUrl(String propId, String zone) throws UnsupportedEncodingException {
		// Encoding first keeps reserved characters out of the query; for example zone "top banner"
		// becomes "top+banner", and every occurrence of each macro is replaced.
		return template.replace("%PROPERTY%", URLEncoder.encode(propId, "UTF-8"))
				.replace("%ZONE%", URLEncoder.encode(zone, "UTF-8"));
	}

	public String request(String propId, String zone) throws IOException {
		return HttpUtils.fetch(buildUrl(propId, zone), null);
	}

	public HashMap<String, String> buildParams(String propId, String zone) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("property", propId);
		params.put("zone", zone);
		try {
			params.put("url", buildUrl(propId, zone));
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		return params;
	}
}
