package com.adsdk.core.ads;

import com.adsdk.core.engine.AdService;
import com.adsdk.core.engine.mediation.MediationPayload;
import com.c.a.d.AdController;

import org.json.JSONObject;

/**
 * Turns the mediation server's answer into the controller's ad: the payload config's "html" key
 * names the answer's field that holds the markup. An answer without it falls back.
 */
public class MediationWorkflow {

	private WorkflowCallback callback;

	public void setCallback(WorkflowCallback callback) {
		this.callback = callback;
	}

	public void run(AdController controller, AdWorkflow workflow) throws Exception {
		MediationPayload payload = controller.getMediationPayload();
		String key = payload.getConfig().optString("html", "html");
		JSONObject answer = new JSONObject(payload.getText());
		String html = answer.optString(key);
		if (html.isEmpty()) {
			callback.onFallback();
			return;
		}
		controller.setResponse(html);
		controller.markReady();
		controller.attach(AdService.instance, controller);
	}
}
