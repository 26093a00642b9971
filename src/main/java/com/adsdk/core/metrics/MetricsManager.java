/*
 * A single instance, built on the application context, owns the pending list and one background
 * thread, so calls go out one at a time. A failed send is added back to the list; flush empties it
 * and resends each entry, so a call stays queued until one send of it succeeds.
 */
package com.adsdk.core.metrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adsdk.core.engine.common.HttpUtils;
import com.adsdk.core.engine.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends metrics calls, and keeps those that could not be sent until flush.
 */
public class MetricsManager {

	private static MetricsManager instance;

	private final Context context;
	private final List<String> pending = new ArrayList<String>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private MetricsManager(Context context) {
		this.context = context;
	}

	public static synchronized MetricsManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, not the caller's, so holding it in a static field
			// does not hold on to an activity.
			instance = new MetricsManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public synchronized boolean isPending() {
		return !pending.isEmpty();
	}

	public synchronized void queueMetrics(String url) {
		pending.add(url);
	}

	/** Sends in the background; a call that fails is queued again. */
	public void sendMetrics(final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUtils.fetch(url, null);
				} catch (Exception e) {
					Logger.warn("metrics call failed, queued: " + url, e);
					queueMetrics(url);
				}
			}
		});
	}

	/** Sends what is queued, when online. */
	public void flush() {
		if (!isOnline()) {
			return;
		}
		List<String> urls;
		synchronized (this) {
			// Copied and cleared inside the lock, so calls re-queued by failing resends land in
			// the fresh list instead of being sent twice or dropped.
			urls = new ArrayList<String>(pending);
			pending.clear();
		}
		for (String url : urls) {
			sendMetrics(url);
		}
	}
}
