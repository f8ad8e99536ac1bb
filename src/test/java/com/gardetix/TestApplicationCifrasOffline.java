package com.gardetix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric starts this test twin of the manifest's application (its name is "Test" before the
 * application's) in every test: a device has shared storage, where the app keeps its data
 * directory and log file, and Robolectric gives none until asked.
 */
public class TestApplicationCifrasOffline extends ApplicationCifrasOffline {

	@Override
	public void onCreate() {
		try {
			ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		super.onCreate();
	}
}
