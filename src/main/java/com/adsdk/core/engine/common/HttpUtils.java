package com.adsdk.core.engine.common;

import android.content.Context;

import com.adsdk.core.engine.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP calls: ad calls, manifest, metrics, mediation and asset downloads.
 */
public final class HttpUtils {

	private static final int TIMEOUT = 15000;

	private HttpUtils() {
	}

	/**
	 * GETs the url, with extraParams appended to its query when given, and returns the body. An
	 * error status or a network failure throws.
	 */
	public static String fetch(String url, String extraParams) throws IOException {
		if (extraParams != null) {
			url += (url.contains("?") ? "&" : "?") + extraParams;
		}
		return new String(read(open(url)), "UTF-8");
	}

	/**
	 * POSTs body to url. The result holds no stream when the request failed.
	 */
	public static HttpResult post(String url, String body, Context context) {
		try {
			HttpURLConnection connection = open(url);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			OutputStream out = connection.getOutputStream();
			out.write((body == null ? "" : body).getBytes("UTF-8"));
			out.close();
			return new HttpResult(read(connection));
		} catch (IOException e) {
			Logger.warn("POST " + url + " failed", e);
			return new HttpResult(null);
		}
	}

	/** Downloads url into the given stream. */
	public static long download(String url, OutputStream out) throws IOException {
		byte[] data = read(open(url));
		out.write(data);
		return data.length;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	private static byte[] read(HttpURLConnection connection) throws IOException {
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
