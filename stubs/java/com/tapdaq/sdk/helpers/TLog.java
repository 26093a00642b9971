// Stand-in for the mediation host's logger.
package com.tapdaq.sdk.helpers;

import android.util.Log;

public final class TLog {

	private static final String TAG = "Tapdaq";
	/**
	 * Nothing here sets this, so it stays false and debug never logs, unlike Tapdaq's TLog, whose
	 * logging can be switched on.
	 */
	private static volatile boolean debugEnabled;

	private TLog() {
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void debug(String message) {
		if (debugEnabled) Log.d(TAG, message);
	}

	public static void error(Exception e) {
		Log.e(TAG, "error", e);
	}
}
