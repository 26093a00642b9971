package com.adsdk.core.engine.common;

import android.util.Log;

/**
 * The SDK's one logger. Every method writes to logcat under the "adsdk" tag (or the tag given)
 * while logging is enabled.
 */
public final class Logger {

	private static final String TAG = "adsdk";

	/** Set by AdSdk.setLogging and by device-init's logging flag. */
	public static volatile boolean enabled = true;

	private Logger() {
	}

	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static void log(String message) {
		if (enabled) Log.i(TAG, message);
	}

	public static void log(String tag, String message) {
		if (enabled) Log.i(tag, message);
	}

	public static void warn(String tag, String message, Throwable t) {
		if (enabled) Log.w(tag, message, t);
	}

	public static void debug(String message) {
		if (enabled) Log.d(TAG, message);
	}

	public static void verbose(String message) {
		if (enabled) Log.v(TAG, message);
	}

	public static void warn(String message) {
		if (enabled) Log.w(TAG, message);
	}

	public static void warn(String message, Throwable t) {
		warn(TAG, message, t);
	}

	public static void error(String message) {
		if (enabled) Log.e(TAG, message);
	}

	public static void error(String message, Throwable t) {
		if (enabled) Log.e(TAG, message, t);
	}
}
