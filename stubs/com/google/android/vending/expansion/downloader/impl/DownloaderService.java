/*
 * Stand-in for the Play APK-expansion downloader library's DownloaderService (the library is not published
 * to a registry), which an app extends with its own download service. The library's service downloads
 * the expansion file only after Play's licence server allows it; no licence server can be reached here, so
 * the check always refuses and the service stops at once, downloading nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {

    /** The app's receiver of the alarms that restart an interrupted download (the library's contract). */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
