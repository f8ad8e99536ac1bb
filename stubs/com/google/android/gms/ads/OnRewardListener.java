/*
 * Stand-in for the Google Mobile Ads SDK's OnUserEarnedRewardListener under the name that the app's
 * light screens use; no SDK has this name.
 */
package com.google.android.gms.ads;

public interface OnRewardListener extends OnUserEarnedRewardListener {
}
