/*
 * Stand-in for the Play APK-expansion downloader library's DownloadProgressInfo (the library is not
 * published to a registry): the progress that the download service reports to its client.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {

    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
