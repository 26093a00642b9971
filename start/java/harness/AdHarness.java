package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.adsdk.core.engine.AdService;
import com.pelmevex.display.AdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Plays Android's part that Robolectric does not: delivers the started-service intents to the one
 * AdService, binds it for AdActivity, and plays the ad's page, which Robolectric's WebView does
 * not render, by opening the urls a page would open.
 */
public final class AdHarness {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AdService service;
	private int startId;

	/** A device with external storage mounted, as the SDK needs. */
	public AdHarness() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.buildService(AdService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AdService.class), service.onBind(null));
	}

	public AdService getService() {
		return service;
	}

	/** Delivers the intents started for AdService so far; other services' are dropped. */
	public void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// a bind is recorded too, without an action; it is not a start
			if (AdService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
				service.onStartCommand(intent, 0, ++startId);
			}
		}
	}

	/** Delivers service intents and runs the main looper until done; false after timeoutMs. */
	public boolean runUntil(final Callable<Boolean> done, long timeoutMs) throws Exception {
		return Screens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				deliver();
				return done.call();
			}
		}, timeoutMs);
	}

	/** Runs for a while, for things that must not happen. */
	public void settle(long ms) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** Prints the events of the metrics calls that server got. */
	public static void printMetrics(StubServer server) {
		System.out.println("== Metrics the ad server got");
		for (String request : server.getServed()) {
			if (request.contains("/ad/metrics")) {
				System.out.println("   " + request.replaceAll(".*event=([A-Za-z]+).*", "$1"));
			}
		}
	}

	/** Opens the AdActivity that host started, and lets its page load. */
	public AdActivity openAd(Activity host) throws Exception {
		Intent intent = Screens.nextStartedActivity(host, 5000);
		final AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getWebView() != null;
			}
		}, 5000);
		WebView view = activity.getWebView();
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		settle(100);
		return activity;
	}

	/** The ad's page opens url, as its script would. */
	public void pageOpens(AdActivity activity, String url) throws Exception {
		WebView view = activity.getWebView();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		settle(100);
	}
}
