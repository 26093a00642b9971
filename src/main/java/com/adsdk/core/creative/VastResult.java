package com.adsdk.core.creative;

import java.io.File;

/**
 * What a VAST document gives: the media file's url and the duration, each null when absent.
 */
public class VastResult {

	private final String videoUrl;
	private final String duration;

	public VastResult(String videoUrl, String duration) {
		this.videoUrl = videoUrl;
		this.duration = duration;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getDuration() {
		return duration;
	}

	/** Makes room for the video's download at dest. */
	public void saveVideo(File dest) {
		dest.getParentFile().mkdirs();
	}
}
