/*
 * Stand-in for the AdMob native templates' NativeTemplateStyle under the name and builder name that two
 * of the app's list adapters use (NativeAdRequest.NativeAdRequestBuilder); no library has these names.
 */
package com.google.android.ads.nativetemplates;

public class NativeAdRequest extends NativeTemplateStyle {

    public static class NativeAdRequestBuilder {
        public NativeAdRequest build() {
            return new NativeAdRequest();
        }
    }
}
