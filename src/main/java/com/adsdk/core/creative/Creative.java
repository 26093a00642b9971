package com.adsdk.core.creative;

import com.adsdk.core.ads.AdWorkflow;
import com.adsdk.core.ads.WorkflowCallback;
import com.adsdk.core.ads.WorkflowHandler;
import com.adsdk.core.display.io.cache.AssetCache;
import com.adsdk.core.engine.AdService;
import com.c.a.d.AdController;

/**
 * The workflow handler of one creative type: run loads the creative with handleLoad, which ends in
 * onCreativeReady or loadFailed.
 */
public abstract class Creative implements WorkflowHandler {

	protected final String type;
	private WorkflowCallback listener;

	public Creative(String type) {
		this.type = type;
	}

	public abstract AdController handleLoad(AdController controller, LoadContext context);

	@Override
	public void setListener(WorkflowCallback listener) {
		this.listener = listener;
	}

	@Override
	public void run(AdController controller, AdWorkflow workflow) {
		handleLoad(controller, new LoadContext(workflow.getManifest(), new AssetCache()));
	}

	/** Ends the load: ad-did-fail, and the listener falls back. */
	protected void loadFailed(AdController request, LoadContext context) {
		request.markFailed();
		request.attach(AdService.instance, request);
		if (listener != null) {
			listener.onFallback();
		}
	}

	/** Reports the error to the app (onServiceError), then fails the load. */
	protected void reportError(AdController request, LoadContext context, int code, String message) {
		AdService.instance.sendError(code, message);
		loadFailed(request, context);
	}

	/** Ends the load: ad-did-load. */
	protected void onCreativeReady(AdController request, LoadContext context) {
		request.markReady();
		request.attach(AdService.instance, request);
	}
}
