/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (play-services-ads is not served by the registry).
 * No ad is ever filled: a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
