/*
 * Drives TMReceptivAdapter through the mediation host's calls, with AdHarness delivering service
 * intents and StubServer serving ads. The test reads credentials, prints the adapter's capability
 * checks and waits for it to reach INITIATED. play then runs one full cycle for a video request
 * and one for a rewarded request: load, wait for ready, show, open the AdActivity, feed page urls,
 * close, and resume. Each request gets its own printing listener, so every line of output names
 * its ad.
 */
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelmevex.display.AdActivity;
import com.tapdaq.adapters.TMReceptivAdapter;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Plays the mediation host (the stand-in in stubs/) with TMReceptivAdapter and the stand-in ad
 * server, under Robolectric, and prints each host callback: a video ad that opens a url and a
 * rewarded ad that grants its reward, each loaded, shown and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterExample {

	/**
	 * Builds a listener that prints each host callback with name in front, for example "   video:
	 * OnDidLoad".
	 */
	private static TMAdListenerBase printing(final String name) {
		return new TMAdListenerBase() {
			@Override
			public void didLoad() {
				System.out.println("   " + name + ": OnDidLoad");
			}

			@Override
			public void didFailToLoad(TMAdError error) {
				System.out.println("   " + name + ": OnDidFailToLoad " + error.getErrorCode() + " " + error.getErrorMessage());
			}

			@Override
			public void didDisplay() {
				System.out.println("   " + name + ": OnDidDisplay");
			}

			@Override
			public void didClick() {
				System.out.println("   " + name + ": OnDidClick");
			}

			@Override
			public void didVerify(TMReward reward) {
				System.out.println("   " + name + ": OnRewardVerified " + reward.getValue() + " " + reward.getName());
			}

			@Override
			public void didClose() {
				System.out.println("   " + name + ": OnDidClose");
			}
		};
	}

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer(StubServer.PORT, StubServer.defaultRoot());
		try {
			final AdHarness harness = new AdHarness();
			final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			Properties credentials = new Properties();
			// The path is resolved against the working directory, so the test must run from the
			// project root to find start/adapter.properties.
			credentials.load(new FileInputStream("start/adapter.properties"));
			final TMReceptivAdapter adapter = new TMReceptivAdapter();
			adapter.setCredentials(credentials);

			System.out.println("== Adapter");
			// These checks are printed before initialise, so they show what the adapter reports
			// from credentials and manifest alone.
			System.out.println("   hasCredentials: " + adapter.hasCredentials(host));
			System.out.println("   hasRequiredActivities: " + adapter.hasRequiredActivities(host));
			System.out.println("   canDisplayVideo: " + adapter.canDisplayVideo(host));
			System.out.println("   canDisplayRewardedVideo: " + adapter.canDisplayRewardedVideo(host));
			System.out.println("   sdk version: " + adapter.getSdkVersion() + ", adapter version: " + adapter.getAdapterVersion());

			adapter.initialise(host);
			// Polls the adapter state until it reaches INITIATED. A timeout is not treated as
			// failure; the state printed next shows where it ended.
			harness.runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return adapter.getState() == TMAdapter.ADAPTER_STATUS.INITIATED;
				}
			}, 20000);
			System.out.println("   state after initialise: " + adapter.getState());

			// The video page opens an external url with local=true. The rewarded page sends the
			// reward command instead.
			play(harness, host, adapter, new TDAdRequest(TDAdRequest.VIDEO, printing("video")), "mbrix://open?url=https://example.com/berserk&local=true");
			play(harness, host, adapter, new TDAdRequest(TDAdRequest.REWARDED_VIDEO, printing("rewarded")), "mbrix://command?cmd=reward");

			adapter.onPause(host);
			harness.settle(200);
			AdHarness.printMetrics(server);
		} finally {
			server.stop();
		}
	}

	/** Loads, shows and closes one ad; the page opens pageUrl before it closes. */
	private static void play(AdHarness harness, Activity host, final TMReceptivAdapter adapter, final TDAdRequest request, String pageUrl) throws Exception {
		// Only REWARDED_VIDEO takes the rewarded path; any other request type is loaded and shown
		// as a plain video.
		final boolean rewarded = request.getType() == TDAdRequest.REWARDED_VIDEO;
		System.out.println("== " + (rewarded ? "Rewarded video" : "Video"));
		if (rewarded) {
			adapter.loadRewardedVideo(host, request);
		} else {
			adapter.loadVideo(host, request);
		}
		harness.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.isAdReady(null, request);
			}
		}, 20000);
		System.out.println("   isAdReady: " + adapter.isAdReady(host, request));
		if (rewarded) {
			adapter.showRewardedVideo(host, request, "coins");
		} else {
			adapter.showVideo(host, request);
		}
		// The settle lets the show call reach the service before openAd looks for the activity the
		// host started.
		harness.settle(100);
		AdActivity ad = harness.openAd(host);
		ShadowWebView page = shadowOf(ad.getWebView());
		System.out.println("   AdActivity shows its page at " + page.getLastLoadDataWithBaseURL().baseUrl
				+ "; the page was last sent " + page.getLastEvaluatedJavascript().replaceAll("\\(.*", "(...)"));
		harness.pageOpens(ad, pageUrl);
		// Null when the page url started no activity from the AdActivity, in which case nothing is
		// printed.
		Intent opened = shadowOf(ad).getNextStartedActivity();
		if (opened != null) {
			System.out.println("   the page opened " + opened.getComponent().getShortClassName() + " with " + opened.getStringExtra("url") + " under \"" + opened.getStringExtra("title") + "\"");
		}
		// The close url should finish the AdActivity; the next line prints whether it did.
		harness.pageOpens(ad, "mbrix://close");
		System.out.println("   AdActivity closed: " + ad.isFinishing());
		// Resuming the host after the close and settling lets the adapter react, so the last
		// isAdReady shows whether the ad was used up.
		adapter.onResume(host);
		harness.settle(300);
		System.out.println("   isAdReady after close: " + adapter.isAdReady(host, request));
	}
}
