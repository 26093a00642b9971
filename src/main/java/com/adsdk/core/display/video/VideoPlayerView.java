/*
 * Each override calls through to VideoView, and a null listener skips the reporting.
 */
package com.adsdk.core.display.video;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that reports start, pause, stop and seeks to its PlaybackListener.
 */
public class VideoPlayerView extends VideoView {

	private PlaybackListener listener;

	public VideoPlayerView(Context context) {
		super(context);
	}

	public void setPlaybackListener(PlaybackListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) listener.onPlaybackStarted();
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) listener.onPlaybackPaused();
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if (listener != null) listener.onPlaybackStopped();
	}

	@Override
	public void seekTo(int msec) {
		if (listener != null) {
			// The direction is judged against the position before the seek, so a seek to the
			// current position counts as forward.
			if (msec >= getCurrentPosition()) {
				listener.onSeekForwardStarted();
			} else {
				listener.onSeekBackwardStarted();
			}
		}
		// The listener hears of a seek before it is applied, unlike start, pause and stop, which
		// report afterwards.
		super.seekTo(msec);
	}
}
