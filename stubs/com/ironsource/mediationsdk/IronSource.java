// Stand-in for the IronSource ad SDK (an ad network that can't be had here). Loading an
// interstitial makes it ready once the SDK is initialised (else the load fails); showing it reports
// opened, shown and closed. A rewarded video is available once the SDK is initialised; showing it
// reports opened, started, ended, rewarded with `rewardPlacement` when a test set one, and closed.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static String appKey;
    private static boolean interstitialReady;
    public static String userId;
    public static String dynamicUserId;
    public static boolean resumed;
    /** Set by tests only: the reward the next rewarded video gives. */
    public static Placement rewardPlacement;

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setDynamicUserId(String id) {
        dynamicUserId = id;
    }

    /**
     * Reports a video available at once, on this thread, while the SDK initialises in the
     * background and reports availability later.
     */
    public static void init(Activity activity, String key) {
        Log.i(TAG, "init " + key);
        appKey = key;
        rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
    }

    public static void loadInterstitial() {
        if (appKey == null) {
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(508, "Init not called"));
            return;
        }
        interstitialReady = true;
        interstitialListener.onInterstitialAdReady();
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /**
     * Always opens, even with no ad loaded, while the SDK then reports a show failure.
     */
    public static void showInterstitial() {
        interstitialReady = false;
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClosed();
    }

    public static boolean isRewardedVideoAvailable() {
        return appKey != null;
    }

    /**
     * Runs the whole sequence with no availability check, while the SDK calls
     * onRewardedVideoAdShowFailed when no video is available.
     */
    public static void showRewardedVideo() {
        Placement placement = rewardPlacement;
        rewardPlacement = null;
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdStarted();
        rewardedVideoListener.onRewardedVideoAdEnded();
        if (placement != null) {
            rewardedVideoListener.onRewardedVideoAdRewarded(placement);
        }
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }
}
