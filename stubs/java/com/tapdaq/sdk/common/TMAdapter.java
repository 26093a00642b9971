// Stand-in for the mediation host's adapter base class (com.tapdaq.sdk is not served by any registry).
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.Properties;

/**
 * What the host gives an ad network's adapter: its credentials (base_url, app_id, video_id,
 * rewarded_video_id, timeout, reward.TAG.name and reward.TAG.value, from the host's setting), its
 * state, and the handler that passes ad events on to the app.
 */
public abstract class TMAdapter {

	public enum ADAPTER_STATUS {
		WAITING, INITIATED
	}

	private final TMAdEventHandler eventHandler = new TMAdEventHandler();
	private Properties credentials = new Properties();
	private ADAPTER_STATUS state;

	/** The host hands the network's credentials in before initialise. */
	public void setCredentials(Properties credentials) {
		this.credentials = credentials;
	}

	public abstract int getID();

	/** The adapter waits until its network has started. */
	public void initialise(Activity activity) {
		setState(activity, ADAPTER_STATUS.WAITING);
	}

	public ADAPTER_STATUS getState() {
		return state;
	}

	protected boolean isWaitingState() {
		return state == ADAPTER_STATUS.WAITING;
	}

	protected void setState(Context context, ADAPTER_STATUS state) {
		this.state = state;
	}

	public abstract boolean hasCredentials(Context context);

	public abstract boolean hasRequiredActivities(Context context);

	/** The network SDK's version when the adapter cannot tell it. */
	public String getSdkVersion() {
		return "unknown";
	}

	public abstract String getAdapterVersion();

	public abstract boolean canDisplayVideo(Context context);

	public abstract boolean canDisplayRewardedVideo(Context context);

	public abstract boolean isAdReady(Activity activity, TDAdRequest request);

	public abstract void loadVideo(Activity activity, TDAdRequest request);

	public abstract void loadRewardedVideo(Activity activity, TDAdRequest request);

	public abstract void showVideo(Activity activity, TDAdRequest request);

	/** Keeps the placement on the request, for the reward. */
	public void showRewardedVideo(Activity activity, TDAdRequest request, String placementTag) {
		request.setPlacementTag(placementTag);
	}

	public void onResume(Context context) {
	}

	public void onPause(Context context) {
	}

	protected TMAdEventHandler getAdEventHandler() {
		return eventHandler;
	}

	/** The placement's reward, or null when the setting names none. */
	protected TMReward getReward(String placementTag) {
		String name = credentials.getProperty("reward." + placementTag + ".name");
		if (name == null) {
			return null;
		}
		return new TMReward(name, Integer.parseInt(credentials.getProperty("reward." + placementTag + ".value", "0")));
	}

	protected String getBaseUrl(Context context) {
		return credentials.getProperty("base_url");
	}

	protected String getAppId(Context context) {
		return credentials.getProperty("app_id");
	}

	protected String getVideoId(Context context) {
		return credentials.getProperty("video_id");
	}

	protected String getRewardedVideoId(Context context) {
		return credentials.getProperty("rewarded_video_id");
	}

	/** Whether the app's manifest declares the activity. */
	protected boolean isActivityAvailable(Context context, Class<? extends Activity> activity) {
		return new Intent(context, activity).resolveActivity(context.getPackageManager()) != null;
	}

	/** The stand-in keeps no statistics. */
	protected Object getStatsManager() {
		return null;
	}

	protected String getName() {
		return getClass().getSimpleName();
	}

	/** The load timeout of the ad type, in milliseconds. */
	protected int getTimeout(int type) {
		return Integer.parseInt(credentials.getProperty("timeout", "30000"));
	}

	/** Whether the credentials are the publisher's own. */
	protected boolean isPublisherKeys() {
		return !credentials.isEmpty();
	}

	/** The app's version, as the host reports it. */
	protected String getVersionID(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
