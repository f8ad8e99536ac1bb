/*
 * Stand-in for the Play APK-expansion downloader library's IDownloaderService (the library is not
 * published to a registry), under the name the app's download screen uses: setClientState =
 * setDownloadFlags, connect = onClientUpdated. The stand-in service never downloads (see
 * DownloaderAlarmHelper), so there is nothing to steer.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface DownloadServiceClient {

    void setClientState(int flags);

    void connect(Messenger clientMessenger);
}
