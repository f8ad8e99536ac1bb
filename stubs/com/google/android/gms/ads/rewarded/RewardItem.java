/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem (play-services-ads is not served by the registry).
 * No rewarded ad is ever filled, so no reward is ever earned.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    String getType();
}
