/*
 * Drives the signed-in account screen under Robolectric, with the shared SessionState singleton
 * seeded as a Google login leaves it: a user, and a PNG photo's file URI as the session key. The
 * test builds the activity and polls until the photo view's first drawable is replaced and a copy
 * of the photo is written under the data directory. It then taps sign-out and checks three things:
 * the login screen is started, a desconectar call reaches the MessageBus observer, and the screen
 * finishes. The @After method clears the singleton, and the finally block removes the observer, so
 * neither carries into other tests.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import app.cifras.AppEvent;
import app.purchase.SpinnerUtils;
import app.util.SessionState;
import app.util.SettingsStore;

import com.cydetro.R;
import com.facebook.internal.FacebookInitProvider;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.volley.Usuario;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in account screen (drawer, full edition): the user's name and the photo of the
 * sign-in, kept under the data directory; signing out of Google leads back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDesconectarTest {

	/**
	 * A fresh folder per test holds the sign-in photo and is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void signedOut() {
		// SessionState is one instance shared by every test in the process, so both the user and
		// the session key are reset to null here.
		SessionState.getInstance().setUser(null);
		SessionState.getInstance().setSessionKey(null);
	}

	@Test
	public void showsTheGoogleUserWithThePhotoAndSignsOut() throws Exception {
		Robolectric.setupContentProvider(FacebookInitProvider.class);
		// the session as a Google login leaves it: the user, and the photo's address as session key
		Usuario usuario = new Usuario();
		// The id becomes the saved photo's file name, google/g-42.jpg, checked after the load.
		usuario.setId("g-42");
		usuario.setNome("Ana Lua");
		usuario.setRedeSocial(SpinnerUtils.getGoogleNetwork());
		SessionState.getInstance().setUser(usuario);
		File photo = folder.newFile("photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 4x4 ARGB bitmap compressed as PNG at quality 100 gives a small, decodable image
			// for the screen to load.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SessionState.getInstance().setSessionKey(photo.toURI().toString());
		AtomicBoolean desconectar = new AtomicBoolean();
		// compareAndSet(false, ...) latches the flag: once a desconectar call sets it to true,
		// later calls cannot set it back. Every notified argument is cast to MethodCallSpec.
		Observer observer = (o, call) -> desconectar.compareAndSet(false, ((MethodCallSpec) call).getDirection() == AppEvent.desconectar);
		MessageBus.getInstance().addObserver(observer);

		try {
			ActionBarDesconectar screen = Robolectric.buildActivity(ActionBarDesconectar.class).setup().get();
			assertEquals("Ana Lua", ((TextView) screen.findViewById(R.id.textViewUsuario)).getText().toString());

			File saved = new File(SettingsStore.getDataDirectory(context) + "google/g-42.jpg");
			ImageView photoView = screen.findViewById(R.id.imageViewUsuario);
			// The drawable shown before the load finishes, kept so the loop can tell when it has
			// been swapped.
			Drawable providerIcon = photoView.getDrawable();
			// At most 500 rounds of 50 ms looper time plus 20 ms of real sleep, which is about 10
			// s of real waiting. The loop stops as soon as the view holds a different drawable.
			for (int i = 0; i < 500 && photoView.getDrawable() == providerIcon; i++) {
				// Picasso hands its results on in batches, 200 ms apart
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				// Idling the looper only runs main-thread tasks, so the real sleep gives
				// background threads time to decode and write the file.
				Thread.sleep(20);
			}
			// The path is built by plain concatenation, so the data directory string must end with
			// a separator for this file to match.
			assertTrue(saved.isFile());
			assertNotSame(providerIcon, photoView.getDrawable());
			assertTrue(photoView.getDrawable() instanceof BitmapDrawable);

			screen.findViewById(R.id.textViewDesconectar).performClick();
			// The sign-out ends asynchronously; peek leaves the intent queued for
			// getNextStartedActivity below to take.
			BackgroundWork.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertNotNull(next);
			assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
			assertTrue(desconectar.get());
			assertTrue(screen.isFinishing());
		} finally {
			MessageBus.getInstance().deleteObserver(observer);
		}
	}
}
