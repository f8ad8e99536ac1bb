package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.cifras.AppEvent;
import app.cifras.ConnectionState;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.volley.ControlaVolley;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * The app's link to its server. connect sends the session user to the server's login; the reply
 * that LoginVolley posts on the bus is turned into conectado_servidor (same arguments: the user
 * token) or, when the login is refused or fails, into modo_offline. The state starts desconectado.
 */
public class ConnectionManager implements Observer {

	private static ConnectionManager instance;
	private final Logger logger = Logger.getLogger(ConnectionManager.class);

	private ConnectionState state = ConnectionState.desconectado;
	/**
	 * True from connect until the login's reply, so that the error of another request is not taken
	 * for a failed login.
	 */
	private boolean loginPending = false;

	private ConnectionManager() {
		MessageBus.getInstance().addObserver(this);
	}

	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}

		return instance;
	}

	public ConnectionState getState() {
		return state;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}

	public void connect(Context context) {
		// Raised once the event being handed round now has reached every observer: the refusal of
		// another request, on which a screen logs in again, is not this login's reply.
		new Handler(Looper.getMainLooper()).post(() -> loginPending = true);
		ControlaVolley.getInstance().enqueueLogin(SessionState.getInstance().getUser(), context);
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			MethodCallSpec spec = (MethodCallSpec) data;
			if (!loginPending) {
				return;
			}
			if (spec.getDirection() == AppEvent.usuario_autenticado) {
				loginPending = false;
				state = ConnectionState.conectado;
				// Later requests send this token, also when the login was made again away from
				// the login screen.
				Auth.getInstance().setTokenUsuario((TokenUsuario) spec.getArgs().get(0));
				MessageBus.getInstance().notifyEventWithList(AppEvent.conectado_servidor, spec.getArgs());
			} else if (spec.getDirection() == AppEvent.usuario_nao_autenticado
					|| spec.getDirection() == AppEvent.volley_on_error_response) {
				loginPending = false;
				state = ConnectionState.modo_offline;
				MessageBus.getInstance().notifyEvent(AppEvent.modo_offline);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
