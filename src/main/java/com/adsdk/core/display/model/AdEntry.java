/*
 * Parses one campaign entry's JSON into a map from each placement name to that placement's string
 * variables.
 */
package com.adsdk.core.display.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * One campaign entry of the manifest: variables by placement (product type) name.
 */
public class AdEntry {

	public final HashMap<String, HashMap<String, String>> placements = new HashMap<String, HashMap<String, String>>();

	AdEntry(JSONObject json) throws JSONException {
		// An entry without "placements" keeps an empty map instead of failing.
		JSONObject placementsJson = json.optJSONObject("placements");
		if (placementsJson != null) {
			for (Iterator<String> names = placementsJson.keys(); names.hasNext();) {
				String name = names.next();
				// A placement that is not an object throws JSONException, which fails this entry
				// and the whole AdManifest parse.
				JSONObject varsJson = placementsJson.getJSONObject(name);
				HashMap<String, String> vars = new HashMap<String, String>();
				for (Iterator<String> keys = varsJson.keys(); keys.hasNext();) {
					String key = keys.next();
					vars.put(key, varsJson.getString(key));
				}
				placements.put(name, vars);
			}
		}
	}
}
