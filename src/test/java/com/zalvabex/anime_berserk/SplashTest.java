/*
 * Runs the splash screen under Robolectric against a local StubServer and checks what it saves,
 * what it shows and which activity it opens next. Each test calls startSplash, which starts the
 * server and routes plain HTTP through it as a proxy before the activity is built. The @After
 * method then stops that server. The tests cover four cases: normal settings, the title animation,
 * no network, and settings that lack a required key.
 */
package com.zalvabex.anime_berserk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import harness.Screens;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Set only by startSplash, so it stays null in a test that fails before the server starts;
	 * stopServer checks for that.
	 */
	private StubServer server;

	/**
	 * The server and the proxy properties must be in place before buildActivity(...).setup(),
	 * because setup runs the activity's lifecycle, and any request made then has to reach the
	 * stub. java.net sends plain http requests to http.proxyHost and http.proxyPort, whatever host
	 * the URL names.
	 */
	private Splashacti_lockscreen startSplash(File data) throws Exception {
		server = new StubServer(StubServer.PORT, data);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		return Robolectric.buildActivity(Splashacti_lockscreen.class).setup().get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void savesTheSettingsAndOpensMainActivity() throws Exception {
		Splashacti_lockscreen splash = startSplash(StubServer.defaultRoot());
		// Runs the main looper for up to 20 s until the splash starts an activity; it returns null
		// if none starts.
		Intent next = Screens.nextStartedActivity(splash, 20000);

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The file and key names must match the app's spelling exactly, odd letters included, or
		// getString gives the null default and the assertions fail.
		SharedPreferences prefs = splash.getSharedPreferences("lockerfiile", Context.MODE_PRIVATE);
		assertEquals("3", prefs.getString("compare_valuew", null));
		assertEquals("hna-banner", prefs.getString("hnaidw", null));
		assertEquals("hna-interstitial", prefs.getString("hnainterw", null));
		assertEquals("hna-start", prefs.getString("hnastartw", null));
		assertEquals("4", prefs.getString("numberad", null));
		assertEquals("false", prefs.getString("showadmobfirstadw", null));
	}

	@Test
	public void titleShimmers() throws Exception {
		Splashacti_lockscreen splash = startSplash(StubServer.defaultRoot());
		final ShinnyTextView_lockscreen title = (ShinnyTextView_lockscreen) splash.findViewById(R.id.splash_title);
		// Reads private fields by reflection, so renaming gradientOffset or shimmerAnimator in the
		// view makes getDeclaredField throw NoSuchFieldException.
		final Field offset = ShinnyTextView_lockscreen.class.getDeclaredField("gradientOffset");
		offset.setAccessible(true);
		Field animator = ShinnyTextView_lockscreen.class.getDeclaredField("shimmerAnimator");
		animator.setAccessible(true);

		// the band has moved across the laid-out text, and on a device it sweeps for ever
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// A width above zero shows the view has been laid out. A nonzero offset shows the
				// gradient band has moved since it started.
				return title.getWidth() > 0 && offset.getFloat(title) != 0;
			}
		}, 2000));
		// ValueAnimator.INFINITE means the animation repeats without end.
		assertEquals(ValueAnimator.INFINITE, shadowOf((ValueAnimator) animator.get(title)).getActualRepeatCount());
	}

	@Test
	public void withoutNetworkToastsAndStays() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the NetworkInfo for both mobile and wifi leaves the shadowed
		// ConnectivityManager reporting no network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Splashacti_lockscreen splash = startSplash(StubServer.defaultRoot());

		// The wait is short because nothing should start. A null result only proves that nothing
		// started within 500 ms.
		assertNull(Screens.nextStartedActivity(splash, 500));
		assertFalse(splash.isFinishing());
		assertEquals("Please Check You internet and Try Again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsWithoutIdyatToastAndStillOpenMainActivity() throws Exception {
		TemporaryFolder data = new TemporaryFolder();
		data.create();
		// A settings.json with no "idyat" key. The expected toast ends with org.json's "No value
		// for idyat" message, which is thrown when a missing key is read.
		Files.write(new File(data.getRoot(), "settings.json").toPath(), "{\"other\": {}}".getBytes("UTF-8"));
		Splashacti_lockscreen splash = startSplash(data.getRoot());

		Intent next = Screens.nextStartedActivity(splash, 20000);
		assertNotNull(next);
		assertEquals("Check internet and try again :No value for idyat", ShadowToast.getTextOfLatestToast());
		// The banner id is not saved when parsing fails, yet MainActivity still opens.
		assertNull(splash.getSharedPreferences("lockerfiile", Context.MODE_PRIVATE).getString("hnaidw", null));
		data.delete();
	}
}
