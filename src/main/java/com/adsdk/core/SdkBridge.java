package com.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.c.a.d.AdController;
import com.adsdk.core.ads.AdNotifier;
import com.adsdk.core.ads.AdRequest;
import com.adsdk.core.metrics.MetricsManager;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.display.ServiceListener;
import com.adsdk.core.engine.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * The SdkBridge class provides static methods used for communication between the
 * SDK API classes and the core framework.
 *
 */
public class SdkBridge {
	/**
	 * Static and shared by all callers. Null means the receiver is unregistered and no callbacks
	 * are delivered.
	 */
	private static ServiceListener listener;
	/**
	 * One shared instance, so register and unregister always act on the same receiver through the
	 * application context.
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		private AdController resolveController(final Intent intent) {
			return AdService.getController(AdRequest.adUnitOf(intent
					.getExtras()));
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			Logger.debug("onReceive:ServiceListner:"+listener);
			Logger.debug("onRecieve:Intent:"+intent);
				// Broadcasts that arrive while no listener is set are dropped. setServiceListener
				// replays init, start, finished and closed state when a listener is attached
				// again.
				if (intent != null && listener != null) {
					
				final String action = intent.getAction();
				
				

				if (action.equals("device-initialized")) {
					listener.onDeviceInitialized();
				} else if (action.equals("engine-started")) 
				  {
					listener.onServiceStarted();
				} else if (action.equals("engine-stopped")) {
					listener.onServiceStopped();
				} else if (action.equals("ad-did-load")) {
					final AdController adController = resolveController(intent);

					if (adController != null) {
						listener.onAdLoaded(adController);
					} else {
						// Error code 11 is used whenever the intent's ad unit has no controller.
						listener.onServiceError(11, "Could not find AdController");
					}
				} else if (action.equals("ad-closed")) {
					final AdController adController = resolveController(intent);

					if (adController != null) {
						// The reward flag and close params are read from the controller when the
						// broadcast arrives.
						listener.onAdClosed(adController, adController.isRewarded(), adController.getCloseParams());
					} else {
						listener.onServiceError(11, "Could not find AdController");
					}
				} else if (action.equals("ad-did-fail")) {
					final AdController adController = resolveController(intent);

					if (adController != null) {
						listener.onAdFailed(adController);
					} else {
						listener.onServiceError(11, "Could not find AdController");
					}
				} else if (action.equals("error")) {
					final String errorMessage = intent.getExtras().getString(
							"error-message");
					// Bundle.getInt yields 0 when the error-code extra is absent.
					final int errorCode = intent.getExtras().getInt("error-code");
					listener.onServiceError(errorCode,errorMessage);
				}
			}
		}
	};

	/**
	 * setServiceListener(Context context, ServiceListener serviceListener, boolean suppressAppEvent)
	 * 
	 * @param context The current context.
	 * @param serviceListener A ServiceListener implementaton to receive callbacks from the SDK.
	 * @param suppressAppEvent Controls whether app-resumed or app-paused events should be sent to server.
	 */
	public static void setServiceListener(final Context context,
			ServiceListener serviceListener, boolean suppressAppEvent) {
		// Non-null registers the receiver and replays pending state. Null sends app-paused and
		// unregisters.
		SdkBridge.listener = serviceListener;

		Logger.debug("setServiceListener:listener:"+listener);
		if (listener != null) {
			AdService.registerEventReceiver(context
			.getApplicationContext(), receiver);
			
			// Only one of the two callbacks is replayed, and the init flag takes precedence over
			// the start flag.
			if (!AdService.getInitFlags().isEmpty()) {
				Logger.debug("Device init onResume");
				listener.onDeviceInitialized();
			} else if (!AdService.getStartFlags().isEmpty()) {
				Logger.debug("onServiceStarted onResume");
				listener.onServiceStarted();
			}
			
			// Replays outcomes that completed while no listener was attached. The failed check
			// runs before the ready check.
			ArrayList<AdController> readyControllers = AdService.getFinishedControllers();
			
			for(int i=0;i<readyControllers.size();i++) {
				Logger.debug("setListeners for adReady or adFailed");
				if(readyControllers.get(i).isFailed()) {
					listener.onAdFailed(readyControllers.get(i));
				} else if (readyControllers.get(i).isReady()) {
					listener.onAdLoaded(readyControllers.get(i));
				}
			}
			
			ArrayList<AdController> closedControllers = AdService.getClosedControllers();
			Logger.log("AdClosedControllers size " + closedControllers.size());
			for(int i=0;i<closedControllers.size();i++) {
				
				Logger.debug("setServiceListener:adController:"+closedControllers.get(i));
					
				listener.onAdClosed(closedControllers.get(i),closedControllers.get(i).isRewarded(),closedControllers.get(i).getCloseParams());
				
				
				// Pending metrics are flushed after each replayed close.
				if (MetricsManager.getInstance(context).isPending())
					MetricsManager.getInstance(context).flush();
			}
			// Runs after the loop, so every closed controller is reported before the list is
			// purged.
			AdService.purgeClosedControllers();
			
			// suppressAppEvent skips only the server event. The receiver is still registered or
			// unregistered.
			if(!suppressAppEvent) {
				AdService.sendServiceAction(context.getApplicationContext(), "app-resumed");
			}

		} else {
			if (!suppressAppEvent) {
				AdService.sendServiceAction(context.getApplicationContext(), "app-paused");
			}
			AdService.unregisterEventReceiver(context.getApplicationContext(), receiver);
		}
		
	}

