package com.gardetix;

import android.os.Environment;

import app.util.OfflineLogObserver;
import app.util.Singletons;

import com.gardetix.modelo.MessageBus;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Robolectric starts this test twin of the manifest's application (its name is "Test" before the
 * application's) in every test: a device has shared storage, where the app keeps its data
 * directory and log file, and Robolectric gives none until asked (nor any free room on it).
 */
public class TestApplicationCifrasOffline extends ApplicationCifrasOffline {

	@Override
	public void onCreate() {
		try {
			// a new process: the log is set up anew for this application, and the bus no longer calls an earlier one's
			MessageBus.getInstance().deleteObserver(OfflineLogObserver.getInstance(this));
			Singletons.forget(OfflineLogObserver.class);
			ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
			// with the free room of this machine's disk, where the screens that download look
			File storage = Environment.getExternalStorageDirectory();
			int blocks = (int) (storage.getUsableSpace() / 4096);
			ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), blocks, blocks);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
