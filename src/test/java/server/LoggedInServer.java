package server;

import app.cifras.ConnectionState;
import app.purchase.SpinnerUtils;
import app.util.ConnectionManager;
import app.util.SessionState;

import com.gardetix.BackgroundWork;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.volley.ControlaVolley;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * For the tests of the screens that reach the server: the local server on a free port, the app
 * pointed at it through ControlaVolley.SERVIDOR, and a user logged in through ConnectionManager, as
 * the login screen does.
 */
public class LoggedInServer extends ExternalResource {

	private LocalServer server;

	@Override
	protected void before() throws Throwable {
		server = new LocalServer(0, new File("stubs/server"), File.createTempFile("servidor", ".log"));
		server.start();
		System.setProperty(ControlaVolley.SERVIDOR, server.getUrl());
		Usuario usuario = new Usuario();
		usuario.setId("g-1");
		usuario.setEmail("ana@example.com");
		usuario.setRedeSocial(SpinnerUtils.getGoogleNetwork());
		SessionState.getInstance().setUser(usuario);
		// the connection of an earlier test holds a token of another server
		ConnectionManager.getInstance().setState(ConnectionState.desconectado);
		ConnectionManager.getInstance().connect(RuntimeEnvironment.getApplication());
		await(() -> ConnectionManager.getInstance().getState() == ConnectionState.conectado);
	}

	@Override
	protected void after() {
		System.clearProperty(ControlaVolley.SERVIDOR);
		server.stop();
	}

	/** The server goes down, the app still pointed at it. */
	public void stop() {
		server.stop();
	}

	/** Waits as BackgroundWork.await does. */
	public static void await(BooleanSupplier condition) {
		BackgroundWork.await(condition);
	}
}
