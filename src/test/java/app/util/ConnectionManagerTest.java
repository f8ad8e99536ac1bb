/*
 * Signs a user into the session and has ConnectionManager connect, then watches MessageBus for the
 * two outcomes of the login, conectado_servidor or modo_offline, together with the first argument
 * each one carries. The recorder is added to the shared bus before each test and removed after it.
 * connectAs blocks until the first outcome arrives, so the assertions that follow read settled
 * lists and a settled ConnectionManager state.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.cifras.AppEvent;
import app.cifras.ConnectionState;
import app.purchase.SpinnerUtils;

import com.gardetix.BackgroundWork;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.modelo.volley.Usuario;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.RunningServer;

/**
 * The server login that follows a sign-in (or a search that finds the app disconnected), through
 * ControlaVolley and LoginVolley to the local server, handed on to the login screen as
 * conectado_servidor or modo_offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

	/**
	 * The rule wraps each test, so a server is up to receive the login.
	 */
	@Rule
	public final RunningServer server = new RunningServer();

	/**
	 * Parallel to args: entry i of args is the first argument of event i, or null when that event
	 * had no arguments.
	 */
	private final List<AppEvent> events = new ArrayList<>();
	private final List<Object> args = new ArrayList<>();
	/**
	 * Every bus notification is cast to MethodCallSpec before it is filtered, so any other kind of
	 * object posted on the bus during a test would throw here.
	 */
	private final Observer recorder = (observable, data) -> {
		MethodCallSpec spec = (MethodCallSpec) data;
		if (spec.getDirection() == AppEvent.conectado_servidor || spec.getDirection() == AppEvent.modo_offline) {
			events.add(spec.getDirection());
			args.add(spec.getArgs() == null ? null : spec.getArgs().get(0));
		}
	};

	@Before
	public void listen() {
		// Added before the test body runs connect, so the reply cannot arrive unobserved.
		MessageBus.getInstance().addObserver(recorder);
	}

	@After
	public void stopListening() {
		// MessageBus is a singleton that outlives the test, so a recorder left on it would keep
		// writing into a finished test's lists.
		MessageBus.getInstance().deleteObserver(recorder);
	}

	/**
	 * The user is placed in SessionState before connect is called, since the login is built from
	 * that user; the wait then holds until the recorder has seen at least one outcome.
	 */
	private void connectAs(String id, String email) {
		Usuario usuario = new Usuario();
		usuario.setId(id);
		usuario.setEmail(email);
		usuario.setRedeSocial(SpinnerUtils.getGoogleNetwork());
		SessionState.getInstance().setUser(usuario);
		ConnectionManager.getInstance().connect(RuntimeEnvironment.getApplication());
		BackgroundWork.await(() -> !events.isEmpty());
	}

	@Test
	public void anAcceptedLoginConnectsWithTheUsersToken() throws Exception {
		connectAs("1234", "ana@example.com");

		assertEquals(AppEvent.conectado_servidor, events.get(0));
		TokenUsuario token = (TokenUsuario) args.get(0);
		assertNotNull(token.getUsuario());
		assertEquals(ConnectionState.conectado, ConnectionManager.getInstance().getState());
		// Compared by identity: the token handed to the login screen must be the very object the
		// Auth singleton now holds.
		assertTrue(token == Auth.getInstance().getTokenUsuario());

		// another request failing afterwards is not a failed login
		MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
		assertEquals(ConnectionState.conectado, ConnectionManager.getInstance().getState());
		assertEquals(1, events.size());
	}

	@Test
	public void aRefusedLoginGoesOffline() throws Exception {
		// With no id and no email the login is refused, and both the event and the state become
		// modo_offline.
		connectAs(null, null);

		assertEquals(AppEvent.modo_offline, events.get(0));
		assertEquals(ConnectionState.modo_offline, ConnectionManager.getInstance().getState());
	}
}
