/*
 * Callbacks that VideoPlayerView fires after start, pause and stop, and before seeks.
 */
package com.adsdk.core.display.video;

public interface PlaybackListener {
	void onSeekForwardStarted();

	void onSeekBackwardStarted();

	void onPlaybackStopped();

	void onPlaybackStarted();

	void onPlaybackPaused();
}
