/*
 * Implements the public ad API and also acts as the service listener that SdkBridge calls back. A
 * lazily created singleton posts each API request to a main-looper handler, which forwards it to
 * SdkBridge. Service callbacks are posted to the same handler and turned into AdEventsListener
 * callbacks keyed by ad unit. onResume attaches this object to SdkBridge and onPause detaches it.
 * pendingShow is shared state that carries a recent show across the next pause and resume.
 * initialize must run first, because it stores the context that onDeviceInitialized later passes
 * to startEngine.
 */
package com.adsdk.facade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.c.a.d.AdController;
import com.adsdk.core.ads.AdRequest;
import com.adsdk.core.SdkBridge;
import com.adsdk.core.engine.AdService;
import com.adsdk.core.display.ServiceListener;
import com.adsdk.core.engine.common.Logger;

import java.util.HashMap;

/**
 * 
 * The AdSdk class is the main implementation of the SDK API.
 *
 */

public class AdSdk implements AdApi, ServiceListener {

	/**
	 * Created on the first getInstance call; the synchronized method keeps concurrent first calls
	 * from building two instances.
	 */
	private static AdApi instance;

	private AdEventsListener listener;

	private Context context;

	/**
	 * Bound to the main looper, so posted work runs on the main thread in the order it was posted.
	 */
	private Handler handler;
	
	/**
	 * Set once an ad is shown and passed as suppressAppEvent to setServiceListener, so the pause
	 * and resume around the ad send no app-paused or app-resumed events.
	 */
	private boolean pendingShow;

	public AdSdk() {
		handler = new Handler(Looper.getMainLooper());
		pendingShow = false;
	}

	/** 
     * getInstance()
     * 
     * @see AdSdk
     * @see AdEventsListener
     * @see AdApi
     * @return  An AdApi object
     */
	
	public static synchronized AdApi getInstance() {
		AdApi ad;
		if (instance != null) {
			ad = instance;
		} else {
			ad = new AdSdk();
			instance = ad;
		}
		return ad;
	}
	
	/**
	 * Sets a static Logger flag, so it affects logging for the whole SDK.
	 */
	public static void setLogging(final boolean enabled) {
		Logger.enabled = enabled;
	}
	
	/**
	 * requestAd(Context context, String zone)
	 * 
	 */
	@Override
	public void requestAd(final Context context, String zone) {
		
		// A null zone is logged and replaced by an empty string, and the request is still posted.
		if( zone == null) {
			Logger.log("error : load request parameters invalid, check zone was null");
			zone = "";
		}
		
		final String zoneId = zone;

		handler.post(new Runnable() {
			@Override
			public void run() {

				final AdRequest request = new AdRequest(zoneId, new HashMap<String, String>());
				
				if (context == null || request == null) {
					Logger.log("error : load request parameters invalid, check context");
				} else {
					SdkBridge.loadAd(context, request);
				}
			}
		});
	}

	 /**
     * showAd(final Context context, String zone)
     * 
     * @see AdSdk
     * @see AdEventsListener
     * @see AdApi
     */

	@Override
	public void showAd(final Context context, final String zone) {
		// A null context or zone is ignored without any listener callback.
		if (context != null && zone != null) {
			showAdNow(context, zone, false);
		}
	}

