/*
 * Holds the signed-in user, token and session key in a lazily created shared instance, and all
 * three stay null until they are set. The login type defaults to google_facebook.
 */
package app.util;

import app.cifras.LoginProvider;
import com.gardetix.modelo.volley.Usuario;

public class SessionState {
	
	private Usuario user;
	private String token;
	private String sessionKey; 
	private LoginProvider loginType;
	
	private static SessionState instance;
	
	public SessionState() {
		super();
		loginType = LoginProvider.google_facebook;
		user = null;
		token = null;
		sessionKey = null;
	}
	
	public static SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		
		return instance;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getToken() {
		return token;
	}

	public Usuario getUser() {
		return user;
	}
	
	public void setLoginType(LoginProvider loginType) {
		this.loginType = loginType;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUser(Usuario user) {
		this.user = user;
	}
	
}
