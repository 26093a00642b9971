package com.c.a.d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adsdk.core.ads.AdNotifier;
import com.adsdk.core.ads.AdRequest;
import com.adsdk.core.display.model.VastDocument;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.engine.mediation.MediationPayload;
import com.pelmevex.display.AdActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

/**
 * One ad for one zone, from its request to its close: what was loaded for it and where it is in
 * its life (loading, ready, failed, showing, closed).
 */
public class AdController {

	private static final int LOADING = 0;
	private static final int READY = 1;
	private static final int FAILED = 2;
	private static final int SHOWING = 3;
	private static final int CLOSED = 4;

	public String advertiserId;
	public String lineItemId;
	public String orderId;
	public String creativeId;
	public String adCallUrl;
	/** Set when the ad opened a url: the close then reports a click. */
	public boolean openedUrl;

	private final AdRequest request;
	private final String adId;
	private final long loadTime = System.currentTimeMillis();
	private final HashMap<String, String> closeParams = new HashMap<String, String>();
	private volatile int state = LOADING;
	private volatile boolean stopped;
	private boolean requested;
	private boolean rewarded;
	private HashMap<String, String> params = new HashMap<String, String>();
	private HashMap<String, String> zoneVars = new HashMap<String, String>();
	private JSONObject json;
	private MediationPayload mediationPayload;
	private String adUrl;
	private String adState = "html";
	protected String html;
	protected String title;

	public AdController(AdRequest request) {
		this(request, UUID.randomUUID().toString());
	}

	public AdController(AdRequest request, String adId) {
		this.request = request;
		this.adId = adId;
	}

	public String getAdUnit() {
		return request.getAdUnit();
	}

	public String getZone() {
		return request.getZone();
	}

	public String getAdId() {
		return adId;
	}

	/** Opens AdActivity for this ad. */
	public void show(Context context, boolean suppressDialog) {
		state = SHOWING;
		Intent intent = new Intent(context, AdActivity.class);
		intent.putExtra("adunit", getAdUnit());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Registers the controller with the service and reports how its load ended: ad-did-load when it
	 * is ready, ad-did-fail otherwise. A stopped controller reports nothing.
	 */
	public void attach(AdService service, AdController controller) {
		if (controller.stopped) {
			return;
		}
		AdService.registerController(controller);
		if (controller.isReady()) {
			AdNotifier.getInstance().notifyAdReady(controller, true);
		} else {
			controller.markFailed();
			AdNotifier.getInstance().notifyAdFailed(controller);
		}
	}

	public void markReady() {
		state = READY;
	}

	public void markFailed() {
		state = FAILED;
	}

	public void markRequested() {
		requested = true;
	}

	public void markClosed() {
		state = CLOSED;
	}

	public boolean isReady() {
		return state == READY;
	}

	public boolean isFailed() {
		return state == FAILED;
	}

	public boolean isShowing() {
		return state == SHOWING;
	}

	public boolean isClosed() {
		return state == CLOSED;
	}

	/** Whether the load has ended, ready or failed. */
	public boolean isCompleted() {
		return state == READY || state == FAILED;
	}

	public long getLoadTime() {
		return loadTime;
	}

	/** A stopped controller's load reports nothing more. */
	public void stop() {
		stopped = true;
	}

	/** Frees what the ad loaded; a load in progress keeps it until it ends. */
	public void release() {
		if (state == LOADING) {
			return;
		}
		html = null;
		json = null;
		mediationPayload = null;
		zoneVars.clear();
	}

	public boolean isRewarded() {
		return rewarded;
	}

	public void setRewarded(boolean rewarded) {
		this.rewarded = rewarded;
	}

	public HashMap<String, String> getCloseParams() {
		return closeParams;
	}

	public void setResponse(String response) {
		html = response;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public void setMediationPayload(MediationPayload payload) {
		mediationPayload = payload;
	}

	public MediationPayload getMediationPayload() {
		return mediationPayload;
	}

	public void setAdUrl(String url) {
		adUrl = url;
	}

	public void setRenderedHtml(String html) {
		this.html = html;
	}

	public void setVastDocument(VastDocument document) {
		adState = "vast";
	}

	public HashMap<String, String> getZoneVars() {
		return zoneVars;
	}

	public void setZoneVars(HashMap<String, String> zoneVars) {
		this.zoneVars = zoneVars;
	}

	/** The title of the in-app browser that the ad opens. */
	public String getTitle() {
		return title;
	}

	/** What the page receives once loaded: the mediation answer, or the creative's JSON. */
	public String getPayload() {
		try {
			if (mediationPayload != null) {
				return mediationPayload.getText();
			}
		} catch (Exception e) {
			return null;
		}
		return json == null ? null : json.toString();
	}

	public String getHtml() {
		return html;
	}

	/** The address the ad's page is loaded at: the mediation or ad call url. */
	public String getBaseUrl() {
		return adUrl != null ? adUrl : params.get("url");
	}

	/** "vast" for a VAST video ad. */
	public String getAdState() {
		return adState;
	}
}
