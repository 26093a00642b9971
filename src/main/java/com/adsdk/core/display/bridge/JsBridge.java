package com.adsdk.core.display.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.adsdk.core.display.util.AppUtils;
import com.c.a.d.AdController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The bridge between the SDK and the ad's WebView. The page talks to the SDK by opening mbrix://
 * urls (the script below wraps them); the SDK talks to the page by evaluating JavaScript in it.
 * The engine registers the bootstraps of each creative type it can render.
 */
public class JsBridge {

	private static final JsBridge instance = new JsBridge();

	private static final String SCRIPT = "var MBRIX = {"
			+ "volume: 1, online: true, payload: null,"
			+ "call: function (path) { window.location.href = 'mbrix://' + path; },"
			+ "close: function () { MBRIX.call('close'); },"
			+ "open: function (url, local) { MBRIX.call('open?url=' + url + '&local=' + !!local); },"
			+ "command: function (cmd) { MBRIX.call('command?cmd=' + encodeURIComponent(cmd)); },"
			+ "metrics: function (query) { MBRIX.call('metrics?' + query); },"
			+ "setVolume: function (volume) { MBRIX.volume = volume; },"
			+ "isOnline: function (online) { MBRIX.online = online; }"
			+ "};"
			+ "function receivePayload(payload) { MBRIX.payload = payload; }";

	private final Map<String, Set<Class<?>>> bootstraps = new ConcurrentHashMap<String, Set<Class<?>>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile WebView webView;

	public static JsBridge getInstance() {
		return instance;
	}

	public void register(String type, Class<?> bootstrap) {
		Set<Class<?>> classes = bootstraps.get(type);
		if (classes == null) {
			classes = new CopyOnWriteArraySet<Class<?>>();
			bootstraps.put(type, classes);
		}
		classes.add(bootstrap);
	}

	/** Whether the engine registered bootstraps for this creative type. */
	public boolean isRegistered(String type) {
		return type != null && bootstraps.containsKey(type);
	}

	/** The page's side of the bridge; bare gives the script without its script tags. */
	public String getScript(boolean bare) {
		return bare ? SCRIPT : "<script type=\"text/javascript\">" + SCRIPT + "</script>";
	}

	/** The WebView that evaluate talks to. */
	public void attach(WebView view) {
		webView = view;
	}

	/** Runs js in the attached page, on the main thread; from any thread. */
	public void evaluate(final String js) {
		final WebView view = webView;
		if (view != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					view.evaluateJavascript(js, null);
				}
			});
		}
	}

	/**
	 * A command from the attached page to its ad, "name&key=value&...": the values become the
	 * ad's close parameters, and "reward" grants the ad's reward.
	 */
	public void runCommand(String payload) {
		WebView view = webView;
		AdController current = view == null ? null : AppUtils.getController((Activity) view.getContext());
		if (current == null) {
			return;
		}
		String[] parts;
		try {
			parts = URLDecoder.decode(payload, "UTF-8").split("&");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		for (int i = 1; i < parts.length; i++) {
			String[] pair = parts[i].split("=", 2);
			current.getCloseParams().put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		if (parts[0].equals("reward")) {
			current.setRewarded(true);
		}
	}
}
