package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import app.cifras.Edition;
import app.dao.DatabaseHelper;
import app.data.DatabaseProvider;
import app.util.LightSession;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.SplashScreenLight;
import com.gardetix.modelo.AppEdition;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The splash of each edition: the full edition's SplashScreen sets the edition up and hands over to
 * SplashScreenDownloader; the light edition's hooks set it up before its database opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The database helpers keep their file in a static instance, which outlives a test: this
	 * forgets it and gives the app new shared storage, where its data directory is.
	 */
	@Before
	public void freshDatabases() throws Exception {
		for (Class<?> helper : new Class<?>[] {DatabaseProvider.class, DatabaseHelper.class}) {
			Field instance = helper.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
	}

	@Test
	public void fullEditionMovesOnToTheDownloader() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

		assertEquals(Edition.FULL, AppEdition.getInstance().getEdition());
		assertEquals(SessionData.class, SessionHolder.getInstance().getSession().getClass());
		// no certificate payload of the full edition is in the code: its check refuses
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(splash.progressDialog.isShowing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SplashScreenDownloader.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void lightEditionIsSetUpBeforeItsDatabaseOpens() throws Exception {
		SplashScreenLight splash = Robolectric.buildActivity(SplashScreenLight.class).setup().get();

		assertEquals(Edition.LIGHT, AppEdition.getInstance().getEdition());
		assertEquals(LightSession.class, SessionHolder.getInstance().getSession().getClass());
		assertEquals("light.obb", SettingsStore.getDatabaseName(context));

		// the light splash opens its database on a timer thread after 2 s, then starts the main screen
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(ActionBarPrincipalLight.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(SettingsStore.getDataDirectory(context) + "light.obb").exists());
	}
}