	 /**
     * deviceInit(Context context, String url, String name, boolean logging)
     * 
     * @param context The current context.
     * @param url The base api url for communication.
     * @param name The Application ID.
     * @param logging Controls debug logging in the SDK.
     */
	public static void deviceInit(final Context context, final String url,
			final String name, boolean logging) {
		// Sends only the url, app id and logging extras.
		deviceInitWithParams(context, url, name,logging, new HashMap<String, String>());
	}

	 /**
     * deviceInitWithParams(Context context, String url, String name, boolean logging, HashMap<String, String> params)
     * 
     * @param context The current context.
     * @param url The base api url for communication.
     * @param name The Application ID.
     * @param logging Controls debug logging in the SDK.
     * @param params A HashMap of String key-value pairs.
     */
	public static void deviceInitWithParams(final Context context,
			final String url, final String name,boolean logging,
			HashMap<String, String> params) {
		final Bundle extras = new Bundle();
		// The service context is set before the device-init action is sent.
		AdService.setContext(context);

		for (Iterator<String> iterator = params.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			extras.putString(key, params.get(key));
		}

		// These are written after the caller's params, so caller keys named server-url, app-id or
		// loggy are overwritten.
		extras.putString("server-url", url);
		extras.putString("app-id", name);
		extras.putBoolean("loggy", logging);
		AdService.sendServiceActionWithExtras(context, "device-init",
				extras);

	}

	/**
     * startEngine(Context context)
     * 
     * @param context The current context.
     */
	public static void startEngine(final Context context) {
		AdService.sendServiceAction(context, "engine-start");
	}

	 /**
     * resumeAds(Context context)
     * 
     * @param context The current context.
     */
	public static void resumeAds(final Context context) {
		// Registers the receiver but, unlike setServiceListener, replays no pending state.
		AdService.registerEventReceiver(context.getApplicationContext(),
				receiver);
		AdService.sendServiceAction(context, "app-resumed");
	}

	  /**
     * pauseAds(Context context)
     * 
     * @param context The current context.
     */
	public static void pauseAds(final Context context, boolean suppressAdClosedEvent) {
		final Bundle extras = new Bundle();
		// true sends "Closed" and false sends "Pause".
		extras.putString("closed", (suppressAdClosedEvent) ? "Closed" : "Pause");
		AdService.unregisterEventReceiver(context
				.getApplicationContext(), receiver);
		AdService.sendServiceActionWithExtras(context, "app-paused",
				extras);
	}

	 /**
     * loadAd(Context context, AdRequest request)
     * 
     * @param context The current context.
     * @param request An AdRequest object.
     */
	public static void loadAd(final Context context, final AdRequest request) {
		Logger.debug("adLoadReqeust()");
		AdController controller = getAdController(request.getAdUnit());

		// A controller that is still loading (not stale and not ready) gets no new request.
		if (controller != null) {
			
			// Age in milliseconds since load. The limit is 1000*60*30 = 1,800,000 ms, or 30
			// minutes.
			Long elapsedTime = System.currentTimeMillis() - controller.getLoadTime();
			
			// A controller that is showing, has failed or is older than 30 minutes is replaced
			if ( (controller.isShowing() || controller.isFailed() || (elapsedTime > 1000*60*30)) ) { 
				// The old controller is removed before init-ad so the unit gets a fresh
				// controller.
				AdService.removeController(request.getAdUnit());
				Bundle extras = new Bundle();
				extras.putString("adunit", request.getAdUnit());
				AdService.sendServiceActionWithExtras(context, "init-ad",com.adsdk.core.display.event.factory.EventFactory.buildEvent(request.getTargeting(),extras));
			} else if (controller.isReady()) {
				controller.markRequested();
				AdNotifier.getInstance().notifyAdReady(controller, false);
			}
		} else {
			Bundle extras = new Bundle();
			extras.putString("adunit", request.getAdUnit());
			AdService.sendServiceActionWithExtras(context, "init-ad",
					com.adsdk.core.display.event.factory.EventFactory.buildEvent(
							request.getTargeting(), extras));
		}
	}

	 /**
     * getAdController(String adUnit)
     * 
     * @param adUnit The name of the adUnit whose AdController is returned.
     */
	public static AdController getAdController(final String adUnit) {
		return AdService.getController(adUnit);
	}
}
