/*
 * Stand-in for the Google Mobile Ads SDK's LoadAdError (play-services-ads is not served by the registry).
 * The stand-in loaders report every request as not filled (code 3, as the SDK's ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
