package com.adsdk.core.creative;

import com.adsdk.core.engine.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Files to download for one creative; run downloads them in order, then calls onSuccess, or
 * onFailure at the first that fails.
 */
public class DownloadQueue implements Runnable {

	private final Callback onSuccess;
	private final Callback onFailure;
	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();

	public DownloadQueue(Callback onSuccess, Callback onFailure) {
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	public void add(DownloadTask task) {
		tasks.add(task);
	}

	@Override
	public void run() {
		for (DownloadTask task : tasks) {
			try {
				task.run();
			} catch (Exception e) {
				Logger.warn("download failed", e);
				onFailure.run();
				return;
			}
		}
		onSuccess.run();
	}
}
