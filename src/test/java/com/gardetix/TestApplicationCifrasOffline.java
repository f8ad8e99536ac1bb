package com.gardetix;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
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
			ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
			// with the free room of this machine's disk, where the screens that download look
			File storage = Environment.getExternalStorageDirectory();
			int blocks = (int) (storage.getUsableSpace() / 4096);
			ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), blocks, blocks);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		super.onCreate();
	}
}
