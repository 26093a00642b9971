package com.pelmevex.display;

/**
 * The screen that displays an ad, as the display's trackers talk to it.
 */
public interface AdDisplayCallback {
	/** Hands the media volume, from 0 to 1, to the ad's page. */
	void sendVolume(float volume);
}
