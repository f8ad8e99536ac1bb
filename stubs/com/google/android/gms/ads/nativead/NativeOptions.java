/*
 * Stand-in for the Google Mobile Ads SDK's NativeAdOptions under the name that the app's native-ad cache
 * uses; no SDK has this name.
 */
package com.google.android.gms.ads.nativead;

public class NativeOptions extends NativeAdOptions {

    public static class Builder {
        public NativeOptions build() {
            return new NativeOptions();
        }
    }
}
