/*
 * Setters fill the session in before start; the load then runs on the core's single-thread
 * executor, so sessions of one engine load one after another, and its writes go to the store
 * shared with the display.
 */
package com.adsdk.core.engine.data.session;

import android.os.Bundle;

import com.adsdk.core.display.base.DisplayManager;
import com.adsdk.core.display.model.AdManifest;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.engine.common.HttpUtils;
import com.adsdk.core.engine.common.Logger;
import com.adsdk.core.engine.config.AdConfig;

import org.json.JSONObject;

/**
 * One session with the ad server: start fetches the app's manifest from the session url and, once
 * it is stored, marks and broadcasts device-initialized.
 */
public class EngineSession {

	private final AdService service;
	private final EngineCore core;
	private volatile AdManifest manifest;
	private volatile EngineSettings settings;
	private volatile String url;
	private volatile String zone;
	private volatile boolean closed;

	EngineSession(AdService service, EngineCore core) {
		this.service = service;
		this.core = core;
	}

	public void setManifest(AdManifest manifest) {
		this.manifest = manifest;
	}

	public void setSettings(EngineSettings settings) {
		this.settings = settings;
	}

	public EngineSettings getSettings() {
		return settings;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	/**
	 * setUrl and setSettings must come first: a null url fails inside the task and is only logged,
	 * and a null settings object stops the task before the store is updated.
	 */
	public void start() {
		core.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(HttpUtils.fetch(url, null));
					// Checked after the network call, so a session closed while fetching leaves
					// the store and config untouched.
					if (closed) {
						return;
					}
					manifest = new AdManifest(json);
					settings.load(json.optJSONObject("settings"));
					DisplayManager.getStore().setManifest(manifest);
					AdService.setConfig(new AdConfig(url));
					// Marked only after the manifest and config are stored, so a listener of the
					// broadcast finds both in place.
					AdService.markInitialized();
					service.broadcastEvent("device-initialized", new Bundle());
				} catch (Exception e) {
					Logger.error("manifest for " + zone + " could not be loaded from " + url, e);
				}
			}
		});
	}

	/** A closed session broadcasts nothing more. */
	public void close() {
		closed = true;
	}
}
