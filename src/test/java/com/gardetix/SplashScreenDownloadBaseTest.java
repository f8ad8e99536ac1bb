/*
 * Starts the full edition against a local server whose folder holds only dados.json, so the song
 * base download fails. The test waits for the corrupt-base dialog, accepts it, then builds the
 * manual-steps screen from the intent the downloader started, and checks its step texts and the
 * link the browser is sent to. The server and the system property that points the app's network
 * layer at it are set inside the test and removed by stopServer, which JUnit runs after the test
 * whether it passes or fails.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.cifras.Edition;
import app.db.FreshDatabases;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.cydetro.R;
import com.gardetix.volley.ControlaVolley;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

/**
 * A song base that can't be downloaded: the full edition's start says the base is corrupt and,
 * if the user agrees, shows the steps to fetch it by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenDownloadBaseTest {

	private LocalServer server;

	@After
	public void stopServer() {
		// The property is cleared because system properties live as long as the JVM, so a later
		// test would otherwise reach a stopped server.
		System.clearProperty(ControlaVolley.SERVIDOR);
		server.stop();
	}

	@Test
	public void aBaseThatFailsToDownloadLeadsToTheManualSteps() throws Exception {
		Context context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		SessionHolder.getInstance().setSession(new SessionData());
		// a server that has no song base to hand out
		File folder = Files.createTempDirectory("servidor-sem-base").toFile();
		Files.copy(new File("stubs/server/dados.json").toPath(), new File(folder, "dados.json").toPath());
		// Port 0 is passed, and the address is read back with getUrl rather than built by hand.
		server = new LocalServer(0, folder, new File(folder, "log"));
		server.start();
		// The property is set after start so that the URL carries the server's real address, and
		// before the activity is built, because the download begins in the activity's setup.
		System.setProperty(ControlaVolley.SERVIDOR, server.getUrl());

		SplashScreenDownloader downloader = Robolectric.buildActivity(SplashScreenDownloader.class).setup().get();
		AlertDialog corrupt = BackgroundWork.awaitDialog("the failed download ends with a dialog");
		assertEquals(context.getString(R.string.base_corrompida), shadowOf(corrupt).getMessage().toString());
		corrupt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// getNextStartedActivity takes the intent started by the positive click, so the steps
		// screen receives whatever extras the downloader put in it.
		Intent steps = shadowOf(downloader).getNextStartedActivity();
		SplashScreenDownloadBase screen = Robolectric.buildActivity(SplashScreenDownloadBase.class, steps).setup().get();
		assertEquals("2. Salve o arquivo main.3100000.com.cydetro.obb na pasta Download do aparelho.",
				((TextView) screen.findViewById(R.id.textViewPasso2)).getText().toString());
		assertEquals("3. Ou copie o arquivo para a pasta " + SettingsStore.getDataDirectory(context) + ".",
				((TextView) screen.findViewById(R.id.textViewPasso3)).getText().toString());

		// the button opens the base's download link in the browser
		screen.findViewById(R.id.buttonDownload).performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(context.getString(R.string.download_base_link_v3100000), browser.getDataString());
	}
}
