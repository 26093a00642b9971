package com.adsdk.core.analytics;

import com.c.a.d.AdController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The macros that metrics and mediation urls take (%ZONE%, %PROPERTY%, %CRID%, ...), set by the
 * latest ad request.
 */
public class AdAnalytics {

	private static final AdAnalytics instance = new AdAnalytics();

	public final Map<String, Object> macros = Collections.synchronizedMap(new HashMap<String, Object>());

	public static AdAnalytics getInstance() {
		return instance;
	}

	/** Takes the ids of the controller whose events follow. */
	public void setController(AdController controller) {
		macros.put("%ZONE%", controller.getZone());
		macros.put("%CRID%", controller.creativeId);
		macros.put("%LINE_ITEM_ID%", controller.lineItemId);
		macros.put("%ORDID%", controller.orderId);
		macros.put("%ADVERTISER_ID%", controller.advertiserId);
	}
}
