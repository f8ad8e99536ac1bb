/*
 * Stand-in for the Play APK-expansion downloader library's DownloaderServiceMarshaller.CreateProxy (the
 * library is not published to a registry), under the name the app's download screen uses. The stand-in
 * service never downloads (see DownloaderAlarmHelper), so the proxy has nothing to send.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloadClientFactory {

    public static DownloadServiceClient create(Messenger serviceMessenger) {
        return new DownloadServiceClient() {
            @Override
            public void setClientState(int flags) {
            }

            @Override
            public void connect(Messenger clientMessenger) {
            }
        };
    }
}
