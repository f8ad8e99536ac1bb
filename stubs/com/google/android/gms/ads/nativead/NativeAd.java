/*
 * Stand-in for the Google Mobile Ads SDK's NativeAd (play-services-ads is not served by the registry).
 * No native ad is ever filled, so no instance is ever made.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract void destroy();
}
