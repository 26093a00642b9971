package com.adsdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adsdk.core.engine.AdService;
import com.adsdk.facade.AdEventsListener;
import com.adsdk.facade.AdSdk;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import harness.AdHarness;
import stubserver.StubServer;

/**
 * An app's activity that uses AdSdk against the stand-in ad server, and records what its
 * listener hears as "callback:zone".
 */
public abstract class SdkTestSupport {

	protected StubServer server;
	protected AdHarness harness;
	protected Activity app;
	protected final List<String> events = new ArrayList<String>();

	protected final AdEventsListener listener = new AdEventsListener() {
		public void onStarted(String zone) { events.add("onStarted:" + zone); }
		public void onAdShown(String zone) { events.add("onAdShown:" + zone); }
		public void onAdReady(String zone) { events.add("onAdReady:" + zone); }
		public void onAdUnavailable(String zone) { events.add("onAdUnavailable:" + zone); }
		public void onAdClicked(String zone) { events.add("onAdClicked:" + zone); }
		public void onAdClosed(String zone) { events.add("onAdClosed:" + zone); }
		public void onAdRewardConfirmation(String zone) { events.add("onAdRewardConfirmation:" + zone); }
	};

	@Before
	public void startServer() throws Exception {
		server = new StubServer(StubServer.PORT, StubServer.defaultRoot());
		harness = new AdHarness();
		app = Robolectric.buildActivity(Activity.class).setup().get();
		// the SDK's state is static: start each test with none
		AdService.removeAllControllers();
		AdService.clearInitialized();
		AdService.clearStarted();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String base() {
		return server.getBaseUrl() + "/ad/";
	}

	/** Runs until the listener has heard event; false after 20 s. */
	protected boolean hears(final String event) throws Exception {
		return harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains(event);
			}
		}, 20000);
	}

	/** Starts the SDK for appId as an app does, in onCreate and onResume. */
	protected void start(String appId) throws Exception {
		AdSdk.getInstance().initialize(app, base(), appId, listener);
		AdSdk.getInstance().onResume(app);
		assertTrue(hears("onStarted:started"));
	}

	/** Requests an ad for zone and waits until it is ready or unavailable; returns which. */
	protected String request(final String zone) throws Exception {
		events.clear();
		AdSdk.getInstance().requestAd(app, zone);
		harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains("onAdReady:" + zone) || events.contains("onAdUnavailable:" + zone);
			}
		}, 20000);
		return events.isEmpty() ? "nothing" : events.get(events.size() - 1);
	}
}
