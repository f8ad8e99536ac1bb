/*
 * Stand-in for the Play APK-expansion downloader library's DownloaderClientMarshaller (the library is not
 * published to a registry), under the name the app uses: startDownloadService and
 * startDownloadServiceIfRequired = startDownloadServiceIfRequired, createDownloadStub = CreateStub.
 * The expansion file is never on the device here (the store never delivered it), so a download is always
 * required; the stub's licence check then refuses it (see DownloadStub).
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DownloaderAlarmHelper {

    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadService(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        return DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        return DOWNLOAD_REQUIRED;
    }

    public static DownloadStub createDownloadStub(DownloadStateListener client, Class<?> serviceClass) {
        return new DownloadStub(client);
    }
}
