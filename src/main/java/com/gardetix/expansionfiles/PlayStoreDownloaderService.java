package com.gardetix.expansionfiles;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's service for the Play expansion-file downloader: the song base's download runs in it,
 * and PlayStoreAlarmReceiver restarts it when an alarm finds the download unfinished.
 */
public class PlayStoreDownloaderService extends DownloaderService {

	@Override
	public String getAlarmReceiverClassName() {
		return PlayStoreAlarmReceiver.class.getName();
	}
}
