/*
 * Robolectric tests for the app's main screen and what it reaches: the two-page pager, the
 * more-apps list and its error texts, the button that starts the lockscreen service, picking a
 * wallpaper from the gallery, the home widget and the Glide module. Each test starts a server on a
 * fixed port from the default data folder and stops it afterwards. moreAppsErrorWith swaps in a
 * server over another folder before the activity starts. Waits go through Screens.waitFor and
 * Screens.settle, and `main` is set by startMain, which page needs first.
 */
package com.zalvabex.anime_berserk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.zalvabex.anime_berserk.gellery_action.GlideConfiguration_lockscreen;
import com.zalvabex.anime_berserk.utils.LockscreenServiceStart_lockscreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import cn.finalteam.galleryfinal.GalleryActivity;
import cn.finalteam.galleryfinal.widget.GFImageView;
import harness.Screens;
import stubserver.StubServer;

/**
 * Tests run against the Robolectric application and reach the server only through the more-apps
 * list and the gallery's images.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Used where the activity is not needed, for resources, started services and system managers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		server = new StubServer(StubServer.PORT, StubServer.defaultRoot());
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Looks fragments up by class, not by pager position: 0 gives LockscreenHomeFragment and any
	 * other value gives MoreAppsFragment. Returns null when that fragment is not attached.
	 */
	private Fragment page(int position) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment.getClass() == (position == 0 ? LockscreenHomeFragment.class : MoreAppsFragment.class)) {
				return fragment;
			}
		}
		return null;
	}

	/**
	 * Creates, starts and resumes the activity and stores it in main for page and the other
	 * helpers.
	 */
	private MainActivity startMain() {
		return main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void pagerShowsHomeThenMoreApps() {
		startMain();
		TabPagerAdapter adapter = (TabPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter();

		assertEquals(2, adapter.getCount());
		assertTrue(adapter.getItem(0) instanceof LockscreenHomeFragment);
		assertTrue(adapter.getItem(1) instanceof MoreAppsFragment);
		assertTrue(page(0).getView().isShown());
		// The second page is created alongside the first even though it is not on screen.
		assertTrue(page(1).isAdded());
	}

	@Test
	public void moreAppsListsNamesAndPictures() throws Exception {
		startMain();
		final ListView list = (ListView) page(1).getView().findViewById(R.id.more_apps_list);

		// Waits up to 20 s for two rows, with the second row's picture loaded, before reading the
		// names.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 2
						&& ((ImageView) list.getChildAt(1).findViewById(R.id.app_picture)).getDrawable() != null;
			}
		}, 20000));
		assertEquals("Berserk Guts Wallpapers", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText());
		assertEquals("Berserk Griffith Lockscreen", ((TextView) list.getChildAt(1).findViewById(R.id.app_name)).getText());
		assertEquals(View.GONE, page(1).getView().findViewById(R.id.more_apps_status).getVisibility());
	}

	/**
	 * The old server must be stopped first because the new one takes the same port. Waits up to 20
	 * s for the status to leave the loading text and returns it even on timeout.
	 */
	private String moreAppsErrorWith(File data) throws Exception {
		server.stop();
		server = new StubServer(StubServer.PORT, data);
		startMain();
		final TextView status = (TextView) page(1).getView().findViewById(R.id.more_apps_status);
		Screens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !status.getText().toString().equals(main.getString(R.string.loading));
			}
		}, 20000);
		return status.getText().toString();
	}

	/**
	 * A malformed body and an empty object both show PARSE_ERROR; a folder with no list file shows
	 * SERVER_ERROR.
	 */
	@Test
	public void moreAppsShowsParseAndServerErrors() throws Exception {
		Files.write(new File(temp.getRoot(), "more_apps.json").toPath(), ")]}not json".getBytes("UTF-8"));
		assertEquals(app.getString(R.string.PARSE_ERROR), moreAppsErrorWith(temp.getRoot()));
		// a body no longer than the prefix
		File empty = temp.newFolder();
		Files.write(new File(empty, "more_apps.json").toPath(), "{}".getBytes("UTF-8"));
		assertEquals(app.getString(R.string.PARSE_ERROR), moreAppsErrorWith(empty));

		// no list, though a settings file: 404
		File noList = temp.newFolder();
		Files.write(new File(noList, "settings.json").toPath(), "{\"other\": {}}".getBytes("UTF-8"));
		assertEquals(app.getString(R.string.SERVER_ERROR), moreAppsErrorWith(noList));
	}

	@Test
	public void startLockscreenStartsTheServiceOnce() throws Exception {
		startMain();
		View start = page(0).getView().findViewById(R.id.start_lockscreen);
		start.performClick();
		// Gives the click's work 100 ms before the started service is read.
		Screens.settle(100);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LockscreenServiceStart_lockscreen.class.getName(), service.getComponent().getClassName());

		// once it runs, the receiver leaves it alone
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, LockscreenServiceStart_lockscreen.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		start.performClick();
		Screens.settle(100);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void galleryPicksTheWallpaper() throws Exception {
		// The picture is copied into the public Pictures folder so the gallery lists it.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		File picture = new File(pictures, "wallpaper1.png");
		Files.copy(new File(StubServer.defaultRoot(), "img/wallpaper1.png").toPath(), picture.toPath());
		startMain();
		final View home = page(0).getView();
		home.findViewById(R.id.choose_wallpaper).performClick();
		// The gallery is built from the intent the home page started, found within 2 s.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, Screens.nextStartedActivity(main, 2000)).setup().get();
		GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);

		// thumbnails come through the app's Glide loader
		final GFImageView cell = (GFImageView) grid.getAdapter().getView(0, null, grid);
		assertTrue(cell.getTag(R.id.adapter_item_tag_key) != null);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cell.getDrawable() != null && !(cell.getDrawable() instanceof ColorDrawable);
			}
		}, 10000));

		// a fling pauses Glide, rest resumes it
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertTrue(Glide.with(gallery).isPaused());
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(!Glide.with(gallery).isPaused());

		// Picking the cell closes the gallery and shows the file path and the image on the home
		// page.
		grid.performItemClick(cell, 0, 0);
		assertTrue(gallery.isFinishing());
		assertEquals(picture.getAbsolutePath(), ((TextView) home.findViewById(R.id.wallpaper_path)).getText());
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) home.findViewById(R.id.wallpaper)).getDrawable() != null;
			}
		}, 10000));
	}

	/**
	 * A widget created through the shadow shows the app name after onUpdate, and the manifest
	 * resolves update broadcasts to this provider first.
	 */
	@Test
	public void widgetIsRegisteredAndUpdatesLeaveIt() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(SimpleWidgetProvider_lockscreen.class, R.layout.widget_simple);
		new SimpleWidgetProvider_lockscreen().onUpdate(app, widgets, new int[] {id});

		assertEquals(app.getString(R.string.app_name), ((TextView) shadowOf(widgets).getViewFor(id)).getText());
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		assertEquals(SimpleWidgetProvider_lockscreen.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
	}

	@Test
	public void glideTakesTheManifestModule() {
		boolean found = false;
		// ManifestParser reads the GlideModule entries declared in the manifest; |= keeps found
		// true once any of them matches.
		for (GlideModule module : new ManifestParser(app).parse()) {
			found |= module instanceof GlideConfiguration_lockscreen;
		}
		assertTrue(found);
	}
}
