package com.adsdk.core.engine.data.session;

import com.adsdk.core.display.base.DisplayManager;
import com.adsdk.core.display.model.AdManifest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's shared state: the manifest, kept in the display's AdStore so that engine and display
 * read the same one, and the thread that sessions load on.
 */
public class EngineCore {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public AdManifest getManifest() {
		return DisplayManager.getStore().getManifest();
	}

	void execute(Runnable task) {
		executor.execute(task);
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
