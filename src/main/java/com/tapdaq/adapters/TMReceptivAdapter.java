/*
 * Connects a mediation adapter contract to the AdSdk facade for video and rewarded video ads.
 * initialise registers one shared AdListener with the SDK. Each load or show call then rebinds
 * that listener to the current activity and a new TapdaqAd before asking the SDK to act, so SDK
 * callbacks go to getAdEventHandler() on the UI thread for the advert bound last. A ready flag per
 * ad type is set in onAdReady and cleared in onAdClosed, and isAdReady reads these flags to gate
 * both show methods. The load and show methods use mAdListener, so initialise must have completed
 * its SDK setup first.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.SdkVersion;
import com.pelmevex.display.AdActivity;
import com.pelmevex.display.BrowserActivity;
import com.adsdk.facade.AdEventsListener;
import com.adsdk.facade.AdSdk;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.launch.TMReward;

import java.lang.reflect.Field;

public class TMReceptivAdapter extends TMAdapter {

    /**
     * A single listener serves every request. It stays null when initialise skips SDK setup
     * because the activity or a credential is missing.
     */
    private AdListener mAdListener;
    /**
     * Written by the listener callbacks and read by isAdReady for type 3 requests.
     */
    private boolean mIsRewardedVideoReady = false;
    /**
     * Written by the listener callbacks and read by isAdReady for type 2 requests.
     */
    private boolean mIsVideoReady;


    /**
     * Holds the activity and advert of the latest request. destroy clears both after onStarted,
     * onAdUnavailable and onAdClosed, and while mActivity is null the activity null-checks below
     * skip the UI callbacks.
     */
    private class AdListener implements AdEventsListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        AdListener(Activity activity) {
            mActivity = activity;
        }

        /**
         * The request's listener is attached to the advert here, so the handler events posted
         * later reach the caller of that request.
         */
        void setData(Activity activity, TapdaqAd ad, TMAdListenerBase listener) {
            mActivity = activity;
            mAdvert = ad;
            mAdvert.setAdListener(listener);
        }

        void destroy() {
            mActivity = null;
            mAdvert = null;
        }

        @Override
        public void onStarted(String zone) {
            TLog.debug("onStarted: " + zone);
            // The state moves to INITIATED only while the adapter is still waiting. The destroy
            // call that follows drops the activity that initialise passed to the constructor.
            if (isWaitingState()) {
                setState(mActivity, ADAPTER_STATUS.INITIATED);
            }
            destroy();
        }

        @Override
        public void onAdShown(String zone) {
            TLog.debug("onAdShown: " + zone);
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidDisplay(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onAdReady(String zone) {
            TLog.debug("onAdReady: " + zone);


            // Type 2 marks video ready and type 3 marks rewarded video ready. Any other type
            // leaves both flags alone, so isAdReady keeps returning false for it.
            switch (mAdvert.getType()) {
                case 2:
                    mIsVideoReady = true;
                    break;

                case 3:
                    mIsRewardedVideoReady = true;
                    break;
            }


            // The flag above is set even when this load event is dropped because the activity is
            // null.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidLoad(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onAdUnavailable(String zone) {
            TLog.debug("onAdUnavailable: " + zone);
            // The failure is posted to the handler with the advert captured below, not with the
            // request passed to a load method.
            final TMAdError error = new TMAdError(19000, "Failed to load ad");
            if (mActivity != null) {
                // Keep the activity and advert, destroy() clears the fields before the runnable may run
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidFailToLoad(activity, advert, advert.getAdRequest(), error);
                    }
                });
            }
            destroy();
        }

        @Override
        public void onAdClicked(String zone) {
            TLog.debug("onAdClicked: " + zone);
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidClick(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onAdClosed(String zone) {
            TLog.debug("onAdClosed: " + zone);

            // Clearing the flag makes isAdReady return false until the next onAdReady. A second
            // show call without a new load therefore does nothing.
            switch (mAdvert.getType()) {
                case 2:
                    mIsVideoReady = false;
                    break;

                case 3:
                    mIsRewardedVideoReady = false;
                    break;
            }


            if (mActivity != null) {
                // Keep the activity and advert, destroy() clears the fields before the runnable may run
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidClose(activity, advert);
                    }
                });
            }
            destroy();
        }

        @Override
        public void onAdRewardConfirmation(String zone) {
            TLog.debug("onAdRewardConfirmation: " + zone);
            if (mActivity != null) {
                // The reward is looked up by the advert's placement tag now, while mAdvert is
                // still bound.
                final TMReward reward = getReward(mAdvert.getPlacementTag());
                // Kept for the runnable, as the close that follows clears the fields
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnRewardVerified(activity, advert, reward, true);
                    }
                });
            }
        }
    }

    @Override
    public int getID() {
        return 11;
    }

    @Override
    public void initialise(Activity activity) {
        super.initialise(activity);

        // SDK setup runs only when the activity, the base URL and the app ID are all present.
        // Otherwise mAdListener keeps its previous value.
        if (activity != null && getBaseUrl(activity) != null && getAppId(activity) != null) {
            AdSdk.setLogging(TLog.isDebugEnabled());

            AdSdk.getInstance().onResume(activity);
            mAdListener = new AdListener(activity);
            AdSdk.getInstance().initialize(activity, getBaseUrl(activity), getAppId(activity), mAdListener);
        }
    }

    @Override
    public boolean hasCredentials(Context context) {
        // Both credentials are required. A missing app ID or a missing base URL makes the adapter
        // report no credentials.
        return getAppId(context) != null && getBaseUrl(context) != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        // Both SDK activities must be declared in the app for this to be true.
        return isActivityAvailable(context, AdActivity.class) && isActivityAvailable(context, BrowserActivity.class);
    }

    @Override
    public String getSdkVersion() {
        String version;
        try {
            // Reads the static "version" field by reflection. Field.get ignores its argument for a
            // static field. Any failure, such as a missing field or a value that is not a String,
            // falls back to the base class version.
            Field f = SdkVersion.class.getDeclaredField("version");
            version = (String) f.get(String.class);
        } catch (Exception e) {
            TLog.error(e);
            version = super.getSdkVersion();
        }
        return version;
    }

    @Override
    public String getAdapterVersion() {
        return "6.3.1";
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(final Activity activity, TDAdRequest request) {
        // Readiness depends only on the request type and the flags kept by the listener. Every
        // other type returns false.
        switch (request.getType()) {
            case 2:
                return mIsVideoReady;

            case 3:
                return mIsRewardedVideoReady;
        }
        return false;
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest request) {
        // The load path attaches a timeout to the advert through withTimeout. The show methods
        // build their advert without it.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName(),
                getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, request);

        // With no video ID configured, the failure goes straight to the handler with code 1001.
        // The SDK and the listener are not touched.
        if (getVideoId(activity) != null) {
            AdSdk.getInstance().onResume(activity);
            // The listener is rebound before requestAd, so any callback the request triggers
            // reports against this advert.
            mAdListener.setData(activity, advert, request.getListener());
            AdSdk.getInstance().requestAd(activity, getVideoId(activity));
        } else {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest request) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName(),
                getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, request);

        // Same flow as loadVideo, keyed on the rewarded video ID.
        if (getRewardedVideoId(activity) != null) {
            AdSdk.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, request.getListener());
            AdSdk.getInstance().requestAd(activity, getRewardedVideoId(activity));
        } else {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
        }
    }


    @Override
    public void showVideo(Activity activity, TDAdRequest request) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName(),
                getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

        // When the video flag is not set, the method returns without showing anything and without
        // calling any handler event.
        if (isAdReady(activity, request)) {
            AdSdk.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, request.getListener());
            AdSdk.getInstance().showAd(activity, getVideoId(activity));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest request, String placementTag) {
        // The base class runs first with the placement tag. The rewarded lookup in
        // onAdRewardConfirmation uses the advert's own tag instead.
        super.showRewardedVideo(activity, request, placementTag);
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName(),
                getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));


        if (isAdReady(activity, request)) {
            AdSdk.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, request.getListener());
            AdSdk.getInstance().showAd(activity, getRewardedVideoId(activity));
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Lifecycle events go to the base class and then to the SDK singleton, matching the
        // onResume calls made before each SDK request.
        AdSdk.getInstance().onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        AdSdk.getInstance().onPause(context);
    }
}
