/*
 * Stand-in for the Play APK-expansion downloader library's Helpers (the library is not published to a
 * registry), under the names the app uses: buildObbFileName = getExpansionAPKFileName, formatTimeRemaining
 * = getTimeRemaining, formatSpeed = getSpeedString, formatProgress = getDownloadProgressString,
 * getStateText = the text of getDownloaderStringResourceIDFromState.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.util.Locale;

public class DownloadHelper {

    private static final String[] STATE_TEXTS = {
            "Unknown state", "Waiting for download to start", "Looking for resources to download",
            "Connecting to the download server", "Downloading resources", "Download finished",
            "Download paused: no network", "Download paused", "Download paused: Wi-Fi is off",
            "Download paused: cellular download needs permission", "Download paused: Wi-Fi is off",
            "Download paused: waiting for Wi-Fi", "Download paused: roaming",
            "Download paused: network setup failed", "Download paused: storage unavailable",
            "Download failed: the licence check refused it", "Download failed: no download address",
            "Download failed: storage full", "Download cancelled", "Download failed"};

    public static String buildObbFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String formatTimeRemaining(long milliseconds) {
        // This always gives hours:minutes, so 90,000 ms gives "0:01", while the library switches
        // to minutes:seconds under an hour and would show "01:30".
        long minutes = milliseconds / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String formatSpeed(float bytesPerMillisecond) {
        return String.format(Locale.getDefault(), "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String formatProgress(long progress, long total) {
        return String.format(Locale.getDefault(), "%.2fMB / %.2fMB", progress / 1048576.0, total / 1048576.0);
    }

    public static String getStateText(int state) {
        return state > 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : STATE_TEXTS[0];
    }
}
