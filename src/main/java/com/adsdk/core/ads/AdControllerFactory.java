package com.adsdk.core.ads;

import com.adsdk.core.creative.CreativeRequest;
import com.adsdk.core.display.bridge.JsBridge;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.engine.mediation.MediationRequest;
import com.c.a.d.AdController;

/**
 * Makes the controller for an ad call's answer.
 */
public class AdControllerFactory {

	private static final AdControllerFactory instance = new AdControllerFactory();

	public static AdControllerFactory getInstance() {
		return instance;
	}

	/**
	 * A controller for the answer's type: a mediated ad, or a creative of a type the engine
	 * registered with the bridge. Null for any other type. Its load starts now, so it is
	 * registered with the service now: a loading ad gets no second request, and a stop stops it.
	 */
	public AdController create(String type, AdRequest request) {
		AdController controller = MediationRequest.TYPE_MEDIATION.equals(type) ? new AdController(request)
				: JsBridge.getInstance().isRegistered(type) ? new CreativeRequest(request) : null;
		if (controller != null) {
			AdService.registerController(controller);
		}
		return controller;
	}

	/** A creative controller with a known ad id, outside any request. */
	public AdController create(String adId) {
		return new CreativeRequest(null, adId);
	}

	/** No ad for the request: a controller whose load has failed. */
	public AdController createDefault(AdRequest request) {
		AdController controller = new AdController(request);
		controller.markFailed();
		return controller;
	}

	/** The server's default answer: the SDK carries no backfill network, so it is a no-fill. */
	public AdController createBackfill(AdRequest request) {
		return createDefault(request);
	}
}
