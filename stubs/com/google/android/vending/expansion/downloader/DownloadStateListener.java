/*
 * Stand-in for the Play APK-expansion downloader library's IDownloaderClient (the library is not published
 * to a registry), under the name that the app's download screen implements.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface DownloadStateListener {

    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger messenger);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
