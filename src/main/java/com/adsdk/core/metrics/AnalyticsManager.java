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

/**
 * Reports SDK events to the manifest's metrics address: its %EVENT% and %PAYLOAD% macros take the
 * event, the others come from AdAnalytics and the controller. Offline, the call is queued when the
 * settings keep offline metrics.
 */
public class AnalyticsManager {

	private static final AnalyticsManager instance = new AnalyticsManager();

	public static AnalyticsManager getInstance() {
		return instance;
	}

	/** The manifest's metrics url template, null before a manifest is loaded. */
	public String getMetricsUrl() {
		AdManifest manifest = DisplayManager.getStore().getManifest();
		return manifest == null ? null : manifest.getAppSettings().getMetricsUrl();
	}

	public void track(String event, String payload, AdController controller) {
		String url = getMetricsUrl();
		Context context = AdService.getContext();
		if (url == null || context == null) {
			return;
		}
		Map<String, Object> macros = new HashMap<String, Object>(AdAnalytics.getInstance().macros);
		if (controller != null) {
			macros.put("%ZONE%", controller.getZone());
			macros.put("%CRID%", controller.creativeId);
		}
		macros.put("%EVENT%", event);
		macros.put("%PAYLOAD%", payload);
		try {
			for (Map.Entry<String, Object> macro : macros.entrySet()) {
				if (macro.getValue() != null) {
					url = url.replace(macro.getKey(), URLEncoder.encode(macro.getValue().toString(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		url = url.replaceAll("%[A-Z_]+%", "");
		MetricsManager metrics = MetricsManager.getInstance(context);
		EngineSession session = AdService.getEngineSession();
		if (metrics.isOnline()) {
			metrics.sendMetrics(url);
		} else if (session == null || session.getSettings().isOfflineMetrics()) {
			metrics.queueMetrics(url);
		}
	}

	public void trackEvent(String event, String payload, AdController controller) {
		track(event, payload, controller);
	}
}
