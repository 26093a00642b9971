/*
 * Robolectric tests for the SDK lifecycle, driven through the AdSdk facade as an app would drive
 * it. They cover loading the manifest and starting, failing without external storage, resolving ad
 * requests, reusing or re-requesting results, deduplicating a request while one is loading,
 * pause/resume metrics, mediation and engine stop. Outcomes are read from three places: the
 * listener's event list, the requests the server records and the log lines tagged "adsdk". Each is
 * polled through harness.runUntil.
 */
package com.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.adsdk.core.creative.CreativeRequest;
import com.adsdk.core.engine.AdService;
import com.adsdk.facade.AdSdk;
import com.c.a.d.AdController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts from the cleared static SDK state and fresh server that SdkTestSupport
 * prepares.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest extends SdkTestSupport {

	/**
	 * Waits up to 5 s for at least one served request containing part.
	 */
	private boolean served(final String part) throws Exception {
		return harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(part) > 0;
			}
		}, 5000);
	}

	/**
	 * Counts requests that contain part, not occurrences, so a request mentioning part twice adds
	 * 1.
	 */
	private int count(String part) {
		int n = 0;
		for (String request : server.getServed()) {
			n += request.contains(part) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Polls the log entries tagged "adsdk" for up to 5 s, matching message as a substring.
	 */
	private boolean logged(final String message) throws Exception {
		return harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("adsdk")) {
					if (item.msg.contains(message)) {
						return true;
					}
				}
				return false;
			}
		}, 5000);
	}

	/**
	 * The config address is base() followed by the app id, and starting sends an OnStarted event.
	 */
	@Test
	public void initializeLoadsTheManifestThenStarts() throws Exception {
		start("berserk");

		assertEquals(base() + "berserk", AdService.getConfigUrl());
		assertTrue(served("event=OnStarted"));
	}

	/**
	 * With storage removed, the service logs error 10 and stops, and the listener never hears
	 * onStarted.
	 */
	@Test
	public void withoutSdCardTheServiceReportsError10AndStops() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Called directly instead of through start, because start would wait for an onStarted that
		// never comes.
		AdSdk.getInstance().initialize(app, base(), "berserk", listener);
		AdSdk.getInstance().onResume(app);

		assertTrue(logged("error code: 10 message: SD card is not mounted"));
		assertTrue(logged("service has stopped"));
		assertFalse(events.contains("onStarted:started"));
	}

	/**
	 * Zones with a creative become ready; no fill, unknown zones and "nowhere" all end as
	 * unavailable.
	 */
	@Test
	public void requestsResolveToCreativesOrTheDefault() throws Exception {
		start("berserk");

		assertEquals("onAdReady:video", request("video"));
		assertTrue(AdService.getController("video") instanceof CreativeRequest);
		assertEquals("onAdReady:rewarded", request("rewarded"));
		assertEquals("onAdUnavailable:nofill", request("nofill"));
		assertEquals("onAdUnavailable:unknown", request("unknown"));
		assertEquals("onAdUnavailable:nowhere", request("nowhere"));
	}

	/**
	 * A ready zone answers again without another server call (count stays 1); an unavailable zone
	 * is fetched again (count 2).
	 */
	@Test
	public void aReadyAdAnswersAtOnceAFailedOneIsRequestedAgain() throws Exception {
		start("berserk");
		request("video");
		request("nofill");

		assertEquals("onAdReady:video", request("video"));
		assertEquals(1, count("/ad/zones/video"));
		assertEquals("onAdUnavailable:nofill", request("nofill"));
		assertEquals(2, count("/ad/zones/nofill"));
	}

	@Test
	public void aLoadingAdGetsNoSecondAdCall() throws Exception {
		start("berserk");
		// the creative's poster download waits until the second request is made
		final CountDownLatch poster = new CountDownLatch(1);
		// URL connections consult the default ResponseCache first. This one holds only poster.png
		// requests for up to 10 s, waiting on the latch, and returns null so every request still
		// goes to the server.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
				try {
					poster.await(uri.getPath().endsWith("poster.png") ? 10 : 0, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			AdSdk.getInstance().requestAd(app, "video");
			// Waits until the first request has a controller, meaning the ad is now loading.
			assertTrue(harness.runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return AdService.getController("video") != null;
				}
			}, 5000));
			// Made while the poster is still held, so the ad cannot yet be ready.
			AdSdk.getInstance().requestAd(app, "video");
			harness.settle(300);
		} finally {
			// Releases the poster and removes the cache even on failure, so later requests are not
			// held.
			poster.countDown();
			ResponseCache.setDefault(null);
		}
		assertTrue(hears("onAdReady:video"));
		// Both requests are answered by a single zone call.
		assertEquals(1, count("/ad/zones/video"));
	}

	/**
	 * onPause and onResume each send their event to the metrics address.
	 */
	@Test
	public void resumeAndPauseReachTheMetricsAddress() throws Exception {
		start("berserk");
		AdSdk.getInstance().onPause(app);
		assertTrue(served("event=OnPause"));
		AdSdk.getInstance().onResume(app);
		assertTrue(served("event=OnResume"));
	}

	/**
	 * With the mediated app id, the video zone's mediation POST supplies the payload, which is
	 * forwarded to metrics. A zone with no mediation answer falls back to the regular creative.
	 */
	@Test
	public void mediationPostsAndFallsBackToTheRegularAd() throws Exception {
		start("berserk-mediated");

		assertEquals("onAdReady:video", request("video"));
		assertTrue(served("POST /ad/mediation/video zone=video"));
		// the answer reaches the metrics address encoded once
		assertTrue(served("&payload=%7B%22ad%22%3A%20%22%3Chtml%3E"));
		assertEquals("{\"ad\": \"<html><body><h1>Mediated ad</h1></body></html>\"}\n", AdService.getController("video").getPayload());

		// no mediation answer for this zone: the regular creative
		assertEquals("onAdReady:rewarded", request("rewarded"));
		assertTrue(AdService.getController("rewarded") instanceof CreativeRequest);
	}

	/**
	 * Stopping the engine removes the controllers and empties the controller already held here;
	 * errors sent afterwards are still logged.
	 */
	@Test
	public void engineStopReleasesTheAdsAndErrorsReachTheApp() throws Exception {
		start("berserk");
		request("video");
		AdController video = AdService.getController("video");

		AdService.sendServiceAction(app, "engine-stop");
		assertTrue(logged("service has stopped"));
		assertNull(AdService.getController("video"));
		assertNull(video.getHtml());

		harness.getService().sendError(42, "no more ads today");
		assertTrue(logged("error code: 42 message: no more ads today"));
	}
}
