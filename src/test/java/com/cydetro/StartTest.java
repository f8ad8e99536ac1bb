package com.cydetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.FreshDatabases;
import app.util.LocalDatabaseChecker;
import app.util.SettingsStore;

import com.facebook.internal.FacebookInitProvider;
import com.gardetix.ActivityLogin;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import server.RunningServer;

/**
 * The start of each edition on a fresh machine, as Android starts it: the local server runs, the
 * application is created and the edition's first screen is started; each screen is followed to
 * the next one it starts, until one waits for the user. Each screen passed is saved as a PNG in
 * target/start/<edition>/ and its visible texts are printed. README's start commands run these.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public final RunningServer server = new RunningServer();

	@Before
	public void startProcess() throws Exception {
		FreshDatabases.forgetOpenFiles();
		// Android starts the manifest's content providers with the process
		Robolectric.setupContentProvider(FacebookInitProvider.class);
	}

	@Test
	public void light() throws Exception {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		Activity screen = runUntilUserIsAsked(launcher, "light");

		assertEquals(ActionBarPrincipalLight.class, screen.getClass());
		assertEquals(3, ((TabLayout) screen.findViewById(R.id.tabLayoutPrincipal)).getTabCount());
		assertTrue(new File(SettingsStore.getDataDirectory(context) + "light.obb").isFile());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void full() throws Exception {
		Intent explicit = new Intent().setClassName(context, "com.gardetix.SplashScreen");

		Activity screen = runUntilUserIsAsked(explicit, "full");

		assertEquals(ActivityLogin.class, screen.getClass());
		// the song base downloaded from the local server is the edition's database, with its songs
		assertEquals("main.3100000.com.cydetro.obb", SettingsStore.getDatabaseName(context));
		assertTrue(new File(SettingsStore.getDataDirectory(context) + "main.3100000.com.cydetro.obb").isFile());
		assertTrue(new LocalDatabaseChecker().hasData(context));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Starts each screen as Android does and follows the screens it starts, until one waits for the user. */
	private Activity runUntilUserIsAsked(Intent intent, String edition) throws Exception {
		File folder = new File("target/start/" + edition);
		File[] old = folder.listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		folder.mkdirs();
		ActivityController<? extends Activity> previous = null;
		for (int n = 1; ; n++) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			// the screen that started this one leaves the foreground, and goes once it has finished
			if (previous != null) previous.pause();
			Activity screen = controller.setup().get();
			if (n == 1 && ShadowProcess.wasKilled(Process.myPid())) {
				// the signature check stays in force: this build is not signed with the edition's certificate
				System.out.println("(" + screen.getClass().getSimpleName() + " refused this build's signature and ended the process: on a device the start stops here)");
			}
			if (previous != null && previous.get().isFinishing()) previous.stop().destroy();
			else if (previous != null) previous.stop();
			previous = controller;
			intent = nextScreen(screen);
			show(screen, new File(folder, String.format("%02d-%s.png", n, screen.getClass().getSimpleName())));
			if (intent == null) return screen;
		}
	}

	/** Runs the screen's timers, tasks and downloads; null once it has started nothing for four quiet seconds. */
	private Intent nextScreen(Activity screen) throws InterruptedException {
		for (long quiet = System.currentTimeMillis() + 4000; System.currentTimeMillis() < quiet; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) return next;
		}
		return null;
	}

	/** Saves the screen, with its open dialogs over it, as a PNG and prints the texts it shows. */
	private void show(Activity screen, File png) throws Exception {
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		List<String> texts = new ArrayList<>();
		visibleTexts(decor, texts);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
			visibleTexts(window, texts);
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + screen.getClass().getName() + " (" + png + ")");
		for (String text : texts) System.out.println("   " + text);
	}

	private static void visibleTexts(View view, List<String> texts) {
		// what is hidden, or lies outside the window (a closed drawer, the pages beside the current one), is not shown
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			visibleTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
