/*
 * Android service that keeps the ad SDK's process-wide state in static fields and drives both
 * setup and ad requests. Callers send intents through sendServiceAction, and onStartCommand routes
 * each action to handleAction. On "device-init" it collects carrier, connection, screen, app,
 * location, feature and user-agent data and creates the engine; an InitTask then resolves a device
 * id off the main thread and opens an engine session. On "init-ad", requestAd runs on a thread
 * pool: it fetches an ad response, writes creative ids into shared analytics macros, tries POST
 * mediation when configured, and otherwise chooses a controller by ad type. Controllers sit in
 * static maps keyed by zone, and lifecycle events go out as local broadcasts that
 * registerEventReceiver subscribes to.
 */
package com.adsdk.core.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.adsdk.core.AdIdProvider;
import com.adsdk.core.AdStatus;
import com.c.a.d.AdController;
import com.adsdk.core.ads.AdControllerFactory;
import com.adsdk.core.ads.AdRequest;
import com.adsdk.core.ads.AdWorkflow;
import com.adsdk.core.ads.MediationWorkflow;
import com.adsdk.core.ads.WorkflowCallback;
import com.adsdk.core.ads.WorkflowHandler;
import com.adsdk.core.ads.WorkflowRegistry;
import com.adsdk.core.analytics.AdAnalytics;
import com.adsdk.core.display.bridge.JsBridge;
import com.adsdk.core.engine.common.EngineFactory;
import com.adsdk.core.engine.common.HttpUtils;
import com.adsdk.core.engine.common.Logger;
import com.adsdk.core.engine.config.AdConfig;
import com.adsdk.core.engine.data.session.AdCallBuilder;
import com.adsdk.core.engine.data.session.AdResponse;
import com.adsdk.core.engine.data.session.Engine;
import com.adsdk.core.engine.data.session.EngineCore;
import com.adsdk.core.engine.data.session.EngineSession;
import com.adsdk.core.engine.data.util.DataUtils;
import com.adsdk.core.engine.mediation.MediationPayload;
import com.adsdk.core.engine.mediation.MediationRequest;
import com.adsdk.core.metrics.AnalyticsManager;
import com.pelmevex.display.AppBootstrap;
import com.pelmevex.display.SdkInitializer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class AdService extends Service
{

	/**
	 * Returned from onBind; through LocalBinder, a client bound in the same process gets this
	 * service object directly instead of going through IPC.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Set by InitTask to 1 when a stored AdStatus loaded, 2 when AdIdProvider produced an id, and
	 * 3 when the secure Android id was used instead.
	 */
	private static int initState;
	private static boolean trackingEnabled;
	private static String deviceId;
	private static String appId;
	private static String serverUrl;
	private static String sessionId;
	private static String carrierName;
	private static String connectionType;
	private static String screenSize;
	private static String userAgent;
	private static String packageName;
	private static int screenWidth;
	private static int screenHeight;
	private static String appLabel;
	private static String appVersion;
	private static double longitude;
	private static double latitude;
	/**
	 * Static, so the one-time start log in onStartCommand is written once per process even if the
	 * service object is recreated.
	 */
	private static boolean started = false;
	private static boolean locationAvailable;
	private static boolean cameraAvailable;
	private static boolean vibrateAvailable;
	private static AdConfig configHolder;
	private static String targetingId;
	private static boolean calendarAvailable;
	/**
	 * Replaced as a whole by setTargeting and stays null until the first non-null map arrives.
	 */
	private static Map<String,String> targeting = null;
	/**
	 * Null when loadFeatures found no capability; otherwise a one-entry map from "feat" to a
	 * comma-joined list of capability codes.
	 */
	private static Map<String,String> features = null;
	/**
	 * When true, setDeviceId, setLatitude and setLongitude store zeroed values instead of their
	 * argument; values stored before it was turned on are left as they were.
	 */
	private static boolean doNotTrack=false;

	/**
	 * Keyed by zone, so registering a second controller for the same zone replaces the first.
	 * Every access still synchronizes on the map so that check-then-remove and iterate-then-clear
	 * sequences run atomically against one another.
	 */
	private static ConcurrentHashMap<String, AdController> controllers = new ConcurrentHashMap<String, AdController>();
	private static ConcurrentHashMap<String, AdController> displayedControllers = new ConcurrentHashMap<String, AdController>();

	/**
	 * Used as one-key sets: initFlags only ever holds "init" and startFlags only "started", and
	 * their getters turn them into a list of size zero or one.
	 */
	private static ConcurrentHashMap<String, Boolean> initFlags = new ConcurrentHashMap<String, Boolean>();
	private static ConcurrentHashMap<String, Boolean> startFlags = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Recreated in every constructor call, so a new service object starts with no social vars.
	 */
	private static volatile HashMap<String, String> socialVars;
	
	/**
	 * Volatile because initEngine and onPostExecute write these on the main thread while requestAd
	 * reads them on executor threads.
	 */
	private volatile Engine engine;
	private volatile EngineSession engineSession;

	private static Context appContext;
	
	/**
	 * Holds the most recently constructed service; getEngineSession and registerController check
	 * it for null before use.
	 */
	public static AdService instance;
	
	/**
	 * A cached pool creates a new thread for each "init-ad" that finds no idle thread, so several
	 * ad requests can run in parallel.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	private static final SecureRandom sessionRandom = new SecureRandom();

	/**
	 * Returns whatever setContext stored; isTablet and getOrientation dereference it, so
	 * setContext must run before either is called.
	 */
	public static Context getContext()
	{
		return appContext;
	}

	public static void setContext(Context context) {
		appContext = context;
	}
	
	public class LocalBinder extends Binder
	{
		public AdService getService()
		{
			return AdService.this;
		}
	}

	public AdService()
	{
		super();

		instance = this;

		socialVars = new HashMap<String, String>();

		// Two random hex parts are joined and cut into groups of 8, 4, 4 and 4 characters, and the
		// rest goes into the last group. For example, "0123456789ABCDEF0123456789ABCDEF" becomes
		// "01234567-89AB-CDEF-0123-456789ABCDEF".
		String hex = generateSessionIdPart();
		hex += generateSessionIdPart();

		StringBuffer uuid = new StringBuffer();

		uuid.append(hex.substring(0, 8));
		uuid.append("-");
		uuid.append(hex.substring(8, 12));
		uuid.append("-");
		uuid.append(hex.substring(12, 16));
		uuid.append("-");
		uuid.append(hex.substring(16, 20));
		uuid.append("-");
		uuid.append(hex.substring(20));

		// Static, so each new service object replaces the id that getSessionId reports.
		sessionId = uuid.toString();

		Logger.log("generated session id: " + hex + " mapped to: " + sessionId);

	}

	/**
	 * Binding returns the same LocalBinder for every client.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}

	private String generateSessionIdPart()
	{
		// "%08X" prints the long as unsigned hex with at least 8 digits. A value of 255 gives
		// "000000FF"; any negative value gives 16 digits, for example -1 gives "FFFFFFFFFFFFFFFF".
		long v = sessionRandom.nextLong();
		String hex = String.format("%08X", v);

		Logger.log("partial session id created: " + hex);

		return hex;
	}

	public static String getAdDeviceId()
	{
		return deviceId;
	}

	public static boolean isTrackingEnabled()
	{
		return trackingEnabled;
	}

	/**
	 * appId and sessionId fall back to an empty string before they are set, while the other
	 * getters here may return null.
	 */
	public static String getAppId()
	{
		return appId != null ? appId : "";
	}

	public static String getSessionId()
	{
		return sessionId != null ? sessionId : "";
	}

	public static String getCarrierName()
	{
		return carrierName;
	}

	public static String getConnectionType()
	{
		return connectionType;
	}

	public static String getScreenSize()
	{
		return screenSize;
	}

	public static String getAppPackageName()
	{
		return packageName;
	}
	
	public static String getUserAgent()
	{
		return userAgent;
	}

	public static String getTargetingId()
	{
		return targetingId;
	}

	public static void setTargetingId(String id)
	{
		targetingId = id;
	}

	/**
	 * Expects a non-null bundle. It clears the previous values first, then copies only
	 * String-valued extras; entries of any other type are dropped.
	 */
	private static void storeSocialVars(Bundle b)
	{
		socialVars.clear();
		for (String key : b.keySet())
		{
			if (b.get(key) instanceof String)
			{
				socialVars.put(key, (String) b.get(key));
			}
		}
	}

	public static void setConfig(AdConfig config)
	{
		configHolder = config;
	}

	public static AdConfig getConfig()
	{
		return configHolder;
	}

	/**
	* Get user agent from system or web view.
	*/
	@SuppressLint("NewApi")
	public void loadUserAgent()
	{
		// API 17 and later read the default user agent without a view. Older versions build a
		// throwaway WebView, which has to happen on the main thread, and destroy it right after
		// reading its user agent. initEngine reaches this from onStartCommand on the main thread.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			userAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
		}
		else 
		{
			WebView web = new WebView(getApplicationContext());
			userAgent = web.getSettings().getUserAgentString();
			web.destroy();
		}
	}

	public void loadAppInfo()
	{		
		// The label comes first from the labelRes string resource. If that lookup throws, for
		// example because the label is not a resource, the PackageManager label is used next, and
		// "No_Display_Name" last. labelSource is only used for logging.
		packageName = getApplicationContext().getPackageName();
		String labelSource = "";
		try
		{
			labelSource = "@string "
					+ (getApplicationContext().getResources()
							.getString(getApplicationContext()
									.getApplicationInfo().labelRes));
			Logger.log(labelSource);
			appLabel = (getApplicationContext().getResources()
					.getString(getApplicationContext()
							.getApplicationInfo().labelRes));
		}
		catch (Exception e1)
		{
			try
			{
				appLabel = getPackageManager()
						.getApplicationLabel(
								getPackageManager().getApplicationInfo(
										getPackageName(), 0)).toString();
				labelSource = "Raw string" + appLabel;
				Logger.log(labelSource);
			}
			catch (Exception e)
			{
				appLabel = "No_Display_Name";
				Logger.log("label not found");
			}

		}
		
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
			Logger.warn("adkit","could not find application version for package name "+getPackageName(),nnfe);
			appVersion = "0.0.0.0";
		}
	}

	public static String getAppVersion()
	{
		return appVersion;
	}

	public static String getAppLabel()
	{
		return appLabel;
	}

	/**
	 * Only the large and xlarge screen-layout size classes count as tablets; small, normal and
	 * undefined sizes are reported as phones.
	 */
	public static boolean isTablet()
	{
		Context context = getContext();
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		if (xlarge || large)
			return true;
		else
			return false;
	}

	public static String getDeviceType()
	{
		return (isTablet() ? "AndroidTablet" : "AndroidPhone");
	}

	public void loadScreenSize()
	{
		// Width and height follow the display's current rotation, and the string puts height
		// first: a display 1920 tall and 1080 wide gives "1920x1080".
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		screenSize = screenHeight +"x"+screenWidth;
	}

	/**
	 * No active network gives "None", Wi-Fi gives "WiFi", and every other network type, mobile or
	 * otherwise, gives "Carrier".
	 */
	public void loadConnectionType()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null)
		{
			connectionType = "None";
		}
		else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
		{
			connectionType = "WiFi";
		}
		else
		{
			connectionType = "Carrier";
		}
	}

	public void loadLocation()
	{
		try
		{
			// check permissions
			PackageManager manager = getPackageManager();
			// Either coarse or fine permission is enough to try. If neither is granted, the
			// coordinates are zeroed and location is marked unavailable.
			if ((manager.checkPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()) != PackageManager.PERMISSION_GRANTED)
					&& (manager.checkPermission(
							Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) != PackageManager.PERMISSION_GRANTED))
			{
				// client does not have location permissions
				setLongitude(0);
				setLatitude(0);
				locationAvailable = false;
			}
			else
			{
				// client has location permissions
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Only the network provider's last fix is read. If there is no fix, the null
				// dereference below throws, and the catch block zeroes the coordinates.
				Location location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// Coordinates go through the setters, so under doNotTrack they are stored as 0
				// even though locationAvailable is still set to true.
				setLongitude(location.getLongitude());
				setLatitude(location.getLatitude());
				locationAvailable = true;
			}
		}
		catch (Exception e)
		{
			setLongitude(0);
			setLatitude(0);
			locationAvailable = false;
		}

	}

	public static double getLongitude()
	{
		return longitude;
	}

	public static double getLatitude()
	{
		return latitude;
	}

	
	public void loadFeatures()
	{
		PackageManager packageManager = getPackageManager();
		// Vibrate and calendar count only when the host app holds those permissions. The camera
		// counts when some activity resolves ACTION_IMAGE_CAPTURE, whatever the permissions.
		vibrateAvailable = (packageManager.checkPermission(android.Manifest.permission.VIBRATE, getPackageName()) == PackageManager.PERMISSION_GRANTED);
		calendarAvailable = (packageManager.checkPermission(android.Manifest.permission.WRITE_CALENDAR, getPackageName()) == PackageManager.PERMISSION_GRANTED);
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) 
        {
			cameraAvailable = true;
		}
        else
        {
        	cameraAvailable = false;
        }

        ArrayList<String> features = new ArrayList<String>();
		// "geo" depends on locationAvailable, so loadLocation must run before this method;
		// initEngine calls them in that order.
		if (locationAvailable)
		{
			features.add("geo");
		}
		if (calendarAvailable)
		{
			features.add("cal");
		}
		if (cameraAvailable)
		{
			features.add("cam");
		}
		if (vibrateAvailable)
		{
			features.add("vib");
		}
		
		if (features.size() == 0) 
		{
			AdService.features = null;
		}
		else
		{
			AdService.features = new HashMap<String, String>();	
			if (features.size() == 1) 
			{
				AdService.features.put("feat", features.get(0));
			}
			else
			{
				// Joins the codes with commas and no trailing comma: for geo, cam and vib the loop
				// appends "geo," and "cam,", then "vib" is appended last.
				StringBuffer f = new StringBuffer();
				for (int i=0 ; i < features.size()-1 ; i++)					
				{
					f.append(features.get(i));
					f.append(",");
				}
				f.append(features.get(features.size()-1));
				AdService.features.put("feat", f.toString());
			}
		}
	}	
	
	public static boolean isVibrateAvailable() 
	{
		return vibrateAvailable;
	}

	public static boolean isCalendarAvailable() 
	{
		return calendarAvailable;
	}

	/**
	 * Requires setConfig to have been called; otherwise getConfig returns null and the field
	 * access throws.
	 */
	public static String getConfigUrl()
	{
		return getConfig().url;
	}

	public static boolean isCameraAvailable() 
	{
		return cameraAvailable;
	}

	/**
	 * Returns the first non-loopback IPv4 address as soon as one is found. Otherwise it returns
	 * the last IPv6 address seen with its scope removed, so "FE80::1%WLAN0" becomes "FE80::1". It
	 * returns "" when there is no such address or enumeration fails.
	 */
	public static String getLocalIpAddress()
	{
		String ipv6 = "";
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{
					if (!addr.isLoopbackAddress())
					{
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						if (isIPv4)
						{
							return sAddr;
						}
						int delim = sAddr.indexOf('%'); // drop IPv6 scope suffix
						ipv6 = delim<0 ? sAddr : sAddr.substring(0, delim);
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.warn("unable to read ip address",e);
		}
		return ipv6;
	}
	
	/**
	 * Builds a new map on each call. Carrier, connection type and device id are null until
	 * initEngine and InitTask have stored them.
	 */
	public static Map<String, String> getDeviceInfo()
	{
		Map<String, String> deviceInfo = new HashMap<String, String>();
		deviceInfo.put("carrier", getCarrierName());
		deviceInfo.put("device", android.os.Build.MODEL);
		deviceInfo.put("os",
				"android" + android.os.Build.VERSION.RELEASE);
		deviceInfo.put("connect", getConnectionType());
		deviceInfo.put("manu", android.os.Build.MANUFACTURER);
		deviceInfo.put("lang", Locale.getDefault().getLanguage());
		deviceInfo.put("sdk", "1.8.2");
		deviceInfo.put("deviceid", getAdDeviceId());
		return deviceInfo;
	}

	public static AdController getController(String zone)
	{
		synchronized (controllers)
		{
			return controllers.get(zone);
		}
	}

	/**
	 * Returns a new list holding one true if markInitialized ran since the last clearInitialized,
	 * and an empty list otherwise, so callers test isEmpty.
	 */
	public static ArrayList<Boolean> getInitFlags()
	{
		ArrayList<Boolean> flags = new ArrayList<Boolean>();
		synchronized (initFlags)
		{
			if (!initFlags.isEmpty()) 
			{
				flags.add(true);
			}

			return flags;
		}
	}

	public static void markInitialized()
	{
		synchronized (initFlags)
		{
			initFlags.put("init", true);
		}
	}

	public static void markStarted()
	{
		synchronized (startFlags)
		{
			startFlags.put("started", true);
		}
	}

	public static void clearStarted()
	{
		synchronized (startFlags)
		{
			if (!startFlags.isEmpty())
			{
				if (startFlags.containsKey("started"))
				{
					startFlags.remove("started");
				}
			}
		}
	}

	public static void clearInitialized()
	{
		synchronized (initFlags)
		{
			if (!initFlags.isEmpty())
			{
				if (initFlags.containsKey("init"))
				{
					initFlags.remove("init");
				}
			}
		}
	}

	public static ArrayList<Boolean> getStartFlags()
	{
		ArrayList<Boolean> flags = new ArrayList<Boolean>();
		synchronized (startFlags)
		{
			if (!startFlags.isEmpty()) 
			{
				flags.add(true);
			}

			return flags;
		}
	}


	/**
	 * Only collects closed controllers and leaves them in the map; purgeClosedControllers is what
	 * removes them.
	 */
	public static ArrayList<AdController> getClosedControllers()
	{
		Logger.log("getClosedControllers");
		ArrayList<AdController> closers = new ArrayList<AdController>();
		synchronized (controllers)
		{

			Collection<AdController> col = controllers.values();
			for (AdController ac : col)
			{
				if (ac != null)
				{
					if (ac.isClosed())
					{
						closers.add(ac);
					}
				}
			}
		}
		return closers;
	}
	
	/**
	 * Keyed by zone, so a controller shown for a zone replaces the one shown there before.
	 */
	public static void addDisplayedController(AdController adController)
	{
		synchronized (displayedControllers)
		{
			displayedControllers.put(adController.getZone(), adController);
		}
	}
	
	public static void removeDisplayedController(AdController adController)
	{
		synchronized (displayedControllers)
		{
			if (displayedControllers.containsKey(adController.getZone()))
			{
				displayedControllers.remove(adController.getZone());
			}		
		}
	}
	
	/**
	 * Collects displayed controllers that completed or closed, without removing them;
	 * removeDisplayedController removes them one by one.
	 */
	public static ArrayList<AdController> getFinishedControllers()
	{
		Logger.log("getClosedControllers");
		ArrayList<AdController> finished = new ArrayList<AdController>();
		synchronized (displayedControllers)
		{

			Collection<AdController> col = displayedControllers.values();
			for (AdController ac : col)
			{
				if (ac != null)
				{
					if (ac.isCompleted() || ac.isClosed())
					{
						finished.add(ac);
					}
				}
			}
		}
		return finished;
	}

	public static void purgeClosedControllers()
	{
		Logger.log("purgeClosedControllers");
		synchronized (controllers)
		{
			// Iterates over a copy of the keys, so removing entries does not disturb the loop;
			// null and closed entries are both dropped.
			ArrayList<String> keys = new ArrayList<String>(
					controllers.keySet());
			for (String key : keys)
			{
				AdController ac = controllers.get(key);
				if (ac == null)
				{
					controllers.remove(key);
				}
				else
				{
					if (ac.isClosed())
					{
						controllers.remove(key);
					}
				}
			}
		}
	}

	public static void removeController(String zone)
	{
		Logger.log("removeByZone " + zone);
		synchronized (controllers)
		{
			controllers.remove(zone);
		}
	}

	public static void removeAllControllers()
	{
		Logger.log("removeAll");
		synchronized (controllers)
		{
			// Each controller is stopped and released before the map is cleared. The lock is held
			// throughout, so registerController waits until the map is empty.
			for (AdController controller : controllers.values())
			{
				controller.stop();
				controller.release();
			}
			controllers.clear();
		}
	}

	/**
	 * The receiver gets only the actions listed here. This class itself broadcasts
	 * "engine-started", "engine-stopped" and "error".
	 */
	public static final void registerEventReceiver(Context context, BroadcastReceiver receiver)
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("device-initialized");
		intentFilter.addAction("engine-started");
		intentFilter.addAction("engine-stopped");
		intentFilter.addAction("ad-initialized");		
		intentFilter.addAction("ad-did-load");
		intentFilter.addAction("ad-did-fail");
		intentFilter.addAction("ad-ready");
		intentFilter.addAction("ad-enter-background");
		intentFilter.addAction("ad-enter-foreground");
		intentFilter.addAction("app-paused");
		intentFilter.addAction("app-resumed");
		intentFilter.addAction("error");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
	}

	public static final void unregisterEventReceiver(Context context, BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * A null intent is treated as an "engine-start" request. Exceptions from handleAction are
	 * caught and logged, so one bad action does not take down the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.log("onStartCommend: " + intent);
		
		if (!started)
		{
			Logger.log("AdKit - Starting Version : " + "1.8.2" + " , Release : " + "002");
			started = true;
		}
		
		if (intent != null)
		{			
			try 
			{
				handleAction(intent.getAction(), intent.getExtras());
			} 
			catch (Exception e) 
			{
				Logger.error("handleAction failed",e);
				e.printStackTrace();
			}
		}
		else
		{
			try 
			{
				handleAction("engine-start", null);
			} 
			catch (Exception e) 
			{
				Logger.error("handleAction (re)start failed",e);
				e.printStackTrace();
			}
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until someone calls startService again.
		return android.app.Service.START_NOT_STICKY;
	}

	/**
	 * Does nothing for a null context; otherwise the action reaches onStartCommand through
	 * startService.
	 */
	public static final void sendServiceAction(Context context, String action)
	{
		if (context != null)
		{
			Intent intent = new Intent(context, AdService.class);
			intent.setAction(action);			
			context.startService(intent);			
		}
	}

	public static final void sendServiceActionWithExtras(Context context, String action, Bundle extras)
	{
		if (context != null)
		{
			Intent intent = new Intent(context, AdService.class);
			intent.setAction(action);
			intent.putExtras(extras);
			context.startService(intent);			
		}
	}
  
	/**
	 * The action is compared with action.equals, so a null action throws, which onStartCommand
	 * catches. "device-init" and "set-social-vars" need a non-null bundle. Actions not listed here
	 * are ignored.
	 */
	private void handleAction(String action, final Bundle extras)
	{
		Logger.log("handleAction:" + action);

		if (action.equals("device-init"))
		{
			Logger.log("ACTION_DEVICE_INIT");
			// The three setup values are read from the bundle and passed to initEngine, then
			// removed from it.
			initEngine(extras.getString("server-url"),extras.getString("app-id"),extras.getBoolean("loggy",false));
			extras.remove("server-url");
			extras.remove("app-id");
			extras.remove("loggy");
		}
		else if (action.equals("engine-start"))
		{
			Logger.log("ACTION_ENGINE_START");
			startEngine();
		}
		else if (action.equals("engine-stop"))
		{
			stopEngine();
		}
		else if (action.equals("set-social-vars"))
		{
			storeSocialVars(extras);
		}
		else if (action.equals("init-ad"))
		{		
			// requestAd does network I/O, which Android does not allow on the main thread, so it
			// runs on the executor; the controller it returns is not used here.
			executor.execute(new Runnable(){
				public void run() {
					requestAd(extras);
			}});
		}
		else if ("app-paused".equals(action)) 
		{
			AnalyticsManager.getInstance().track("OnPause", "", null);
		}
		else if ("app-resumed".equals(action))
		{
			AnalyticsManager.getInstance().track("OnResume", "",null);
		}
	}

	/**
	 * Sends an "error" broadcast carrying the message and numeric code, for example code 10 when
	 * the SD card is missing.
	 */
	public void sendError(int errorCode, String string)
	{
		Bundle extras = new Bundle();
		extras.putString("error-message", string);
		extras.putInt("error-code", errorCode);
		broadcastEvent("error", extras);
	}

	/**
	 * LocalBroadcastManager keeps the event inside this process; extras must be non-null, which is
	 * why callers pass an empty Bundle.
	 */
	public void broadcastEvent(String action, Bundle extras)
	{
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void initEngine(String serverUrl, String appId, boolean loggy)
	{
		// Logging is switched on or off first, so every later step logs under the chosen setting.
		if (loggy)
		{
			Logger.enable();
		}
		else
		{
			Logger.disable();
		}

		// Without a mounted SD card, setup stops here: the engine is stopped and error 10 is
		// broadcast, and no field below is set.
		if (! DataUtils.isSdCardMounted())
		{
			stopEngine();
			sendError(10, "SD card is not mounted");
		}
		else
		{
			AdService.appId = appId;
			AdService.serverUrl = serverUrl;
			
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);	
			carrierName = manager.getNetworkOperatorName();
			// An empty operator name, as on a device without a SIM, is replaced so the carrier
			// value is never blank.
			if (carrierName.equals("")) 
			{
				carrierName = "no-carrier";
			}
			// The loaders fill the static fields that getDeviceInfo and the feature map read.
			// loadLocation must come before loadFeatures.
			loadConnectionType();
			
			loadScreenSize();
			loadAppInfo();
			loadLocation();
			loadFeatures();
			loadUserAgent();
			
			// The engine exists before InitTask starts, because onPostExecute creates the session
			// from it.
			engine = EngineFactory.create(instance);	
			
			new InitTask().execute();		
		}
	}

	public static EngineSession getEngineSession()
	{
		return (instance == null ? null : instance.engineSession);
	}

	/**
	 * Adds a missing trailing slash before appending the zone: base "srv/api" and zone "42" give
	 * "srv/api/42". An empty base gives just the zone. InitTask passes appId as the zone.
	 */
	private void startAdSession(String baseUrl, String zone)
	{
		int size = baseUrl.length();
		if (size > 0)
		{
			String lastChar = baseUrl.substring(size-1);
			if (!lastChar.equals("/"))
			{
				baseUrl += "/";
			}
		}
		// With no engine, or when createSession returns null, no session is started and
		// engineSession keeps its previous value.
		if (engine != null)
		{
			engineSession = engine.createSession();
			if (engineSession != null)
			{
				engineSession.setManifest(engine.getCore().getManifest());
				engineSession.setSettings(engine.getSettings());
				engineSession.setUrl(baseUrl+zone);
				engineSession.setZone(zone);
				engineSession.start();
			}
		}
	}

	private AdController prepareController(AdController ac)
	{
		// attach receives both the service and the controller itself.
		ac.attach(instance,ac);
		return ac;
	}
	
	private AdController requestAd(Bundle extras)
	{
		AdController ac;
		// Every failure before the ad type is known returns a default controller built from this
		// request, so callers always get a controller back.
		final AdRequest adRequest = new AdRequest(extras);
		final AdWorkflow workflow = new AdWorkflow(engine);
		
		final AdResponse adResponse;
		try
		{
			adResponse = workflow.loadResponse();
		}
		catch (Exception e)
		{
			Logger.error("primary workflow failed",e);
			ac = AdControllerFactory.getInstance().createDefault(adRequest);
			return prepareController(ac);
		}
		
		AdCallBuilder callBuilder = adResponse.getCallBuilder();
		if (callBuilder == null)
		{
			ac = AdControllerFactory.getInstance().createDefault(adRequest);
			return prepareController(ac);
		}
		
		final String propId;
		final String url;
		String response;
		JSONObject jsonObj;
		final String type;
		final String crid;
		final String line_item_id;
		final String ordid;
		final String advertiser_id;
		long start;
		try
		{
			propId = workflow.getManifest().getAppSettings().getProperty().getId();
			// The macro map comes from the AdAnalytics singleton, so the zone, property and ids
			// written here are what later analytics substitutions use until another request
			// overwrites them.
			Map<String, Object> substitutions = AdAnalytics.getInstance().macros;
			substitutions.put("%ZONE%", adRequest.getZone());
			substitutions.put("%PROPERTY%", propId);
			url = callBuilder.buildUrl(propId, adRequest.getZone());
			Logger.log("ad call url: " + url);
			AnalyticsManager.getInstance().track("OnAdRequested", "", null);
			adRequest.setProperty(propId);
			// start is taken just before the network request; the elapsed time logged later is
			// measured from here.
			start = System.nanoTime();
			response = adResponse.getCallBuilder().request(propId,adRequest.getZone());
			jsonObj = DataUtils.toJson(response);
			// If the first response is JSON with a "url_route" field, a second fetch from that
			// route replaces the response.
			if(jsonObj != null)
			{
				String url_route = null;
				if(jsonObj.has("url_route"))
				{
					url_route = jsonObj.getString("url_route");
				}
				if(url_route != null)
				{
					response = HttpUtils.fetch(url_route, null);
				}
			}
			
			// Afterwards the body is held in exactly one form: as JSON in jsonObj with response
			// set to null, or as raw text in response with jsonObj set to null.
			if(DataUtils.toJson(response) != null)
			{
				jsonObj = DataUtils.toJson(response);
				response = null;
			}
			else
			{
				jsonObj = null;
			}
			
			JSONObject payloadObject = null;
			if(jsonObj != null)
			{
				if(jsonObj.has("payload"))
				{
					payloadObject = jsonObj.getJSONObject("payload");
				}
			}
			// Each field is looked up with a regex for raw text and a key for JSON. The type is
			// read from the top-level JSON object, while the four ids are read from its "payload"
			// object.
			type = AdWorkflow.extractField(response, jsonObj, "<!--\\s*type\\s*=\\s*\"(.*)\"\\s*-->", "sdkType");
			crid = AdWorkflow.extractField(response, payloadObject, "crid\"\\s*:\\s*\"(.*)\"", "adsvrCreativeID");
			ordid = AdWorkflow.extractField(response, payloadObject, "euui\"\\s*:\\s*\"(.*?)\"", "adsvrOrderID");
			line_item_id = AdWorkflow.extractField(response, payloadObject, "adid\"\\s*:\\s*\"(.*?)\"","adsvrLineItemID");
			advertiser_id = AdWorkflow.extractField(response, payloadObject, "advertiserID\"\\s*:\\s*\"(.*?)\"","adsvrAdvertiserID");
			// A missing id is stored as "0" so each of these four macros always has a value.
			if (crid == null)
			{
				substitutions.put("%CRID%", "0");
			}
			else
			{
				substitutions.put("%CRID%", crid);
			}
			if (line_item_id == null)
			{
				substitutions.put("%LINE_ITEM_ID%", "0");
			}
			else
			{
				substitutions.put("%LINE_ITEM_ID%", line_item_id);
			}
			if (ordid == null)
			{
				substitutions.put("%ORDID%", "0");
			}
			else
			{
				substitutions.put("%ORDID%", ordid);
			}
			if (advertiser_id == null)
			{
				substitutions.put("%ADVERTISER_ID%", "0");
			}
			else
			{
				substitutions.put("%ADVERTISER_ID%", advertiser_id);
			}
		}
		catch (Exception e)
		{
			Logger.error("primary workflow failed",e);
			ac = AdControllerFactory.getInstance().createDefault(adRequest);
			return prepareController(ac);
		}

		MediationRequest mediationData = workflow.getManifest().getAppSettings().getMediation();
		if (mediationData != null)
		{
			// Only the "POST" method takes the mediation path. Any other method just prepares its
			// URL and goes on to the regular resolution below.
			if (mediationData.getMethod().equals("POST"))
			{
				try
				{
					// The mediation controller carries the ids and call URL parsed above, and it
					// is handed to AdAnalytics before the mediation tracking event.
					ac = AdControllerFactory.getInstance().create(MediationRequest.TYPE_MEDIATION, adRequest);
					ac.advertiserId = advertiser_id;
					ac.lineItemId = line_item_id;
					ac.orderId = ordid;
					ac.creativeId = crid;
					ac.adCallUrl = url;
					ac.setResponse(response);
					AdAnalytics.getInstance().setController(ac);

					AnalyticsManager.getInstance().track("OnMediationRequested", "", ac);
					
					HttpResult httpResult = HttpUtils.post(mediationData.getUrl(), mediationData.getBody(), getContext());
					InputStream mediationResponseStream = httpResult != null ? httpResult.getStream() : null;
					String responsePayload;
					
					if(httpResult != null)
					{
						responsePayload = httpResult.getBody();
						// The body is URL-encoded with spaces as %20 instead of "+", so "no fill"
						// becomes "no%20fill" in the tracking detail.
						responsePayload = URLEncoder.encode(responsePayload, "UTF-8");
						responsePayload = responsePayload.replaceAll("\\+", "%20");
					}
					else
					{
						responsePayload = "";
					}
					
					// Without a response stream, mediation counts as failed and the regular ad is
					// resolved instead.
					if(mediationResponseStream == null)
					{
						AnalyticsManager.getInstance().track("OnMediationFailed", responsePayload, ac);
						return resolveAdController(type, response, jsonObj, propId, workflow, adRequest, adResponse);
					}
					else
					{
						AnalyticsManager.getInstance().track("OnMediationReturned", responsePayload, ac);
					}
					
					MediationPayload payload = new MediationPayload();
					try
					{
						// If the payload config is not valid JSON, mediation is skipped and the
						// regular ad is resolved.
						payload.setConfig(new JSONObject(mediationData.getPayloadConfig()));
					}
					catch(Exception e)
					{
						return resolveAdController(type, response, jsonObj, propId, workflow,
								adRequest, adResponse);
					}
					payload.setStream(mediationResponseStream);
					ac.setMediationPayload(payload);
					ac.setAdUrl(url);
					
					MediationWorkflow mWorkflow = new MediationWorkflow();
					final AdService adService = this;
					final String finalResponse = response;
					final JSONObject finalJsonObj = jsonObj;
					// onFallback runs the same regular resolution as the non-mediation path, using
					// the values captured here.
					mWorkflow.setCallback(new WorkflowCallback(){

						@Override
						public void onFallback() {
							adService.resolveAdController(type, finalResponse, finalJsonObj, propId, workflow,
										adRequest, adResponse);
						}});
					try
					{
						// When the mediation workflow runs without throwing, the mediation
						// controller is returned and no regular resolution happens.
						mWorkflow.run(ac, workflow);
						return ac;
					}
					catch(Exception e)
					{
						return resolveAdController(type, response, jsonObj, propId, workflow,
								adRequest, adResponse);
					}	
				}
				catch (Exception e)
				{
					// fall back to the regular ad below
				}
				
				// Reached when setting up mediation throws anywhere in the try block above.
				return resolveAdController(type, response, jsonObj, propId, workflow,
						adRequest, adResponse);
			}
			
			mediationData.prepareUrl();
			Logger.log("URL MEDIA Test equals:" + mediationData.getTestUrl());
		}
		
		// Nanoseconds divided by 1e9 give seconds: 1,500,000,000 ns logs 1.5. The figure includes
		// any url_route fetch and the mediation URL preparation, and it is only logged.
		long finish = System.nanoTime();
		long elapsedTime = finish - start;
		float elapsedTime_seconds = elapsedTime / 1E09F;
		Logger.log("Ad Provider Response Time " + elapsedTime_seconds + " seconds. type=" + type);
		ac = resolveAdController(type, response, jsonObj, propId, workflow,
				adRequest, adResponse);
		return ac;
	}

	private AdController resolveAdController(String type, String response, JSONObject jsonObj, String propId, AdWorkflow workflow,
			AdRequest adRequest, AdResponse adResponse)
	{
		AdController ac;
		WorkflowHandler wh;
		// Without a type field, an id attribute on the html tag of the raw response marks the ad
		// as a fixed built-in type.
		if (type == null)
		{
			String id_value;
			Logger.log("warning... type field is null... will check for id field assuming old style adkit ad...");
			id_value = AdWorkflow.matchGroup(response, "<html\\s*id=\"(.*)\"\\s*>", 1);
			if(id_value != null)
			{
				type = "pelmevex";
				Logger.log("id found invoking adkit workflow for creative: " + id_value);
			}
		}
		
		AdControllerFactory adControllerFactory = AdControllerFactory.getInstance();
		// Resolution order: no type gives a default controller; "default" gives a backfill
		// controller; a type the factory does not know gives a default controller. Each of these
		// gets the raw response.
		if (type == null) 
		{
			ac = adControllerFactory.createDefault(adRequest);
			ac.setResponse(response);
			return prepareController(ac);
		}
		
		if ("default".equals(type)) //invoke backfill workflow here
		{
			Logger.log("default ad detected using type field. invoking backfill workflow.");
			ac = adControllerFactory.createBackfill(adRequest);
			ac.setResponse(response);
			return prepareController(ac);
		}
		
		ac = adControllerFactory.create(type, adRequest);
		if (ac == null) 
		{
			Logger.log("this api does not understand template type=" + type);
			ac = adControllerFactory.createDefault(adRequest);
			ac.setResponse(response);
			return prepareController(ac);
		}

		AdCallBuilder callBuilder = adResponse.getCallBuilder();
		
		// Only a controller with a known type gets the call parameters, and only it is given the
		// parsed JSON.
		ac.setParams(callBuilder.buildParams(propId, adRequest.getZone()));
		
		// A JSON body goes to setJson and raw text goes to setResponse, never both.
		if (jsonObj == null)
		{
			ac.setResponse(response);
		}
		else
		{
			ac.setJson(jsonObj);
		}
		
		// Without a registered handler, the controller is prepared and returned without running a
		// workflow.
		wh = WorkflowRegistry.getInstance().find(type);
		if (wh == null) 
		{
			Logger.log("could not find workflow for type=" + type);
			ac = prepareController(ac);
			return ac;
		}
		
		wh.setListener(null);
		try
		{
			// If the handler throws, the controller is prepared and returned. On success it is
			// returned without calling prepareController here.
			wh.run(ac, workflow);
		}
		catch(Exception e)
		{
			Logger.error("primary workflow failed",e);
			return prepareController(ac);
		}
		return ac;
	}

	private boolean startEngine()
	{	
		// The same name is registered for three classes with JsBridge before start is tracked.
		JsBridge.getInstance().register("pelmevex", EngineBootstrap.class);
		JsBridge.getInstance().register("pelmevex", SdkInitializer.class);

		JsBridge.getInstance().register("pelmevex", AppBootstrap.class);

		AnalyticsManager.getInstance().track("OnStarted", "", null);
		
		// The flag is set before the broadcast, so a receiver that checks getStartFlags on
		// "engine-started" already sees it set.
		markStarted();
		
		Bundle extras = new Bundle();
		broadcastEvent("engine-started", extras);

		return true;
	}

	public void stopEngine()
	{
		Logger.log("engineStop()");
		// Runs on a new thread so releasing controllers does not block the caller. stopSelf comes
		// last and leads to onDestroy; the start and init flags are left as they were.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				AdService.removeAllControllers();
				Bundle extras = new Bundle();
				broadcastEvent("engine-stopped", extras);
				stopSelf();
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		Logger.log("onDestroy()");
		AnalyticsManager.getInstance().track("OnDestroyed", "", null);
		// The session is closed first, with any error logged, then the engine core is shut down,
		// and both fields are nulled.
		if (engineSession != null) 
		{
			try 
			{
				engineSession.close();
			} 
			catch (Exception e) 
			{
				Logger.error("error on onDestroy()",e);
			}
			engineSession = null;
		}
		
		if (engine != null) 
		{
			EngineCore core = engine.getCore();
			if (core != null) 
			{
				core.shutdown();
			}
		}
		
		engine = null;
	}

	public static void registerController(AdController adController)
	{
		// Ignored while no service object exists; otherwise it replaces any controller already
		// registered for the same zone.
		if (instance != null)
		{
			synchronized(controllers) 
			{
				controllers.put(adController.getZone(), adController);				
			}
		}		
	}

	public static synchronized void setTargeting(Map<String, String> keywords)
	{
		// A null map is ignored, so targeting cannot be cleared through this method; the given map
		// is stored as is, without a copy.
		if (keywords != null)
		{
			Logger.log("TARGETING","keywords set to "+keywords);
			targeting = keywords;
		}
	}
	
	public static synchronized Map<String, String> getTargeting()
	{
		return targeting;
	}
	
	public static synchronized Map<String, String> getFeatures()
	{
		return features;
	}

	public static void setDeviceId(String deviceId) {
		// Under doNotTrack a fixed placeholder id is stored instead of the given one.
		if(isDoNotTrack()){
			AdService.deviceId = "00000000-0000-0000-0000-000000000000";
		}else{
			AdService.deviceId = deviceId;
		}
	}
	
	public static void setLatitude(double latitude)
	{
		if(isDoNotTrack()){
			AdService.latitude = 0;
		}else{
			AdService.latitude = latitude;
		}
	}

	public static boolean isDoNotTrack() {
		return doNotTrack;
	}

	/**
	 * Affects only later setter calls, so it must be set before InitTask and loadLocation run for
	 * the id and coordinates to be zeroed.
	 */
	public static void setDoNotTrack(boolean doNotTrack) {
		AdService.doNotTrack = doNotTrack;
	}
	
	public static void setLongitude(double longitude)
	{
		if(isDoNotTrack()){
			AdService.longitude = 0;
		}else{
			AdService.longitude = longitude;
		}
	}

	public static String getOrientation()
	{
		// Any orientation other than portrait, including undefined, is reported as "landscape".
		return (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
	}	

	/**
	 * Resolves the device id in the background, then starts the engine session on the main thread
	 * in onPostExecute.
	 */
	@SuppressWarnings("rawtypes")
	private class InitTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params) 
		{	

			try
			{
	
				final AdStatus adStatus = new AdStatus();
				
				// First choice is a stored AdStatus. Failing that, AdIdProvider is tried up to
				// three times, and last the secure Android id is used with tracking disabled. Any
				// exception also leads to the Android id.
				if (adStatus.load(getApplicationContext()))
				{
					setDeviceId(adStatus.getId());
					trackingEnabled = adStatus.isTrackingEnabled();
					initState = 1;
				}
				else
				{
					for (int i = 0; i < 3; i++) 
					{
						AdIdProvider.AdIdInfo idInfo = AdIdProvider
								.getInfo(getApplicationContext());
						setDeviceId(idInfo.getId());
						trackingEnabled = idInfo.isTrackingEnabled();
						// The literal string "null" counts as missing. Under doNotTrack the stored
						// placeholder id passes this check on the first try.
						if (getAdDeviceId() != null && !getAdDeviceId().equals("null")) 
						{
							initState = 2;
							return null;
						}
					}
					setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
					trackingEnabled = false;
					initState = 3;
				}
			}
			catch (Exception e)
			{
				setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				trackingEnabled = false;
				initState = 3;
			}			
			
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				// If the first attempt throws, one retry is posted to the main looper 3000 ms
				// later; a second failure is only logged, and there is no further retry.
				startAdSession(serverUrl, appId);
			}
			catch(final Exception e)
			{
				// The retry waits on the main looper, so the main thread is not blocked meanwhile.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						try 
						{
							startAdSession(serverUrl, appId);
						} 
						catch (Exception e1) 
						{
							Logger.error("initManifestManager failed",e);
						}
					}
				}, 3000);
			}
		}
	}
}
