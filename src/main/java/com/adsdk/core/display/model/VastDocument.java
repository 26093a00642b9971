package com.adsdk.core.display.model;

/**
 * The VAST source of a video creative.
 */
public class VastDocument {

	private String xml;

	public void setXml(String xml) {
		this.xml = xml;
	}
}
