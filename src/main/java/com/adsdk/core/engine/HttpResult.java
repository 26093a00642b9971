package com.adsdk.core.engine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The answer to an HTTP POST: its body, or nothing when the request failed.
 */
public class HttpResult {

	private final byte[] body;

	public HttpResult(byte[] body) {
		this.body = body;
	}

	/** The body as a stream, or null when the request failed. */
	public InputStream getStream() {
		return body == null ? null : new ByteArrayInputStream(body);
	}

	/** The body as text, "" when the request failed. */
	public String getBody() {
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}
}
