/*
 * Pairs a user token with a Logger record, both set by the two-argument constructor; only the
 * Logger is readable, and the no-argument form leaves both null.
 */
package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.Logger;

public class TokenLogger {
	private TokenUsuario tokenUsuario = null;
	private Logger logger = null;

	public TokenLogger() {
		super();
	}

	public TokenLogger(TokenUsuario tokenUsuario, Logger logger) {
		super();
		this.tokenUsuario = tokenUsuario;
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}
}
