package com.adsdk.core.engine.data.util;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataUtils {

	private DataUtils() {
	}

	/** The text as a JSON object, or null when it is not one. */
	public static JSONObject toJson(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Whether external storage, where the SDK caches its assets, is mounted. */
	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
