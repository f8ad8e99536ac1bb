/*
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback under the name and the callback
 * names that the app's code uses for it; no SDK has these names. No full-screen ad is ever loaded, so
 * nothing calls them.
 */
package com.google.android.gms.ads;

public abstract class AdCallback extends FullScreenContentCallback {

    public void onAdShown() {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdFailedToShow(AdError adError) {
    }

    public void onAdDismissed() {
    }

    public void onAdClosed() {
    }
}
