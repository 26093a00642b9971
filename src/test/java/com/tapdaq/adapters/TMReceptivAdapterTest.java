/*
 * Robolectric tests for TMReceptivAdapter driven the way a mediation host drives it. Credentials
 * are read from start/adapter.properties, optionally changed, and base_url is pointed at the
 * server. The tests then check capability answers, wait for the INITIATED state and load video or
 * rewarded video requests. Every host callback is recorded in `heard` as a string, and the tests
 * compare those strings with the expected order after showing, page actions and onResume.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adsdk.SdkTestSupport;
import com.adsdk.core.SdkVersion;
import com.pelmevex.display.AdActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/** The adapter as the mediation host drives it, with the example's credentials. */
@RunWith(RobolectricTestRunner.class)
public class TMReceptivAdapterTest extends SdkTestSupport {

	/**
	 * Host callbacks in arrival order; tests clear it before steps whose exact sequence they
	 * compare.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final TMReceptivAdapter adapter = new TMReceptivAdapter();

	/**
	 * Failures are recorded with their error code, and rewards as "OnRewardVerified value name".
	 */
	private final TMAdListenerBase host = new TMAdListenerBase() {
		public void didLoad() { heard.add("OnDidLoad"); }
		public void didFailToLoad(TMAdError error) { heard.add("OnDidFailToLoad " + error.getErrorCode()); }
		public void didDisplay() { heard.add("OnDidDisplay"); }
		public void didClick() { heard.add("OnDidClick"); }
		public void didVerify(TMReward reward) { heard.add("OnRewardVerified " + reward.getValue() + " " + reward.getName()); }
		public void didClose() { heard.add("OnDidClose"); }
	};

	/**
	 * overrides are key/value pairs: a null value removes the key, any other value replaces it,
	 * and an odd count throws. For example, ("app_id", null, "video_id", null) removes both.
	 * base_url is set last, so no override can redirect it.
	 */
	private Properties credentials(String... overrides) throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream("start/adapter.properties"));
		for (int i = 0; i < overrides.length; i += 2) {
			if (overrides[i + 1] == null) {
				properties.remove(overrides[i]);
			} else {
				properties.setProperty(overrides[i], overrides[i + 1]);
			}
		}
		properties.setProperty("base_url", base());
		return properties;
	}

	/**
	 * Sets credentials before initialise, then fails the test unless the adapter reaches INITIATED
	 * within 20 s.
	 */
	private void initialise(Properties credentials) throws Exception {
		adapter.setCredentials(credentials);
		adapter.initialise(app);
		assertTrue(harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.getState() == TMAdapter.ADAPTER_STATUS.INITIATED;
			}
		}, 20000));
	}

	private boolean hostHears(final String callback) throws Exception {
		return harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return heard.contains(callback);
			}
		}, 20000);
	}

	/**
	 * VIDEO uses loadVideo; any other type uses loadRewardedVideo. Because heard is not cleared
	 * here, an OnDidLoad already in the list also satisfies the wait.
	 */
	private TDAdRequest loaded(int type) throws Exception {
		TDAdRequest request = new TDAdRequest(type, host);
		if (type == TDAdRequest.VIDEO) {
			adapter.loadVideo(app, request);
		} else {
			adapter.loadRewardedVideo(app, request);
		}
		assertTrue(hostHears("OnDidLoad"));
		return request;
	}

	@Test
	public void credentialsActivitiesAndVersionComeFromTheSetting() throws Exception {
		adapter.setCredentials(credentials());
		assertTrue(adapter.hasCredentials(app));
		assertTrue(adapter.hasRequiredActivities(app));
		assertTrue(adapter.canDisplayVideo(app));
		assertTrue(adapter.canDisplayRewardedVideo(app));
		assertEquals(SdkVersion.version, adapter.getSdkVersion());

		// Removing both ids makes the adapter report missing credentials and no video.
		adapter.setCredentials(credentials("app_id", null, "video_id", null));
		assertFalse(adapter.hasCredentials(app));
		assertFalse(adapter.canDisplayVideo(app));
	}

	@Test
	public void loadReportsReadyOrTheFailure() throws Exception {
		// Only the rewarded id is swapped for "nofill", so video loads while rewarded video fails
		// with code 19000.
		initialise(credentials("rewarded_video_id", "nofill"));
		TDAdRequest video = loaded(TDAdRequest.VIDEO);
		assertTrue(adapter.isAdReady(app, video));

		heard.clear();
		adapter.loadRewardedVideo(app, new TDAdRequest(TDAdRequest.REWARDED_VIDEO, host));
		assertTrue(hostHears("OnDidFailToLoad 19000"));

		// Without a video id, the failure (code 1001) is already in heard when loadVideo returns,
		// so it is checked without waiting.
		adapter.setCredentials(credentials("video_id", null));
		adapter.loadVideo(app, new TDAdRequest(TDAdRequest.VIDEO, host));
		assertTrue(heard.contains("OnDidFailToLoad 1001"));
	}

	/**
	 * Showing before any load sends no callback and starts no activity; after a load, show reports
	 * OnDidDisplay and starts AdActivity.
	 */
	@Test
	public void showDisplaysOnlyWhenReady() throws Exception {
		initialise(credentials());
		adapter.showVideo(app, new TDAdRequest(TDAdRequest.VIDEO, host));
		harness.settle(200);
		assertTrue(heard.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());

		TDAdRequest video = loaded(TDAdRequest.VIDEO);
		adapter.showVideo(app, video);
		assertTrue(hostHears("OnDidDisplay"));
		assertEquals(AdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A clicked video reports click then close, and a rewarded one reports the reward then close.
	 * Both arrive on adapter.onResume, and afterwards neither request is ready.
	 */
	@Test
	public void closedAdsReportClickRewardAndCloseOnResume() throws Exception {
		initialise(credentials());
		TDAdRequest video = loaded(TDAdRequest.VIDEO);
		adapter.showVideo(app, video);
		AdActivity ad = harness.openAd(app);
		harness.pageOpens(ad, "mbrix://open?url=https://example.com/berserk&local=true");
		harness.pageOpens(ad, "mbrix://close");
		heard.clear();
		adapter.onResume(app);
		assertTrue(hostHears("OnDidClose"));
		assertEquals(Arrays.asList("OnDidClick", "OnDidClose"), heard);
		assertFalse(adapter.isAdReady(app, video));

		TDAdRequest rewarded = loaded(TDAdRequest.REWARDED_VIDEO);
		adapter.showRewardedVideo(app, rewarded, "coins");
		ad = harness.openAd(app);
		// The command carries no amount, yet the reward is reported as 50 Coins.
		harness.pageOpens(ad, "mbrix://command?cmd=reward");
		harness.pageOpens(ad, "mbrix://close");
		heard.clear();
		adapter.onResume(app);
		assertTrue(hostHears("OnDidClose"));
		assertEquals(Arrays.asList("OnRewardVerified 50 Coins", "OnDidClose"), heard);
		assertFalse(adapter.isAdReady(app, rewarded));
	}

	/**
	 * Adapter pause and resume reach the SDK as events.
	 */
	@Test
	public void resumeAndPauseReachTheSdk() throws Exception {
		initialise(credentials());
		adapter.onPause(app);
		adapter.onResume(app);
		assertTrue(harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String served = server.getServed().toString();
				// lastIndexOf is greater than indexOf only if an OnResume was served after the
				// first OnPause.
				return served.contains("event=OnPause") && served.lastIndexOf("event=OnResume") > served.indexOf("event=OnPause");
			}
		}, 5000));
	}
}
