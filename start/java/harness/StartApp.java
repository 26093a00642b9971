/*
 * Walks the app's start under Robolectric and prints each screen's texts through Screens. Before
 * the splash is built, the test sends HTTP through StubServer as a proxy and copies two images
 * into the shared Pictures folder. The splash's next intent becomes MainActivity's launch intent.
 * The test finds MainActivity's two page fragments by type and waits for the more-apps list to
 * load. It then clicks the lockscreen and wallpaper buttons and checks the service and gallery
 * that result. The finally block stops the server.
 */
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvabex.anime_berserk.LockscreenHomeFragment;
import com.zalvabex.anime_berserk.MainActivity;
import com.zalvabex.anime_berserk.MoreAppsFragment;
import com.zalvabex.anime_berserk.R;
import com.zalvabex.anime_berserk.Splashacti_lockscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import cn.finalteam.galleryfinal.GalleryActivity;
import stubserver.StubServer;

/**
 * Starts the app as Android would, under Robolectric, against the stub server: the splash, then
 * MainActivity's two pages, the gallery, and the chosen wallpaper. Prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(StubServer.PORT, StubServer.defaultRoot());
		// the splash's address reaches the stub as a proxy
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		try {
			// The gallery lists this folder, so the copies give it pictures to show.
			// REPLACE_EXISTING lets a rerun overwrite the files left by the last run.
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			pictures.mkdirs();
			for (String name : new String[] {"wallpaper1.png", "wallpaper2.png"}) {
				Files.copy(new File(StubServer.defaultRoot(), "img/" + name).toPath(), new File(pictures, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			Splashacti_lockscreen splash = Robolectric.buildActivity(Splashacti_lockscreen.class).setup().get();
			Screens.print("Splash", splash.getWindow().getDecorView());
			// If no activity starts within 20 s this gives null, and the next line then throws.
			Intent next = Screens.nextStartedActivity(splash, 20000);
			System.out.println("-> " + next.getComponent().getShortClassName() + (splash.isFinishing() ? ", the splash finished" : ""));
			// Mode 0 is Context.MODE_PRIVATE. getAll shows every saved setting.
			System.out.println("   saved settings: " + splash.getSharedPreferences("lockerfiile", 0).getAll());

			// Built with the splash's own intent, so MainActivity sees the extras the splash sent.
			final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			final Fragment home = fragment(main, LockscreenHomeFragment.class);
			final Fragment moreApps = fragment(main, MoreAppsFragment.class);
			// An adapter on the list means its entries have loaded. A timeout is ignored, and the
			// print below then shows whatever is there.
			Screens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ((ListView) moreApps.getView().findViewById(R.id.more_apps_list)).getAdapter() != null;
				}
			}, 20000);
			Screens.print("MainActivity, page 1: Lockscreen", home.getView());
			Screens.print("MainActivity, page 2: More apps", moreApps.getView());

			// After the click and a short settle, the first started service recorded is read; null
			// means the click started none.
			home.getView().findViewById(R.id.start_lockscreen).performClick();
			Screens.settle(200);
			Application app = RuntimeEnvironment.getApplication();
			Intent service = shadowOf(app).getNextStartedService();
			System.out.println("-> Start lockscreen: " + (service == null ? "no service started" : service.getComponent().getShortClassName() + " started"));

			home.getView().findViewById(R.id.choose_wallpaper).performClick();
			Intent galleryIntent = Screens.nextStartedActivity(main, 2000);
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
			Screens.print("Gallery", gallery.getWindow().getDecorView());
			// The content frame's first child is the GridView the gallery set as its content view.
			GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
			// Clicking the first cell goes through the gallery's item listener, which sends the
			// result back and finishes the gallery, so the home page is printed again afterwards.
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
			Screens.print("MainActivity, page 1 after choosing", home.getView());
		} finally {
			server.stop();
		}
	}

	/**
	 * Returns the first fragment of the given type. If none is found it throws an AssertionError,
	 * which fails the test with the page's name.
	 */
	private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return fragment;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " page");
	}
}
