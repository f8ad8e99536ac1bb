/*
 * Holds one user token for the whole process: getInstance builds the single instance on first call
 * and returns that same object afterward, and the token stays null until set.
 */
package com.gardetix.modelo.token;

public class Auth {

    private static Auth auth;
	private TokenUsuario tokenUsuario = null;

    private Auth() {
        super();
    }

    public static Auth getInstance() {
        if (auth == null) {
            auth = new Auth();
        }

        return auth;
    }

	public TokenUsuario getTokenUsuario() {
		return tokenUsuario;
	}

	public void setTokenUsuario(TokenUsuario tokenUsuario) {
		this.tokenUsuario = tokenUsuario;
	}
}
