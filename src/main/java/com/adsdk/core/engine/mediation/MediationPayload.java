package com.adsdk.core.engine.mediation;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The mediation server's answer and the manifest's config for reading it.
 */
public class MediationPayload {

	private JSONObject config;
	private InputStream stream;
	private String text;

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	public JSONObject getConfig() {
		return config;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	/** The answer as text; the stream is read once. */
	public synchronized String getText() throws IOException {
		if (text == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			text = out.toString("UTF-8");
		}
		return text;
	}
}
