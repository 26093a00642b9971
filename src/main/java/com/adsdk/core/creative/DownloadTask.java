/*
 * Writes one url's body into a file at a path, creating its parent folders first, and throws an
 * IOException when a known size disagrees with the length the download returns.
 */
package com.adsdk.core.creative;

import com.adsdk.core.engine.common.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one file; a known size (above 0) must match.
 */
public class DownloadTask {

	private final String url;
	private final String path;
	private final long size;

	public DownloadTask(String url, String path, long size) {
		this.url = url;
		this.path = path;
		this.size = size;
	}

	void run() throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		long length;
		try {
			length = HttpUtils.download(url, out);
		} finally {
			// Closes the file in finally, so the stream is released even when the download throws.
			out.close();
		}
		// A size of 0 or less skips the check; for example, a size of 2048 with a download
		// returning 2000 throws.
		if (size > 0 && length != size) {
			throw new IOException(url + ": " + length + " bytes, expected " + size);
		}
	}
}
