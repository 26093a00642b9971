/*
 * Uses the ad SDK as an app would, under Robolectric, against StubServer's ad endpoints. AdHarness
 * delivers started-service intents and runs the main looper. The listener writes each callback
 * into heard as "callback:zone", and each wait polls that list. The steps must run in this order:
 * initialize, resume and wait for onStarted; request every zone; show "vast" and feed its page
 * urls; press back and resume to get onAdClosed; then stop the engine. The finally block stops the
 * server even when a step throws.
 */
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.adsdk.core.creative.CreativeRequest;
import com.adsdk.core.engine.AdService;
import com.adsdk.facade.AdEventsListener;
import com.adsdk.facade.AdSdk;
import com.c.a.d.AdController;
import com.pelmevex.display.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * An app that uses AdSdk directly, under Robolectric, against the stand-in ad server with its
 * mediated manifest: it starts the SDK, requests an ad in each zone, shows the VAST video ad and
 * plays its page, closes it, and stops the engine. Prints what the app's listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

	/**
	 * Entries are never cleared, so a wait for an entry that was already heard returns at once.
	 */
	private final List<String> heard = new ArrayList<String>();

	private void hear(String callback, String zone) {
		heard.add(callback + ":" + zone);
		System.out.println("   " + callback + " " + zone);
	}

	private final AdEventsListener listener = new AdEventsListener() {
		public void onStarted(String zone) { hear("onStarted", zone); }
		public void onAdShown(String zone) { hear("onAdShown", zone); }
		public void onAdReady(String zone) { hear("onAdReady", zone); }
		public void onAdUnavailable(String zone) { hear("onAdUnavailable", zone); }
		public void onAdClicked(String zone) { hear("onAdClicked", zone); }
		public void onAdClosed(String zone) { hear("onAdClosed", zone); }
		public void onAdRewardConfirmation(String zone) { hear("onAdRewardConfirmation", zone); }
	};

	/**
	 * True as soon as any one of the given entries has been heard. Passing both onAdReady and
	 * onAdUnavailable lets a zone with no fill, such as "nofill", end its wait early instead of
	 * running for the full 20 s.
	 */
	private Callable<Boolean> heard(final String... callbacks) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String callback : callbacks) {
					if (heard.contains(callback)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer(StubServer.PORT, StubServer.defaultRoot());
		try {
			AdHarness harness = new AdHarness();
			Activity app = Robolectric.buildActivity(Activity.class).setup().get();
			String base = server.getBaseUrl() + "/ad/";

			System.out.println("== initialize(" + base + ", berserk-mediated)");
			AdSdk.getInstance().initialize(app, base, "berserk-mediated", listener);
			AdSdk.getInstance().onResume(app);
			// The wait expects onStarted with the zone argument "started". runUntil's false on
			// timeout is ignored, so the run goes on regardless.
			harness.runUntil(heard("onStarted:started"), 20000);

			for (String zone : new String[] {"video", "rewarded", "vast", "nofill", "vast-noduration"}) {
				System.out.println("== requestAd(" + zone + ")");
				AdSdk.getInstance().requestAd(app, zone);
				harness.runUntil(heard("onAdReady:" + zone, "onAdUnavailable:" + zone), 20000);
				// Looks up the controller for the zone. If it is null or not ready, nothing is
				// printed for that zone.
				AdController ad = AdService.getController(zone);
				if (ad != null && ad.isReady()) {
					// A CreativeRequest prints its creative id. Any other controller is treated as
					// mediated and prints its trimmed payload.
					System.out.println("   " + (ad instanceof CreativeRequest ? "creative " + ad.creativeId : "mediated: " + ad.getPayload().trim()));
				}
			}

			System.out.println("== showAd(vast)");
			AdSdk.getInstance().showAd(app, "vast");
			AdActivity activity = harness.openAd(app);
			System.out.println("   AdActivity shows its page at " + shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
			// Each url is handed to the WebView's client as if the page script had navigated to
			// it, since Robolectric runs no page script.
			for (String url : new String[] {"mbrix://landscape", "mbrix://metrics?event=VideoSeen", "mbrix://allow-back"}) {
				harness.pageOpens(activity, url);
				System.out.println("   the page opened " + url);
			}
			System.out.println("   requested orientation: " + activity.getRequestedOrientation());
			activity.onBackPressed();
			System.out.println("   back closes the ad: " + activity.isFinishing());
			// The onAdClosed wait comes after this second onResume, once back has finished the
			// AdActivity.
			AdSdk.getInstance().onResume(app);
			harness.runUntil(heard("onAdClosed:vast"), 5000);

			System.out.println("== engine-stop");
			AdService.sendServiceAction(app, "engine-stop");
			harness.settle(300);
			// Reports whether a controller for "video" is still registered after the stop.
			System.out.println("   ads kept after the stop: " + (AdService.getController("video") == null ? "none" : "some"));

			AdHarness.printMetrics(server);
		} finally {
			server.stop();
		}
	}
}
