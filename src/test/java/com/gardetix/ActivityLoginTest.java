package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import app.cifras.ConnectionState;
import app.util.ConnectionManager;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SessionState;

import com.cydetro.R;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.gardetix.modelo.token.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.RunningServer;

/**
 * The full edition's login screen: a Google sign-in, answered as Google's sign-in screen answers,
 * logs in to the (local) server and opens the main screen; a saved account logs in at once; the
 * offline button, or a server that can't be reached, goes on without the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	@Rule
	public final RunningServer server = new RunningServer();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		SessionHolder.getInstance().setSession(new SessionData());
		Robolectric.setupContentProvider(FacebookInitProvider.class);
		signedOut();
	}

	@After
	public void stop() {
		signedOut();
	}

	/** No one signed in, to the app or to Google, as on a first start. */
	private void signedOut() {
		SessionState.getInstance().setUser(null);
		Auth.getInstance().setTokenUsuario(null);
		ConnectionManager.getInstance().setState(ConnectionState.desconectado);
		zbn.zbc(context).zbd();
	}

	@Test
	public void googleSignInLogsInToTheServerAndOpensTheMainScreen() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		// a tap lands on the button inside Google's SignInButton
		((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(9001, signIn.requestCode);
		shadowOf(login).getNextStartedActivity();
		// what Google's sign-in screen hands back for the chosen account
		shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account()));

		Intent next = nextScreen(login);
		assertEquals(ActionBarPrincipal.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(ConnectionState.conectado, ConnectionManager.getInstance().getState());
		assertEquals("Ana Lua", SessionState.getInstance().getUser().getNome());
		assertNotNull(Auth.getInstance().getTokenUsuario().getUsuario());
	}

	@Test
	public void offlineGoesOnToTheMainScreenWithoutTheServer() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		login.findViewById(R.id.buttonEntrarOffline).performClick();

		assertEquals(ActionBarPrincipal.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ConnectionState.modo_offline, ConnectionManager.getInstance().getState());
		assertNull(Auth.getInstance().getTokenUsuario());
	}

	@Test
	public void aSavedGoogleAccountLogsInAtOnceAndGoesOnOfflineWhenTheServerIsDown() throws Exception {
		// as Google's sign-in screen keeps the account it signed in
		zbn.zbc(context).zbe(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build(), account());
		server.stop();

		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		assertEquals(ActionBarPrincipal.class.getName(), nextScreen(login).getComponent().getClassName());
		assertEquals(ConnectionState.modo_offline, ConnectionManager.getInstance().getState());
		assertNull(SessionState.getInstance().getUser());
		assertNull(Auth.getInstance().getTokenUsuario());
	}

	@Test
	public void facebookButtonAsksFacebookForTheEmail() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		login.findViewById(R.id.buttonLogoutFacebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Facebook's own login screen; the Graph lookup of the e-mail that follows needs Facebook's servers
		Intent facebook = shadowOf(login).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		LoginClient.Request request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		assertTrue(request.getPermissions().contains("email"));
	}

	private static GoogleSignInAccount account() {
		return GoogleSignInAccount.zaa("g-42", null, "ana@example.com", "Ana Lua", "Ana", "Lua", null, Long.MAX_VALUE / 1000, "ana",
				new HashSet<>());
	}

	private static Intent nextScreen(Activity activity) {
		BackgroundWork.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
