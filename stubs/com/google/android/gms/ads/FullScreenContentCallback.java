/*
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (play-services-ads is not served by
 * the registry). No full-screen ad is ever loaded, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