	public void showAdNow(final Context context, final String zone,final boolean suppressDialog) {
		
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				final AdController controller = SdkBridge.getAdController(zone);

				// With no controller the listener gets onAdUnavailable; otherwise it gets
				// onAdShown before controller.show runs.
				if (controller == null) {
						if(listener != null) {
							listener.onAdUnavailable(zone);
						}
				} else {
					if(listener != null) {
						listener.onAdShown(zone);
					}
					controller.show(context, suppressDialog);
					pendingShow = true;
				}
			}
		});
	}

	 /**
     * initialize(Context context, String baseURL, String appID, AdEventsListener listener)
     * 
     * @see AdSdk
     * @see AdEventsListener
     * @see AdApi
     */
	
	public void initialize(final Context context,
			String baseURL,
			String appID,
			final AdEventsListener listener, final boolean appLoggingEnabled) {

		// Stored before validation, so a null listener still replaces an earlier one.
		this.listener = listener;
		// Each failed check throws into the catch, which logs it. Only a null context or listener
		// returns; a null baseURL or appID is set to an empty string before its throw, and
		// execution continues.
		try {
	        if (context == null) {
	            throw new RuntimeException("Context context cannot be null");
	        }
	        if (baseURL == null) {
	        	baseURL = "";
	            throw new RuntimeException("String baseURL cannot be null");
	        }
	        if (appID == null) {
	        	appID = "";
	            throw new RuntimeException("String appID cannot be null");
	        }

	        if (listener == null) {
	            throw new RuntimeException("IAdEventsListener listener cannot be null");
	        }

		} catch (Exception e) {
			Logger.error(" problem encountered in initialization, see following message", e);
			if (context == null || listener == null) {
				return;
			}
		}

		// An empty appID empties the URL as well, so deviceInit receives two empty strings
		// whatever baseURL was.
		if(appID.length() == 0) baseURL = "";

		final String url = baseURL;
		final String id = appID;

		handler.post(new Runnable() {

			@Override
			public void run() {
				// Saved for onDeviceInitialized, which passes it to startEngine.
				AdSdk.this.context = context;
				SdkBridge.deviceInit(context, url, id, appLoggingEnabled);
			}
		});    
      
	}
	
	@Override
	public void initialize(final Context context,
			String baseURL,
			String appID,
			final AdEventsListener listener) {
		
		// The four-argument form always enables app logging.
		initialize(context,baseURL,appID,listener,true);
		
	}
	
	@Override
	public void onDeviceInitialized() {
		Logger.log("on device initialized");
		// Runs on the calling thread rather than the handler. setServiceListener replays
		// onDeviceInitialized on resume while AdService.getInitFlags is non-empty.
		AdService.clearInitialized();
		SdkBridge.startEngine(context);
	}

	@Override
	public void onServiceStarted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// setServiceListener replays onServiceStarted on resume while
					// AdService.getStartFlags is non-empty.
					AdService.clearStarted();
					if(listener != null) {
						listener.onStarted("started");
					}
				} catch (Exception e) {
					// Exceptions thrown by listener code are logged so they do not escape the
					// handler.
					Logger.warn("problem encountered in user code", e);
				}
			}
		});

	}

	@Override
	public void onServiceStopped() {
		Logger.log("exampleads service has stopped");
	}

	@Override
	public void onServiceError(int errorCode, String lastError) {
		Logger.log("problem encountered with error code: "
						+ errorCode + " message: " + lastError);
	}

	@Override
	public void onAdLoaded(final AdController controller) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Called before onAdReady is reported; onAdFailed makes the same call.
					AdService.removeDisplayedController(controller);
					Logger.log("API AD LOADED");
					if(listener != null) {
						listener.onAdReady(controller.getAdUnit());
					}
				} catch (Exception e) {
					Logger.warn("problem encountered in user code", e);
				}
			}
		});

	}
	@Override
	public void onAdFailed(final AdController controller) {
		// Cleared at once on the calling thread, so a failed ad stops the next pause and resume
		// from suppressing app events.
		pendingShow = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AdService.removeDisplayedController(controller);
					if(listener != null) {
						listener.onAdUnavailable(controller.getAdUnit());
					}
				} catch (Exception e) {
					Logger.warn("problem encountered in user code", e);
				}
			}
		});
	}

	@Override
	public void onAdClosed(final AdController controller, final boolean rewarded, final HashMap<String, String> closeParams) {
		// Read on the caller's thread and shared by the three posted runnables.
		final String adUnit = controller.getAdUnit();

		// Three separate posts run in order: clicked if a URL was opened, then reward confirmation
		// if rewarded, then closed. An exception in one does not skip the others.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(controller.openedUrl) {
						if(listener != null) {
							listener.onAdClicked(adUnit);
						}
					}
				} catch (Exception e) {
					Logger.warn("problem encountered in user code", e);
				}
			}
		});
			
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(rewarded) {
						if(listener != null) {
							listener.onAdRewardConfirmation(adUnit);
						}
					}
				} catch (Exception e) {
					Logger.warn("problem encountered in user code", e);
				}
			}
		});

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(listener != null) {
						listener.onAdClosed(adUnit);
					}
				} catch (Exception e) {
					Logger.warn("problem encountered in user code", e);
				}
			}
		});

	}

	@Override
	public void onResume(final Context context) {
		if(context != null) {
			// Registers the receiver and replays stored init, start, loaded, failed and closed
			// states through this object. A true pendingShow suppresses app-resumed once, and the
			// flag is then cleared.
			SdkBridge.setServiceListener(context, this,pendingShow);
			if(pendingShow) pendingShow = false;
		}
	}

	@Override
	public void onPause(final Context context) {
		if(context != null) {
			// A null listener unregisters the receiver. pendingShow is not cleared here, so both
			// the pause and the following resume skip their app events.
			SdkBridge.setServiceListener(context, null,pendingShow);
		}
	}
}
