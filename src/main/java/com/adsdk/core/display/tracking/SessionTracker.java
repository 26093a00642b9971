/*
 * Polls the media stream volume once a second on the given Handler. It sends the volume to the
 * activity only when the volume has changed and the activity is an AdDisplayCallback. start
 * schedules the first poll one interval later, and stop removes the pending poll, which ends the
 * loop.
 */
package com.adsdk.core.display.tracking;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.pelmevex.display.AdDisplayCallback;

/**
 * Watches the media volume while an ad shows and hands each change to the ad's page.
 */
public class SessionTracker {

	private static final long INTERVAL = 1000;

	private final Handler handler;
	private final Activity activity;
	/**
	 * The value -1 lies outside 0 to 1, so the first poll always counts as a change.
	 */
	private float lastVolume = -1;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			float volume = getVolume();
			if (volume != lastVolume && activity instanceof AdDisplayCallback) {
				lastVolume = volume;
				((AdDisplayCallback) activity).sendVolume(volume);
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	public SessionTracker(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	public void start() {
		handler.postDelayed(poll, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(poll);
	}

	/** The media volume, from 0 to 1. */
	public float getVolume() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A maximum of 0 gives 0 instead of a division by zero; for example, a volume of 5 out of
		// 15 gives 0.333.
		return max == 0 ? 0 : (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
	}
}
