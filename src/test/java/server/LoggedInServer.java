package server;

import app.cifras.ConnectionState;
import app.purchase.SpinnerUtils;
import app.util.ConnectionManager;
import app.util.SessionState;

import com.gardetix.BackgroundWork;
import com.gardetix.modelo.volley.Usuario;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * For the tests of the screens that reach the server: the local server running, as RunningServer
 * has it, and a user logged in through ConnectionManager, as the login screen does.
 */
public class LoggedInServer extends RunningServer {

	@Override
	protected void before() throws Throwable {
		super.before();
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

	/** Waits as BackgroundWork.await does. */
	public static void await(BooleanSupplier condition) {
		BackgroundWork.await(condition);
	}
}
