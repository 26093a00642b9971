package com.adsdk.core.creative;

import com.adsdk.core.ads.AdRequest;
import com.c.a.d.AdController;

import java.util.HashMap;

/**
 * The controller of a creative that the SDK renders itself: the creative's ids and the files it
 * downloaded, which replace their addresses in its markup.
 */
public class CreativeRequest extends AdController {

	private final HashMap<String, String> replacements = new HashMap<String, String>();
	private String htmlId;
	private String creativeTag;

	public CreativeRequest(AdRequest request) {
		super(request);
	}

	public CreativeRequest(AdRequest request, String adId) {
		super(request, adId);
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setHtmlId(String htmlId) {
		this.htmlId = htmlId;
	}

	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
	}

	public String getCreativeId() {
		return creativeId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setLineItemId(String lineItemId) {
		this.lineItemId = lineItemId;
	}

	public void setAdvertiserId(String advertiserId) {
		this.advertiserId = advertiserId;
	}

	public void setBrandName(String brandName) {
		title = brandName;
	}

	/** The downloaded copy of url, as a file:// address, replaces url. */
	public void addDownloadedAsset(String url, String path) {
		replacements.put(url, "file://" + path);
	}

	public HashMap<String, String> getReplacements() {
		return replacements;
	}

	/** The creative's tag: the markup file of a JSON creative ("creative_tag"). */
	public String getTagUrl() {
		if (creativeTag == null && getJson() != null) {
			return getJson().optString("creative_tag", null);
		}
		return creativeTag;
	}

	public void setCreativeTag(String creativeTag) {
		this.creativeTag = creativeTag;
	}
}
