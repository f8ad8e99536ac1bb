/*
 * Holds one shared SessionData, created empty along with the holder; setSession replaces it for
 * every later getSession caller.
 */
package app.util;

public class SessionHolder {
	
	private SessionData session;
	private static SessionHolder instance;
	
	public SessionHolder() {		
		session = new SessionData();
	}
	
	public static SessionHolder getInstance() {
		if (instance == null) {
			instance = new SessionHolder();
		}
		
		return instance;
	}
	
	public SessionData getSession() {
		return session;
	}

	public void setSession(SessionData session) {
		this.session = session;
	}
	
}
