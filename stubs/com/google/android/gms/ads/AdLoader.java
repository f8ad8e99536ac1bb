/*
 * Stand-in for the Google Mobile Ads SDK's native AdLoader (play-services-ads is not served by the
 * registry). No ad is ever filled, and the loader stays silent: the app's native-ad cache requests again
 * on every failure report, so a report would only start that request over and over. The app's screens
 * and lists then run their no-ad paths (the template views stay empty).
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    public static class Builder {

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }

    public boolean isLoading() {
        return false;
    }

    public void loadAd(AdRequest request) {
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
    }
}
