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

	public static void logWithTag(String tag, String message) {
		log(tag, message);
	}

	public static void logTagged(String tag, String message, Throwable t) {
		if (enabled) Log.w(tag, message, t);
	}

	public static void logMessage(String message) {
		log(message);
	}

	public static void logInfo(String message) {
		log(message);
	}

	public static void info(String message) {
		log(message);
	}

	public static void logDebug(String message) {
		if (enabled) Log.d(TAG, message);
	}

	public static void debug(String message) {
		logDebug(message);
	}

	public static void verbose(String message) {
		if (enabled) Log.v(TAG, message);
	}

	public static void trace(String message) {
		verbose(message);
	}

	public static void warn(String message) {
		if (enabled) Log.w(TAG, message);
	}

	public static void warn(String message, Throwable t) {
		logTagged(TAG, message, t);
	}

	public static void logWarning(String message, Throwable t) {
		warn(message, t);
	}

	public static void error(String message) {
		if (enabled) Log.e(TAG, message);
	}

	public static void error(String message, Throwable t) {
		if (enabled) Log.e(TAG, message, t);
	}

	public static void logError(String message, Throwable t) {
		error(message, t);
	}

	public static void logException(String message, Throwable t) {
		error(message, t);
	}
}
