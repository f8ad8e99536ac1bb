/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAdLoadCallback (play-services-ads is not served by the
 * registry). The app's light screens override the callbacks under the names onRewardedAdLoaded and
 * onRewardedAdFailedToLoad (no SDK has these names); a failure report reaches either name.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
        onRewardedAdLoaded(rewardedAd);
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
        onRewardedAdFailedToLoad(loadAdError);
    }

    public void onRewardedAdLoaded(RewardedAd rewardedAd) {
    }

    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
    }
}
