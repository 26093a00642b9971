/*
 * Fetches a VAST document over HTTP and reads its first MediaFile url and its Duration with
 * regexes rather than an XML parser.
 */
package com.adsdk.core.creative;

import com.adsdk.core.ads.AdWorkflow;
import com.adsdk.core.engine.common.HttpUtils;
import com.c.a.d.AdController;

/**
 * Reads a VAST document: the first MediaFile's url and the Duration.
 */
public class VastParser {

	public VastResult parse(String vastUrl, AdController controller, LoadContext context) throws Exception {
		String xml = HttpUtils.fetch(vastUrl, null);
		// Takes the first MediaFile's text, with an optional CDATA wrapper and any surrounding
		// whitespace stripped, or null when there is none.
		String videoUrl = AdWorkflow.matchGroup(xml, "(?s)<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:\\]\\]>)?\\s*</MediaFile>", 1);
		String duration = AdWorkflow.matchGroup(xml, "(?s)<Duration>\\s*(.*?)\\s*</Duration>", 1);
		return new VastResult(videoUrl, duration);
	}
}
