/*
 * The RunningServer rule starts a local server for each test, and its log file is the record the
 * assertions read. The test signs a user into the session, connects so that the app fetches a
 * server token, and then opens and closes the full edition's main screen. logged() polls the
 * server's log for each route. The token is serialized with Gson, so the expected fragment is
 * quoted the way the request's JSON carries it. signOut() resets the session, token and connection
 * singletons so that later tests do not start signed in.
 */
package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.cifras.ConnectionState;
import app.db.FreshDatabases;
import app.purchase.SpinnerUtils;
import app.util.ConnectionManager;
import app.util.SessionState;

import com.gardetix.ActionBarPrincipal;
import com.gardetix.BackgroundWork;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.volley.Usuario;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RunningServer;

/**
 * The events the app logs to its server: the full edition's main screen logs the signed-in user's
 * login when it opens (logger/loggerEvento, event 1) and the logout when it closes (log/logEvento,
 * event 2), each with the user's server token.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

	@Rule
	public final RunningServer server = new RunningServer();

	@After
	public void signOut() {
		SessionState.getInstance().setUser(null);
		Auth.getInstance().setTokenUsuario(null);
		ConnectionManager.getInstance().setState(ConnectionState.desconectado);
	}

	@Test
	public void theMainScreenLogsTheUsersLoginAndLogout() throws Exception {
		Context context = FreshDatabases.full();
		Usuario usuario = new Usuario();
		usuario.setId("g-7");
		usuario.setEmail("bia@example.com");
		usuario.setNome("Bia");
		usuario.setRedeSocial(SpinnerUtils.getGoogleNetwork());
		SessionState.getInstance().setUser(usuario);
		// The token is cleared first, so the wait below can only end on a token obtained by this
		// connect.
		Auth.getInstance().setTokenUsuario(null);
		ConnectionManager.getInstance().connect(context);
		// Blocks until the background work has stored a token.
		BackgroundWork.await(() -> Auth.getInstance().getTokenUsuario() != null);
		String token = "\"tokenUsuario\":" + new Gson().toJson(Auth.getInstance().getTokenUsuario());

		// Opening the main screen should send the login event, and closing it below should send
		// the logout event.
		BrowseTab tab = new BrowseTab(ActionBarPrincipal.class);
		String login = logged("logger/loggerEvento");
		assertTrue(login, login.contains("\"evento\":{\"codigo\":1}") && login.contains("\"mensagem\":\"login\"") && login.contains(token));

		tab.close();
		String logout = logged("log/logEvento");
		assertTrue(logout, logout.contains("\"evento\":{\"codigo\":2}") && logout.contains("\"nome\":\"Bia\"") && logout.contains(token));
	}

	/** The line the server logged for that route, once it has come. */
	private String logged(String route) throws Exception {
		File log = server.log();
		// Polls up to 500 times, 20 ms apart, which is about ten seconds. Between reads it idles
		// the main looper so that main-thread work which sends the request can run.
		for (int i = 0; i < 500; i++) {
			for (String line : Files.readAllLines(log.toPath())) {
				// The spaces around the route stop a longer route that contains this text from
				// matching, since " log/logEvento " is not found inside " logger/loggerEvento ".
				if (line.contains(" " + route + " ")) {
					return line;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("nothing logged on " + route + ": " + Files.readString(log.toPath()));
	}
}
