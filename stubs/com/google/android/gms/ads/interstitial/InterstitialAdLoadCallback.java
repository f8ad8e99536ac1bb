/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback (play-services-ads is not served
 * by the registry). The app's callbacks take the failure as LoadAdError or under its other name,
 * AdError2; a report reaches either.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdError2;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdFailedToLoad(AdError2 loadAdError) {
        onAdFailedToLoad((LoadAdError) loadAdError);
    }
}
