/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the game runtime calls. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    /**
     * Answers at once: a null or empty unit id fails, any other loads an ad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            callback.onAdFailedToLoad(new LoadAdError());
        } else {
            callback.onAdLoaded(new RewardedAd());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * The video plays to its end, so the reward is always earned.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // In this stub the shown, reward and dismissed callbacks all fire inside show; the SDK
        // spreads them over the ad's display and the user closing it.
        fullScreenContentCallback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem());
        fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
