package com.adsdk.core.metrics;

import android.content.Context;

import com.adsdk.core.analytics.AdAnalytics;
import com.adsdk.core.display.base.DisplayManager;
import com.adsdk.core.display.model.AdManifest;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.engine.data.session.EngineSession;
import com.c.a.d.AdController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports SDK events to the manifest's metrics address: its %EVENT% and %PAYLOAD% macros take the
 * event, the others come from AdAnalytics and the controller. Offline, the call is queued when the
 * settings keep offline metrics.
 */
public class AnalyticsManager {

	private static final AnalyticsManager instance = new AnalyticsManager();
	private static final Pattern MACRO = Pattern.compile("%[A-Z_]+%");

	public static AnalyticsManager getInstance() {
		return instance;
	}

	/** The manifest's metrics url template, null before a manifest is loaded. */
	public String getMetricsUrl() {
		AdManifest manifest = DisplayManager.getStore().getManifest();
		return manifest == null ? null : manifest.getAppSettings().getMetricsUrl();
	}

	public void track(String event, String payload, AdController controller) {
		String template = getMetricsUrl();
		Context context = AdService.getContext();
		if (template == null || context == null) {
			return;
		}
		Map<String, Object> macros = new HashMap<String, Object>(AdAnalytics.getInstance().macros);
		if (controller != null) {
			macros.put("%ZONE%", controller.getZone());
			macros.put("%CRID%", controller.creativeId);
		}
		macros.put("%EVENT%", event);
		macros.put("%PAYLOAD%", payload);
		// each macro of the template takes its value, url-encoded (the payload comes encoded by its
		// caller); one without a value is dropped
		Matcher macro = MACRO.matcher(template);
		StringBuffer url = new StringBuffer();
		try {
			while (macro.find()) {
				Object value = macros.get(macro.group());
				String text = value == null ? "" : value.toString();
				macro.appendReplacement(url, macro.group().equals("%PAYLOAD%") ? text : URLEncoder.encode(text, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		macro.appendTail(url);
		MetricsManager metrics = MetricsManager.getInstance(context);
		EngineSession session = AdService.getEngineSession();
		if (metrics.isOnline()) {
			metrics.sendMetrics(url.toString());
		} else if (session == null || session.getSettings().isOfflineMetrics()) {
			metrics.queueMetrics(url.toString());
		}
	}
}
