/*
 * Receives a broadcast and hands its context and intent to DownloaderAlarmHelper together with the
 * PlayStoreDownloaderService class, so the helper can start that service when it decides a
 * download is needed.
 */
package com.gardetix.expansionfiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderAlarmHelper;

import org.apache.log4j.Logger;

public class PlayStoreAlarmReceiver extends BroadcastReceiver {

	private final Logger logger = Logger.getLogger(PlayStoreAlarmReceiver.class);  
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderAlarmHelper.startDownloadServiceIfRequired(context, intent, PlayStoreDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
}
