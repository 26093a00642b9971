/*
 * Shows one full-screen ad in a WebView and links it to the ad engine service. onStart binds the
 * service, and the first connection builds a frame that holds the WebView with a transparent
 * overlay above it. It then loads the controller's HTML and starts the trackers. The page controls
 * the activity by navigating to custom-scheme URLs, which the WebView client catches and runs:
 * orientation, calendar, camera, vibration, metrics, link opening and closing. In the other
 * direction, lifecycle, orientation and video events reach the page as JavaScript calls on the
 * shared bridge, each sent from a new thread. Playback position and completion are saved in the
 * instance bundle, so they survive recreation of the activity.
 */
package com.pelmevex.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adsdk.core.Orientation;
import com.c.a.d.AdController;
import com.adsdk.core.display.bridge.JsBridge;
import com.adsdk.core.display.tracking.AdTracker;
import com.adsdk.core.display.tracking.SessionTracker;
import com.adsdk.core.display.tracking.ViewabilityTracker;
import com.adsdk.core.display.util.AppUtils;
import com.adsdk.core.engine.common.Logger;
import com.adsdk.core.display.video.VideoPlayerView;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.metrics.AnalyticsManager;
import com.adsdk.core.metrics.MetricsManager;

import java.util.HashMap;

/**
 * Activity which shows an ad inside a WebView.
 *
 * @see Activity
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdActivity extends Activity implements AdDisplayCallback {

	private int lastPosition = 0;
	/**
	 * Position passed to seekTo each time the window gains focus; nothing in this class assigns it
	 * after its initial 0.
	 */
	private int seekPosition = 0;
	/**
	 * Makes onResume skip the foreground notification on the first resume and send it on later
	 * ones.
	 */
	private boolean resumedOnce = false;
	/**
	 * Set just before finish() on both close paths, so the onPause that follows passes true to
	 * pauseAds.
	 */
	private boolean closedProperly = false;
	/**
	 * Turned on only by the page's allow-back URL; until then onBackPressed does nothing, not even
	 * the default back handling.
	 */
	private boolean backAllowed = false;
	/**
	 * Makes the back-press close sequence run at most once, even if back is pressed again before
	 * the activity is gone.
	 */
	private boolean backHandled = false;
	private FrameLayout rootLayout;
	private WebView webView;
	private RelativeLayout overlayLayout;
	private VideoPlayerView videoView;
	private AdController adController;
	/**
	 * These four are volatile because player callbacks and lifecycle methods write them while the
	 * notify threads run on their own threads.
	 */
	private volatile boolean playbackFinished;
	private volatile int playbackPosition;
	/**
	 * Codes used by the playback listener: 0 stopped, 1 playing, 2 paused, 4 seeking forward, 5
	 * seeking backward.
	 */
	private volatile int playbackState;
	private volatile int videoDuration;
	private boolean hasWindowFocus;
	private boolean isStarted;
	private boolean isPrepared;
	/**
	 * Read by the notifyPlaybackFinished thread to decide whether to hide the video view; set on
	 * close and cleared again in onResume.
	 */
	private boolean isClosing;

	private AdTracker adTracker;
	private SessionTracker sessionTracker;
	private ViewabilityTracker adAmpTracker;
	private AdWebViewClient webViewClient;

	/**
	 * Holds the return value of bindService and is then kept in step by the connection callbacks;
	 * setupWebView loads the HTML only while it is true.
	 */
	private boolean isServiceBound;

	private AdService service;
	private int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private boolean isCalendarPending = false;
	/**
	 * Whatever default handler was installed before this activity; CrashHandler passes crashes on
	 * to it, and onDestroy puts it back.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the current default handler before replacing it, so the chain can be rebuilt
		// later.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		isPrepared = false;
		isStarted = false;
		hasWindowFocus = false;
		SdkInitializer.init(this);
		AppBootstrap
				.init(this);
		Logger.debug("onCreate");
		// When the extras are missing, finish() is only scheduled; onCreate still runs the rest of
		// its steps.
		readLaunchIntent();
		// A fresh start begins playback at 0 and not finished; a recreated activity takes both
		// values from the keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			playbackFinished = false;
			playbackPosition = 0;
		} else {
			playbackFinished = savedInstanceState.getBoolean("playback-finished");
			playbackPosition = savedInstanceState.getInt("current-playback-time");
		}

		isCalendarPending = false;

		adTracker = new AdTracker(this);
		// The engine session and its settings must already exist here, because the native-video
		// flag is read through them with no null check.
		adAmpTracker = new ViewabilityTracker(this,
				AdService.getEngineSession().getSettings().getVideoSettings().isNativeVideo());
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {

		super.onSaveInstanceState(b);
		b.putBoolean("playback-finished", playbackFinished);
		// The playing flag is only written when a video view exists.
		if (videoView != null) {
			if (videoView.isPlaying()) {
				b.putBoolean("is-playing", true);
			} else {
				b.putBoolean("is-playing", false);
			}
		}

		// A finished video is saved at position 0, so a recreated activity starts from the
		// beginning; otherwise it saves the position last taken in onPause.
		if (playbackFinished) {
			b.putInt("current-playback-time", 0);
		} else {
			Logger.debug("onPauseSaveInstance = " + playbackPosition);

			b.putInt("current-playback-time", playbackPosition);
		}
	}

	/**
	 * Catches every navigation the ad page makes; handled starts as true and is never set to
	 * false, so the WebView never loads any URL itself, mbrix or not.
	 */
	private class AdWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;
			Logger.log("URL FOR ADSDK: " + url);

			if (url.startsWith("mbrix://calendar_")) {

				// The text parts are percent-decoded, so a part can carry an underscore as %5F.
				try {
					long startTime = Long.valueOf(url.split("_")[1]);
					long endTime = Long.valueOf(url.split("_")[2]);
					String title = Uri.decode(url.split("_")[3]);
					String description = Uri.decode(url.split("_")[4]);
					String location = Uri.decode(url.split("_")[5]);

					addCalendarEvent(startTime, endTime, title, description, location);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					Logger.error("bad calendar link: " + url, e);
				}
			} else if (url.equals("mbrix://camera")) {
				openCamera();
			} else if (url.startsWith("mbrix://vibrate_")) {
				try {
					vibrate(Long.valueOf(url.split("_")[1]));
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					Logger.error("bad vibrate link: " + url, e);
				}
			} else if (url.startsWith("mbrix://videotop")) {
				// Brings the overlay to the front with a clear background, so what it holds shows
				// above the page. Before KitKat, bringToFront needs requestLayout and invalidate
				// on the parent to take effect, which is why those calls are gated by version.
				Logger.debug("VideoStop");
				if (overlayLayout != null) {
					overlayLayout.bringToFront();
					if (overlayLayout != null) {
						overlayLayout.setBackgroundColor(Color.TRANSPARENT);
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						rootLayout.requestLayout();
						rootLayout.invalidate();
					}
				}
			} else if (url.startsWith("mbrix://webviewtop")) {
				// The opposite of the branch above: the WebView moves to the front, and the
				// overlay behind it turns black.
				if (view != null) {
					view.bringToFront();
					if (overlayLayout != null) {
						overlayLayout.setBackgroundColor(Color.BLACK);
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						rootLayout.requestLayout();
						rootLayout.invalidate();
					}
				}

			} else if (url.equals("mbrix://landscape")) {
				// The three orientation URLs set the requested orientation directly; the result
				// reaches the page later through onConfigurationChanged.
				Logger.log("adsdk-url-calls", "setLandscape orientation");

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			} else if (url.equals("mbrix://portrait")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if (url.equals("mbrix://sensor")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			} else if (url.startsWith("mbrix://command")) {

				String payload = url.replace("mbrix://command?cmd=", "");

				JsBridge.getInstance().runCommand(payload);
			} else if (url.equals("mbrix://allow-back")) {
				backAllowed = true;
			} else if (url.startsWith("mbrix://metrics")) {
				String[] urlParts = url.split("metrics");
				String uri = AnalyticsManager.getInstance().getMetricsUrl();
				uri = uri.split("\\?")[0];
				// Base URL without its query, followed by the metrics parameters
				String metricsUrl = uri + urlParts[1];
				if (MetricsManager.getInstance(
						getApplicationContext()).isOnline()) {
					MetricsManager.getInstance(
							getApplicationContext()).sendMetrics(metricsUrl);
				} else {
					trackMetrics(metricsUrl);
				}
			} else if (url.equals("mbrix://optin")) {
				// Opt-in goes to both trackers; each one is checked for null on its own.
				if (adTracker != null) {
					adTracker.onOptIn();
				}
				if (adAmpTracker != null) {
					adAmpTracker.onOptIn();
				}
			} else if (url.startsWith("mbrix://open?url=")) {
				handleOpenUrl(url);
			} else if (url.equals("mbrix://close")) {
				// Close order: trackers are told first, then the controller is marked closed and
				// video stops. isClosing is set before notifyPlaybackFinished so its thread hides
				// the video view. closedProperly is set before finish() so the onPause that
				// follows reports a proper close.
				Logger.debug("AdViewCloseEvent");
				if (sessionTracker != null) {
					sessionTracker.stop();
				}
				if (adTracker != null) {
					adTracker.onClose();
				}
				if (adAmpTracker != null) {
					adAmpTracker.onClose();
				}
				isClosing = true;
				adController.markClosed();
				if (videoView != null) {
					videoView.stopPlayback();
				}
				notifyPlaybackFinished();
				Logger.debug("finish: closed properly");
				closedProperly = true;
				finish();
				handled = true;
			}

			return handled;
		}

		private void handleOpenUrl(String url) {
			String[] parts = url.split("url=");
			if (parts != null && parts.length > 1 && parts[1] != null) {
				String[] params = parts[1].split("&");
				if (params != null && params.length > 1 && params[0] != null && params[1] != null) {
					// local=true opens the in-app browser with the target and the controller's
					// title. If that activity cannot be found, it falls back to the external
					// viewer.
					if (params[1].equals("local=true")) {
						// open inside the in-app browser
						adController.openedUrl = true;
						try {
							Intent intent = new Intent(AdActivity.this,
									BrowserActivity.class);
							intent.putExtra("url", params[0]);
							intent.putExtra("title",
									adController.getTitle());
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							openUrl(params[0]);
						}

					} else {
						openUrl(params[0]);
					}
				}
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Once the page has loaded, it gets the online status, the volume (if session tracking
			// has started) and then the controller payload. The payload is put into the script
			// text exactly as it is, so it must be a valid JavaScript expression.
			sendOnlineStatus(MetricsManager.getInstance(getApplicationContext()).isOnline());
			if (sessionTracker != null) {
				sendVolume(sessionTracker.getVolume());
			}
			if (adController.getPayload() != null) {
				JsBridge.getInstance().evaluate("receivePayload(" + adController.getPayload() + ")");
			}
		}
	}

	/**
	 * Installed as the default handler in onCreate. previousHandler is read from the activity when
	 * the crash happens, not when the handler is built.
	 */
	public class CrashHandler implements Thread.UncaughtExceptionHandler {

		private final Activity activity;

		public CrashHandler(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Logger.error("uncought excpetion", ex);
			// The app's own handler, if it had one, still gets the crash.
			if (previousHandler != null) {
				// The previous handler, when there is one, decides what happens next; this handler
				// does not also kill the process.
				previousHandler.uncaughtException(thread, ex);
				return;
			}
			// With no earlier handler, the process is killed, and exit code 10 is requested as a
			// fallback.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * Each notify method starts a new thread for one bridge call, so the caller never blocks on
	 * the page. Calls made one after another are not guaranteed to reach the page in that order.
	 */
	private void notifyWillClose() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendWillClose();

			}
		}).start();
	}

	private void notifyDurationAvailable() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					sendDurationAvailable();
				} catch (Exception e) {
					Logger.error("error : in notifyPlayerDuration", e);
				}
			}
		}).start();
	}

	/**
	 * isClosing is read when the thread runs, not when it is started. Passing a zero size to
	 * setupVideoViewPosition hides the video view on the UI thread.
	 */
	private void notifyPlaybackFinished() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendPlaybackFinished();
				if (isClosing) {
					setupVideoViewPosition(0, 0, 0, 0);
				}
			}
		}).start();
	}

	private void notifyPlaybackStateChanged() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendPlaybackStateChanged();
			}
		}).start();
	}

	private void notifyOrientationChanged(final int orientation,
			final int width, final int height) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendOrientationDidChange(orientation, width, height);
			}
		}).start();
	}

	private void notifyEnterForeground() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendEnterForeground();
			}
		}).start();
	}

	private void notifyEnterBackground() {
		Logger.debug("Did Enter background");
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendEnterBackground();

			}
		}).start();
	}

	/**
	 * Used by the camera flow to send the saved image URI, or "null" or "error", to the page's
	 * onShouldRotateToOrientation.
	 */
	private void notifyShouldRotate(final String path) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendShouldRotate(path);
			}
		}).start();
	}

	/**
	 * Sent after a calendar event is written directly; it calls the page's
	 * onOrientationWillChange.
	 */
	private void notifyOrientationWillChange() {
		new Thread(new Runnable() {
			public void run() {
				sendOrientationWillChange();
			}
		}).start();
	}

	private void readLaunchIntent() {
		// Needs an intent with extras that hold an "adunit" key, and a controller registered for
		// that unit. When any of these is missing, finish() is scheduled and adController may stay
		// null.
		Intent intent = getIntent();
		if (intent == null) {
			Logger.debug("finish: intent is null");
			finish();
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Logger.debug("finish: intent.getExtras is null");
			finish();
			return;
		}
		if (!extras.containsKey("adunit")) {
			Logger.debug("finish: intent.getExtras.containsKey(AD_UNIT) is null");
			finish();
			return;
		}
		adController = AdService.getController(
				extras.getString("adunit"));
		if (adController == null) {
			Logger.debug("finish: adController is null");
			finish();
		}
	}

	/**
	 * Views and trackers are built only on the first connection, when webView is still null. A
	 * rebind after onStop/onStart does not rebuild the views or reload the page.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			isServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AdService.LocalBinder localBinder = (AdService.LocalBinder) binder;

			service = localBinder.getService();
			// The flag must be true before setupWebView runs, because that method loads the HTML
			// only while bound.
			isServiceBound = true;

			if (webView == null){
				// setupViews creates the WebView that setupWebView then configures, so this order
				// is required.
				setupViews();
				setupWebView();
				if(adTracker != null) {
					adTracker.start();
					if(AdService.getEngineSession().getSettings().getVideoSettings().isNativeVideo()) {
						adTracker.enableVideoTracking();
					}
				}
				// The Handler is created on the main thread, where connection callbacks arrive, so
				// the session tracker's posted work runs there.
				sessionTracker = new SessionTracker(new Handler(), AdActivity.this);
				sessionTracker.start();
			}
			Logger.debug("onServiceConnected");
		}
	};

	public static ViewGroup.LayoutParams fullScreenLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@SuppressLint("NewApi")
	private void setupViews() {
		// The WebView is added first and the overlay second, so the overlay starts above the page
		// and both fill the frame.
		rootLayout = new FrameLayout(getApplicationContext());
		rootLayout.setLayoutParams(fullScreenLayoutParams());

		webView = new WebView(this);
		// Remote WebView debugging is turned on only for debuggable app builds on KitKat or later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webView.setLayoutParams(fullScreenLayoutParams());
		rootLayout.addView(webView);

		overlayLayout = new RelativeLayout(getApplicationContext());
		overlayLayout.setLayoutParams(fullScreenLayoutParams());

		rootLayout.addView(overlayLayout);

		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Software layer on API levels 11 to 15
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setContentView(rootLayout);
	}


	private void setupWebView() {
		// The bridge is attached before any page loads, so the page's calls and the activity's
		// evaluate calls all go through this WebView.
		JsBridge.getInstance().attach(webView);

		webViewClient = new AdWebViewClient();

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(false);
		// No app cache and LOAD_NO_CACHE mean every page load fetches its resources again.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Let media play without a user gesture
			Log.d("Adsdk web", "HTML5");
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		// Allow mixed HTTP/HTTPS content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());

		if (isServiceBound) {

			Logger.debug("webView: " + webView);
			Logger.debug("service: " + service);
			Logger.debug("adController: " + adController);

			// The base URL sets how relative resources in the controller's HTML resolve. The
			// viewability tracker is told the ad is loading before the load starts.
			String html = adController.getHtml();
			String baseUrl = adController.getBaseUrl();
			if (this.adAmpTracker != null) {
				this.adAmpTracker.onAdLoading();
			}

			webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8",
					null);
		}
	}

	private void setupVideoViewPosition(final int x, final int y,
			final int width, final int height) {
		Logger.debug("setupVideoViewPosition");
		// Posted to the UI thread because this method is also called from background threads, such
		// as the one in notifyPlaybackFinished.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: (10, 20, 320, 180) places a 320x180 view at left 10 and top 20, using
				// RelativeLayout params. If width or height is 0, the branch that hides the view
				// runs instead.
				if (width != 0 && height != 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
							height);
					params.leftMargin = x;
					params.topMargin = y;
					if (videoView != null) {
						videoView.setLayoutParams(params);
						videoView.setZOrderOnTop(true);
						videoView.setVisibility(View.VISIBLE);
					}

				} else {
					Logger.debug("hiding video view");
					Logger.debug("video view is 0");
					if (videoView != null) {
						videoView.setBackgroundColor(Color.BLACK);
						Logger.debug("AdState = " + adController.getAdState());
						// For the "vast" state the view is hidden at once. Otherwise it is hidden
						// after 1000 ms, and the state is checked again when that delay ends.
						if (adController.getAdState().equals("vast")) {
							try {
								videoView.setVisibility(View.GONE);
							} catch (Exception e) {
								Logger.warn(
										"problem encountered in user code", e);
							}
						} else {
							Logger.debug("VideoComplete = " + playbackState);

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (videoView != null && !adController.getAdState().equals("vast")) {
										try {
											videoView
													.setVisibility(View.GONE);
										} catch (Exception e) {
											Logger.warn(
													"problem encountered in user code",
													e);
										}
									}
								}
							}, 1000);
						}
					}
				}
			}
		});
	}

	/**
	 * Runs each time the window gains focus, and replaces any listeners set before.
	 */
	private void attachVideoListeners() {
		// Handle when the video is ready to play
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {

				Logger.verbose("onPrepared");
				if (adTracker != null) {
					Logger.verbose("onPrepared");
					adTracker.trackVideo(adController, mp, videoView);
				}
				if (adAmpTracker != null) {
					adAmpTracker.onVideoPrepared();
				}

				// The duration is stored before the page is told it is available, so the page sees
				// the value when it asks.
				videoDuration = videoView.getDuration();
				Logger.debug("duration" + Integer.toString(videoDuration));
				notifyDurationAvailable();
				// After the seekTo done in onWindowFocusChanged finishes, playback starts again.
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

					@Override
					public void onSeekComplete(MediaPlayer mp) {
						videoView.start();

					}
				});
			}

		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// onResume checks this flag so a finished video does not restart, and
				// onSaveInstanceState reads it to save position 0.
				playbackFinished = true;
				Logger.verbose("onCompletion");
				if (adTracker != null) {
					Logger.debug("adTracker onCompletion");
					adTracker.onVideoCompleted();
				}
				if (adAmpTracker != null) {
					adAmpTracker.onVideoCompleted();
				}

				notifyPlaybackFinished();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.debug("VideoView.onError(" + mp + ", " + what + ", "
						+ extra);

				Logger.debug("VideoView onError");
				// Returning true marks only an unknown error with extra 0 as handled; any other
				// error is left to the player's default handling.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
						&& extra == 0) {

					return true;

				}
				return false;
			}
		});

		videoView
				.setPlaybackListener(new com.adsdk.core.display.video.PlaybackListener() {

					private int previousState;

					@Override
					public void onSeekForwardStarted() {
						Logger.verbose("playbackState onSeekForwardStarted()");
						previousState = playbackState;
						// seeking forward
						playbackState = 4;
						notifyPlaybackStateChanged();
					}

					@Override
					public void onSeekBackwardStarted() {
						Logger.verbose("playbackState onSeekBackwardStarted()");
						previousState = playbackState;
						// seeking backward
						playbackState = 5;
						notifyPlaybackStateChanged();
					}

					@Override
					public void onPlaybackStopped() {
						Logger.verbose("playbackState onPlaybackStopped");
						// stopped
						playbackState = 0;
						notifyPlaybackStateChanged();
					}

					@Override
					public void onPlaybackStarted() {
						Logger.verbose("playbackState onPlaybackStarted()");
						// playing
						playbackState = 1;

					}

					@Override
					public void onPlaybackPaused() {
						Logger.verbose("playbackState onPlaybackPaused()");
						// paused
						playbackState = 2;
						notifyPlaybackStateChanged();

					}
				});
	}

	private void detachVideoListeners() {
		// Clears the prepared, completion and playback listeners; onStop calls this before
		// suspending the video.
		if (videoView != null) {
			videoView.setOnPreparedListener(null);
			videoView.setOnCompletionListener(null);
			videoView.setPlaybackListener(null);
		}
	}

	public void vibrate(long time) {
		try {
			// Vibrates only when the engine reports vibration as available; any exception from the
			// system service is logged, not thrown.
			if (AdService.isVibrateAvailable()) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(time);
			}
		} catch (Exception e) {
			Logger.error("Vibrate Exception", e);
		}
	}

	private void openCamera() {

		// Request code 0 is the one onActivityResult checks for. If no app handles image capture,
		// the page gets "error".
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {

			startActivityForResult(intent, 0);
		} else {
			Logger.debug("No camera avail");
			notifyShouldRotate("error");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The capture app returns a thumbnail bitmap in the "data" extra, which is saved to the
		// media store. The page gets the new URI, or "null" if the save or the capture failed.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {

			Bundle extras = data.getExtras();
			Bitmap imageBitmap = (Bitmap) extras.get("data");
			String uriString = MediaStore.Images.Media.insertImage(this.getApplicationContext()
					.getContentResolver(), imageBitmap, null, null);
			notifyShouldRotate(uriString == null ? "null" : Uri.parse(uriString).toString());
		} else {
			notifyShouldRotate("null");
		}
	}

	@SuppressLint("NewApi")
	public void addCalendarEvent(long start, long endTime, String title,
			String description, String location) {
		// When the engine reports the calendar as not available, the system insert screen opens
		// pre-filled. Otherwise the event is written straight into calendar id 1, and the page is
		// notified. Times are passed as given, with the time zone set to UTC.
		if (!AdService.isCalendarAvailable()) {

			startActivity(new Intent(Intent.ACTION_INSERT)
					.setData(CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
					.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
					.putExtra(CalendarContract.Events.TITLE, title)
					.putExtra(CalendarContract.Events.DESCRIPTION, description)
					.putExtra(CalendarContract.Events.EVENT_LOCATION, location)
					.putExtra(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED)
					.putExtra(CalendarContract.Events.EVENT_TIMEZONE, "UTC"));
		} else {
			try {
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Events.DTSTART, start);
				values.put(CalendarContract.Events.DTEND, endTime);
				values.put(CalendarContract.Events.TITLE, title);
				values.put(CalendarContract.Events.DESCRIPTION, description);
				values.put(CalendarContract.Events.EVENT_LOCATION, location);
				values.put(CalendarContract.Events.CALENDAR_ID, 1);
				values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
				// Before Ice Cream Sandwich the older calendar provider URI is used; any
				// exception, such as a missing permission, is logged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getContentResolver().insert(
							CalendarContract.Events.CONTENT_URI, values);
				} else {
					final String CALENDER_URL = "content://calendar/events";
					Uri calendarUri = Uri.parse(CALENDER_URL);
					getContentResolver().insert(calendarUri, values);
				}

				notifyOrientationWillChange();
			} catch (Exception e) {
				Logger.error("Calendar permission issue", e);
			}
		}

	}

	private void updateOrientation() {

		// Maps the display rotation to an Orientation: 0 is portrait, 90 landscape left, 180
		// portrait upside down and 270 landscape right. The page gets that value with the current
		// display width and height.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		Orientation orientation = Orientation.PORTRAIT;
		int width = display.getWidth();
		int height = display.getHeight();
		switch (rotation) {
		case Surface.ROTATION_0:
			Logger.debug("Rotation 0");
			orientation = Orientation.PORTRAIT;
			break;
		case Surface.ROTATION_90:
			Logger.debug("Rotation 90");
			orientation = Orientation.LANDSCAPE_LEFT;
			break;
		case Surface.ROTATION_180:
			Logger.debug("Rotation 180");
			orientation = Orientation.PORTRAIT_UPSIDE_DOWN;
			break;
		case Surface.ROTATION_270:
			Logger.debug("Rotation 270");
			orientation = Orientation.LANDSCAPE_RIGHT;
			break;
		}
		Logger.debug("Rotation w:" + width + "  h:" + height);
		notifyOrientationChanged(orientation.getValue(), width, height);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This runs only when the activity handles configuration changes itself rather than being
		// recreated; it reports the new orientation to the page.
		super.onConfigurationChanged(newConfig);
		Logger.debug("onConfigurationChanged");
		updateOrientation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug("onStart");
		// bindService returns whether binding has started; onServiceConnected sets the flag again
		// once the service is actually connected.
		isServiceBound = bindService(new Intent(this, AdService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// The power key launches the home screen in a new task; every other key gets the default
		// dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			Intent startMain = new Intent();
			startMain.setAction(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Listeners are removed before the video is suspended; onWindowFocusChanged adds them
		// again.
		detachVideoListeners();
		if (videoView != null) {
			videoView.suspend();
			if (hasWindowFocus) {

			}
		}

		// onServiceDisconnected is not called on an explicit unbind, so the flag is cleared here.
		if (isServiceBound) {

			Logger.debug("unbind");
			unbindService(serviceConnection);
			isServiceBound = false;
		}
		Logger.debug("onStop()");
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Video resumes only after the views exist and only if playback has not finished.
		if (webView != null) {
			if (adAmpTracker != null) {
				adAmpTracker.onResume();
			}
			// do not restart the video once playback has finished
			if (videoView != null && !playbackFinished) {
				videoView.setVisibility(View.VISIBLE);
				videoView.setEnabled(true);
				videoView.start();
				videoView.resume();
			}
		}
		// Focus is reset here and set again by onWindowFocusChanged; isClosing is cleared so a
		// resumed ad is not treated as closing.
		hasWindowFocus = false;
		isClosing = false;
		if (resumedOnce) {

			notifyEnterForeground();
		} else {
			resumedOnce = true;
		}
		com.adsdk.core.SdkBridge.resumeAds(this);
		Logger.debug("onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (videoView != null) {
			if (adAmpTracker != null) {
				adAmpTracker.onPause();
			}
			// The position is saved before pausing, for onSaveInstanceState to read.
			playbackPosition = videoView.getCurrentPosition();
			lastPosition = videoView.getCurrentPosition();
			videoView.pause();
			Logger.debug("onPause()= " + (videoView.getCurrentPosition()));
		}
		com.adsdk.core.SdkBridge.pauseAds(this, closedProperly);
		notifyEnterBackground();
		AppUtils.setCurrent(null);
		Logger.debug("onPause()");
	}

	@Override
	public void onBackPressed() {
		Logger.debug("onBackPressed()");
		// Without the page's permission, back is swallowed. The sequence matches the close URL but
		// adds onWillClose and an analytics event, and leaves the session tracker for onDestroy to
		// stop.
		if (backAllowed && !backHandled) {
			backHandled = true;
			if (adTracker != null) {
				adTracker.onClose();
			}
			if (adAmpTracker != null) {
				adAmpTracker.onClose();
			}
			AnalyticsManager.getInstance().track("OnBackPressed", "Closed",
					adController);

			notifyWillClose();
			isClosing = true;
			adController.markClosed();

			if (videoView != null) {
				videoView.stopPlayback();
			}
			notifyPlaybackFinished();
			Logger.debug("finish: closed properly");
			closedProperly = true;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.debug("onDestroy()");
		if (sessionTracker != null) {
			sessionTracker.stop();
		}
		// The earlier handler is restored only if a CrashHandler is still installed, so a handler
		// set later by other code is left alone.
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
		// rootLayout is null when the service never connected; the resulting exception is caught
		// here. Views are removed from the frame before the WebView is destroyed.
		try {
			rootLayout.removeAllViews();
			if (webView != null) {
				webView.destroy();
			}
		} catch (Exception e) {
			// ignored
		}

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
		Logger.debug("onWindowFocusChanged(" + hasFocus + ")");
		if (hasFocus) {

			Logger.debug("onWindowFocus from resume");

			// On focus gain the listeners are attached again, and a seek is requested; the
			// seek-complete listener added in onPrepared then starts playback.
			if (videoView != null) {
				attachVideoListeners();
				Logger.debug("onPause() seek= " + seekPosition + "=" + playbackPosition);
				videoView.requestFocus();
				videoView.seekTo(seekPosition);
			}

		}
	}

	public void openUrl(String url) {
		Logger.log("DisplayHost", "openURL('" + url + "')");

		// Records a click-through and marks the controller as having opened a URL before the
		// external view intent starts. If no app can open the link, a warning is logged.
		if (adAmpTracker != null) {
			adAmpTracker.onClickThrough();
		}
		adController.openedUrl = true;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.warn("no app opens " + url, e);
		}

	}

	/**
	 * Collects the device and session parameters.
	 *
	 * @return a Map containing the session information
	 */
	public static HashMap<String, String> buildSessionParams() {
		// Every value is a string: booleans and coordinates go through String.valueOf. The config
		// URL is joined to "", so a null value becomes "null".
		HashMap<String, String> sessionMap = new HashMap<String, String>();
		sessionMap.put("udid", AdService.getAdDeviceId());
		sessionMap.put("sid", AdService.getSessionId());
		sessionMap.put("appid", AdService.getAppId());
		sessionMap.put("bundleIdentifier", AdService.getAppPackageName());

		sessionMap.put("trk", String.valueOf(AdService.isTrackingEnabled()));
		sessionMap.put("lat", String.valueOf(AdService.getLatitude()));
		sessionMap.put("long", String.valueOf(AdService.getLongitude()));

		sessionMap.put("carrier", AdService.getCarrierName());

		sessionMap.put("model", Build.MODEL);
		sessionMap.put("manu", Build.MANUFACTURER);
		sessionMap.put("osver", Build.VERSION.RELEASE);
		sessionMap.put("sdkver", "1.8.2");
		sessionMap.put("vibrate", String.valueOf(AdService.isVibrateAvailable()));
		sessionMap.put("camera", String.valueOf(AdService.isCameraAvailable()));
		sessionMap.put("calendar", String.valueOf(AdService.isCalendarAvailable()));

		sessionMap.put("public_ip_address", "" + AdService.getConfigUrl());
		sessionMap.put("offlineMetrics", Boolean.toString(AdService.getEngineSession().getSettings().isOfflineMetrics()));
		sessionMap.put("sdkBuildNum", "002");
		sessionMap.put("isNativeVideo", Boolean.toString(AdService.getEngineSession().getSettings().getVideoSettings().isNativeVideo()));
		sessionMap.put("moat", Boolean.toString(AdTracker.isEnabled()));
		sessionMap.put("ias", Boolean.toString(ViewabilityTracker.isEnabled()));
		Logger.verbose("sessionMap: "+sessionMap);
		return sessionMap;
	}

	private void sendOrientationWillChange() {
		JsBridge.getInstance().evaluate("onOrientationWillChange()");

	}

	private void sendOrientationDidChange(int orientation, int width, int height) {
		// Example: width 1080 and height 1920 give "onOrientationDidChange(v, 1080, 1920)", where
		// v is the Orientation's value.
		JsBridge.getInstance().evaluate("onOrientationDidChange(" + orientation + ", "
				+ width + ", " + height + ")");

	}

	private void sendEnterBackground() {
		JsBridge.getInstance().evaluate("onApplicationDidEnterBackground()");

	}

	private void sendEnterForeground() {
		JsBridge.getInstance().evaluate("onApplicationWillEnterForeground()");
	}

	private void sendPlaybackFinished() {
		JsBridge.getInstance().evaluate("onPlayerPlaybackDidFinish()");
	}

	private void sendPlaybackStateChanged() {
		JsBridge.getInstance().evaluate("onPlayerPlaybackStateDidChange()");
	}

	private void sendDurationAvailable() {
		JsBridge.getInstance().evaluate("onPlayerDurationAvailable()");
	}

	private void sendWillClose() {

		JsBridge.getInstance().evaluate("onWillClose()");

	}

	private void sendShouldRotate(String path) {

		// The path is wrapped in single quotes as a JavaScript string literal.
		JsBridge.getInstance().evaluate("onShouldRotateToOrientation('" + path + "')");

	}

	public void sendVolume(float volume) {

		// Example: a volume of 0.5 gives "MBRIX.setVolume(0.5)".
		JsBridge.getInstance().evaluate("MBRIX.setVolume(" + volume + ")");
	}

	public void sendOnlineStatus(boolean status) {

		// Example: an online device gives "MBRIX.isOnline(true)".
		JsBridge.getInstance().evaluate("MBRIX.isOnline(" + Boolean.toString(status) + ")");
	}

	/**
	 * Hands a metrics request to the metrics manager to be kept for later.
	 *
	 * @param metricsUrl the metrics request URL
	 */
	public void trackMetrics(String metricsUrl) {

		// The metrics URL handler calls this when the device is offline.
		MetricsManager.getInstance(
				getApplicationContext()).queueMetrics(metricsUrl);
	}

	public WebView getWebView(){
		// Null until the service first connects and setupViews runs.
		return webView;
	}

	public RelativeLayout getOverlayLayout(){
		// Null until setupViews runs; the page's videotop and webviewtop URLs change its place in
		// the stack and its background.
		return overlayLayout;
	}

}
