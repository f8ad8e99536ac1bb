/*
 * Stand-in for the Play APK-expansion downloader library's IStub (the library is not published to a
 * registry), under the name the app's download screen uses: connectClient = connect, disconnectClient =
 * disconnect. The library's download service first asks Play's licence server for the file; no licence
 * server can be reached here, so the check always refuses: on connecting, the client hears
 * STATE_FAILED_UNLICENSED, and the app then fetches its base over its own HTTP download.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloadStub {

    private final DownloadStateListener client;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));

    DownloadStub(DownloadStateListener client) {
        this.client = client;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public void connectClient(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                client.onDownloadStateChanged(DownloadStateListener.STATE_FAILED_UNLICENSED);
            }
        });
    }

    public void disconnectClient(Context context) {
    }
}
