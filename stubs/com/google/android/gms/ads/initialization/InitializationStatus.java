/*
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus (play-services-ads is not served by the
 * registry); the app only receives it.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
