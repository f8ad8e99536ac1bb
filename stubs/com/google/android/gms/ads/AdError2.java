/*
 * Stand-in for the Google Mobile Ads SDK's LoadAdError under the name that the app's interstitial load
 * callback takes (InterstitialAdLoadCallback.onAdFailedToLoad(AdError2)); no SDK has this name.
 */
package com.google.android.gms.ads;

public class AdError2 extends LoadAdError {

    public AdError2(int code, String message) {
        super(code, message);
    }
}
