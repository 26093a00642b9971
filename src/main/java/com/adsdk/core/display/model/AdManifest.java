/*
 * Parses the server's manifest JSON only in the constructor, into app settings, campaign entries
 * by id, and asset catalogs by creative id and then by file name. AppSettings requires property.id
 * and reads optional mediation, ad call and metrics values; Property only wraps that id. A
 * creative load uses getAssets and toFileName to find the files to cache and to name them.
 */
package com.adsdk.core.display.model;

import com.adsdk.core.engine.mediation.MediationRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The app's manifest from the ad server: its settings (property, ad call, metrics, mediation),
 * the campaigns' placement variables by creative id, and the asset catalog by creative id.
 */
public class AdManifest {

	private final AppSettings appSettings;
	/**
	 * A concurrent map, handed out by getCampaigns, while the assets map is a plain HashMap filled
	 * only here in the constructor.
	 */
	private final ConcurrentMap<String, List<AdEntry>> campaigns = new ConcurrentHashMap<String, List<AdEntry>>();
	private final Map<String, Map<String, AssetInfo>> assets = new HashMap<String, Map<String, AssetInfo>>();

	public AdManifest(JSONObject json) throws JSONException {
		appSettings = new AppSettings(json);
		JSONObject campaignsJson = json.optJSONObject("campaigns");
		if (campaignsJson != null) {
			for (Iterator<String> ids = campaignsJson.keys(); ids.hasNext();) {
				String id = ids.next();
				// Each campaign id must map to an array; any other value throws JSONException and
				// aborts the whole manifest.
				JSONArray entries = campaignsJson.getJSONArray(id);
				List<AdEntry> list = new ArrayList<AdEntry>();
				for (int i = 0; i < entries.length(); i++) {
					list.add(new AdEntry(entries.getJSONObject(i)));
				}
				campaigns.put(id, list);
			}
		}
		JSONObject assetsJson = json.optJSONObject("assets");
		if (assetsJson != null) {
			for (Iterator<String> ids = assetsJson.keys(); ids.hasNext();) {
				String id = ids.next();
				JSONObject files = assetsJson.getJSONObject(id);
				Map<String, AssetInfo> catalog = new HashMap<String, AssetInfo>();
				for (Iterator<String> names = files.keys(); names.hasNext();) {
					String name = names.next();
					JSONObject file = files.getJSONObject(name);
					// Each file needs a url; a missing size becomes 0 through optLong, which means
					// the size is not known.
					catalog.put(name, new AssetInfo(file.getString("url"), file.optLong("size")));
				}
				assets.put(id, catalog);
			}
		}
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public ConcurrentMap<String, List<AdEntry>> getCampaigns() {
		return campaigns;
	}

	/** The creative's assets by file name, null when the catalog has none for it. */
	public Map<String, AssetInfo> getAssets(String creativeId) {
		return assets.get(creativeId);
	}

	/** A file name for the cached copy of url. */
	public static String toFileName(String url) {
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static class AppSettings {
		private final Property property;
		private final MediationRequest mediation;
		private final String adCallUrl;
		private final String metricsUrl;

		AppSettings(JSONObject json) throws JSONException {
			// A missing property object or id throws, so every parsed manifest has a property.
			property = new Property(json.getJSONObject("property").getString("id"));
			JSONObject mediationJson = json.optJSONObject("mediation");
			// The mediation value is null when the manifest has no mediation object.
			mediation = mediationJson == null ? null : new MediationRequest(mediationJson);
			// An absent adCall leaves the url null, and AdWorkflow.loadResponse then builds no
			// AdCallBuilder.
			adCallUrl = json.optString("adCall", null);
			metricsUrl = json.optString("metrics", null);
		}

		public Property getProperty() {
			return property;
		}

		public MediationRequest getMediation() {
			return mediation;
		}

		/** The ad call template, with %PROPERTY% and %ZONE% macros. */
		public String getAdCallUrl() {
			return adCallUrl;
		}

		public String getMetricsUrl() {
			return metricsUrl;
		}
	}

	public static class Property {
		private final String id;

		Property(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
