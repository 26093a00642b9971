package com.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.adsdk.core.creative.CreativeRequest;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.metrics.MetricsManager;
import com.adsdk.core.registry.CreativeRegistry;
import com.adsdk.facade.AdSdk;
import com.pelmevex.display.AdActivity;
import com.pelmevex.display.BrowserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Every test depends on the server's default files for the "berserk" app and on zones such as
 * video, rewarded and vast; the expected titles, ids and values below are whatever those files
 * hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest extends SdkTestSupport {

	/** Robolectric's WebView drops whether its pages may be debugged; this one keeps it. */
	@Implements(WebView.class)
	public static class DebuggedWebView extends ShadowWebView {
		/**
		 * Static because the shadowed method is static; it starts false and keeps the last value
		 * passed, and it is read only in the test that installs this shadow.
		 */
		static boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	private File cached(String url) {
		return new File(app.getExternalCacheDir(), "adsdk/" + url.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/**
	 * The zone must end in onAdReady, because request returns the last event heard; the cast
	 * throws if the zone's controller is not a CreativeRequest.
	 */
	private CreativeRequest load(String zone) throws Exception {
		start("berserk");
		assertEquals("onAdReady:" + zone, request(zone));
		return (CreativeRequest) AdService.getController(zone);
	}

	/**
	 * The order matters: the ad must be ready before showAd, and onAdShown must be heard (up to 20
	 * s) before harness.openAd can hand back the started AdActivity.
	 */
	private AdActivity show(String zone) throws Exception {
		load(zone);
		AdSdk.getInstance().showAd(app, zone);
		assertTrue(hears("onAdShown:" + zone));
		return harness.openAd(app);
	}

	/**
	 * Only the most recent evaluateJavascript call is kept, so each check sees just the last
	 * script the activity ran.
	 */
	private String js(AdActivity activity) {
		return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
	}

	/**
	 * Polls for up to 5 s and matches part against the whole served list as one string, so part
	 * may fall anywhere in any recorded request.
	 */
	private boolean served(final String part) throws Exception {
		return harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.getServed().toString().contains(part);
			}
		}, 5000);
	}

	/**
	 * An HTML creative keeps its four ids, is registered under its creative id and has its poster
	 * downloaded into the cache.
	 */
	@Test
	public void htmlCreativeLoadsItsAssetsAndTheBridge() throws Exception {
		CreativeRequest ad = load("video");
		String poster = server.getBaseUrl() + "/ad/creatives/poster.png";

		assertEquals(Arrays.asList("cr-100", "li-100", "ord-100", "adv-100"), Arrays.asList(ad.creativeId, ad.lineItemId, ad.orderId, ad.advertiserId));
		assertTrue(CreativeRegistry.getInstance().get("cr-100") == ad);
		assertTrue(new File(app.getExternalCacheDir(), "adsdk/poster.png").isFile());
		// The bridge script is written into the page inline.
		assertTrue(ad.getHtml().contains("<script type=\"text/javascript\">var MBRIX"));
		// The poster's server address must no longer appear, because the page now points at the
		// cached copy.
		assertFalse(ad.getHtml().contains(poster));
		assertEquals("Berserk Wallpapers", ad.getTitle());
	}

	@Test
	public void jsonCreativeRendersItsTagWithVarsAndSession() throws Exception {
		CreativeRequest ad = load("rewarded");
		JSONObject json = ad.getJson();

		assertTrue(cached(server.getBaseUrl() + "/ad/creatives/bridge.js").isFile());
		assertTrue(ad.getHtml().contains("<script src=\"file://" + cached(server.getBaseUrl() + "/ad/creatives/bridge.js")));
		assertEquals("50", json.getJSONObject("zoneVars").getString("rewardAmount"));
		assertTrue(json.getJSONObject("zoneVars").getString("rewardImage").startsWith("file://"));
		assertEquals("1.8.0", json.getJSONObject("sdkVars").getString("sdkVersion"));
		assertEquals("berserk", json.getJSONObject("sessionInfo").getString("appid"));
		assertTrue(json.getJSONObject("assets").getString("imageSrc").startsWith("file://"));
	}

	/**
	 * For a VAST source, the downloaded media file and the duration string are written into the
	 * page's Config.
	 */
	@Test
	public void vastSourceGivesTheVideoAndItsDuration() throws Exception {
		CreativeRequest ad = load("vast");
		String video = server.getBaseUrl() + "/ad/creatives/video.mp4";

		// the VAST's video, downloaded, replaces the creative's
		assertTrue(cached(video).isFile());
		assertTrue(ad.getHtml().contains("Config.video.mp4 = \"file://" + cached(video) + "\";"));
		assertTrue(ad.getHtml().contains("Config.video.duration = \"00:00:15\";"));
	}

	/**
	 * Each of these zones must end in onAdUnavailable rather than onAdReady.
	 */
	@Test
	public void badCreativesAreUnavailable() throws Exception {
		start("berserk");

		assertEquals("onAdUnavailable:vast-noduration", request("vast-noduration"));
		assertEquals("onAdUnavailable:nocrid", request("nocrid"));
		assertEquals("onAdUnavailable:badasset", request("badasset"));
		// a page with nowhere to put the bridge fails, and is not also ready
		assertEquals("onAdUnavailable:noinject", request("noinject"));
		// Waiting 300 ms gives a late onAdReady time to arrive, so the assertFalse below is
		// meaningful.
		harness.settle(300);
		assertFalse(events.contains("onAdReady:noinject"));
	}

	/**
	 * Opening a rewarded ad passes its zone as the "adunit" extra. It loads the creative's HTML
	 * with the zone's request address as base URL, then hands the JSON to the page through
	 * receivePayload. The debugging flag must be left false.
	 */
	@Test
	@Config(shadows = DebuggedWebView.class)
	public void showOpensTheAdWithItsPayload() throws Exception {
		AdActivity activity = show("rewarded");
		CreativeRequest ad = (CreativeRequest) AdService.getController("rewarded");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL();

		assertEquals("rewarded", activity.getIntent().getStringExtra("adunit"));
		assertEquals(ad.getHtml(), page.data);
		assertEquals(server.getBaseUrl() + "/ad/zones/rewarded?property=berserk-lockscreen", page.baseUrl);
		assertEquals("receivePayload(" + ad.getJson() + ")", js(activity));
		// a release build's ad page is not open to debugging
		assertFalse(DebuggedWebView.debugging);
	}

	@Test
	public void pageActionsOpenTurnAndLayOut() throws Exception {
		AdActivity activity = show("video");
		assertTrue(js(activity).startsWith("MBRIX.setVolume("));

		// local=true opens the in-app BrowserActivity with the ad's title and marks the controller
		// as having opened a URL; local=false at the next step hands the URL to the system with
		// ACTION_VIEW.
		harness.pageOpens(activity, "mbrix://open?url=https://example.com/a&local=true");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://example.com/a", browser.getStringExtra("url"));
		assertEquals("Berserk Wallpapers", browser.getStringExtra("title"));
		assertTrue(AdService.getController("video").openedUrl);
		harness.pageOpens(activity, "mbrix://open?url=https://example.com/b&local=false");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		harness.pageOpens(activity, "mbrix://landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		harness.pageOpens(activity, "mbrix://portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		harness.pageOpens(activity, "mbrix://sensor");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());

		// videotop makes the overlay transparent; webviewtop makes it black.
		harness.pageOpens(activity, "mbrix://videotop");
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.getOverlayLayout().getBackground()).getColor());
		harness.pageOpens(activity, "mbrix://webviewtop");
		assertEquals(Color.BLACK, ((ColorDrawable) activity.getOverlayLayout().getBackground()).getColor());

		// Fields are split on underscores, so the fourth field, "Launch", is the title and the
		// rest fill other fields.
		harness.pageOpens(activity, "mbrix://calendar_1000_2000_Launch_Berserk day_Online");
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		assertEquals("Launch", calendar.getStringExtra("title"));
		// An encoded underscore survives the split and is decoded afterwards, giving the title
		// "Launch_Day".
		harness.pageOpens(activity, "mbrix://calendar_1000_2000_Launch%5FDay_Berserk day_Online");
		assertEquals("Launch_Day", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
		// A non-numeric start time and missing fields start no activity.
		harness.pageOpens(activity, "mbrix://calendar_soon_2000");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The camera action is answered with an error call to the page instead of an intent.
		harness.pageOpens(activity, "mbrix://camera");
		assertEquals("onShouldRotateToOrientation('error')", js(activity));
	}

	/**
	 * Back is ignored until the page sends allow-back; after that, back finishes the activity and
	 * closes the zone's controller.
	 */
	@Test
	public void backClosesOnlyOnceAllowed() throws Exception {
		// Taken before the ad opens, so the handler seen after the activity is destroyed can be
		// compared with the app's own.
		Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		AdActivity activity = show("video");

		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		harness.pageOpens(activity, "mbrix://allow-back");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(AdService.getController("video").isClosed());
		// the app's crash handler is its own again once the ad is gone
		new Instrumentation().callActivityOnDestroy(activity);
		assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
	}

	/**
	 * While the ad is open, the click, reward and close are only recorded. They reach the
	 * listener, in that order, when AdSdk.onResume runs after the activity finishes.
	 */
	@Test
	public void closeReplaysClickRewardAndCloseOnResume() throws Exception {
		AdActivity activity = show("rewarded");
		// offline, the page's metrics call waits in the queue
		Context metrics = ReflectionHelpers.getField(MetricsManager.getInstance(app), "context");
		ConnectivityManager cm = (ConnectivityManager) metrics.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the SDK treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		harness.pageOpens(activity, "mbrix://metrics?event=CoinsShown");
		assertTrue(MetricsManager.getInstance(app).isPending());
		// The network is restored at once, so the queued metric can go out later.
		shadowOf(cm).setActiveNetworkInfo(network);

		harness.pageOpens(activity, "mbrix://open?url=https://example.com/coins&local=true");
		// the user comes back from the browser before the page grants the reward
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
		// The command is URL-encoded and decodes to "reward&amount=50".
		harness.pageOpens(activity, "mbrix://command?cmd=reward%26amount%3D50");
		harness.pageOpens(activity, "mbrix://close");
		assertTrue(activity.isFinishing());
		// Clearing here leaves only the events that onResume delivers.
		events.clear();
		AdSdk.getInstance().onResume(app);

		assertTrue(hears("onAdClosed:rewarded"));
		assertEquals(Arrays.asList("onAdClicked:rewarded", "onAdRewardConfirmation:rewarded", "onAdClosed:rewarded"), events);
		// Once the close is delivered, the zone has no controller.
		assertNull(AdService.getController("rewarded"));
		// The metric queued while offline is eventually sent.
		assertTrue(served("event=CoinsShown"));
	}

	/**
	 * With a network, a metrics action from the page is sent straight to the server as a GET.
	 */
	@Test
	public void metricsFromThePageAreSentWhenOnline() throws Exception {
		AdActivity activity = show("video");
		harness.pageOpens(activity, "mbrix://metrics?event=PosterShown");
		assertTrue(served("GET /ad/metrics?event=PosterShown"));
	}

	/**
	 * The static buildSessionParams reads the running SDK's state, so it needs start first. It
	 * reports the app id, session id, package name, carrier, the configured address and three
	 * settings flags.
	 */
	@Test
	public void sessionParamsCarryDeviceSessionAndSettings() throws Exception {
		start("berserk");
		HashMap<String, String> params = AdActivity.buildSessionParams();

		assertEquals("berserk", params.get("appid"));
		assertEquals(AdService.getSessionId(), params.get("sid"));
		assertEquals(app.getPackageName(), params.get("bundleIdentifier"));
		assertEquals("no-carrier", params.get("carrier"));
		// Expected to equal the config address for the app, base() + "berserk".
		assertEquals(base() + "berserk", params.get("public_ip_address"));
		assertEquals("true", params.get("offlineMetrics"));
		assertEquals("false", params.get("isNativeVideo"));
		assertEquals("false", params.get("moat"));
	}
}
