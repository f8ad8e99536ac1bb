/*
 * Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, under the name that the
 * app's Application uses; no SDK has this name.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
