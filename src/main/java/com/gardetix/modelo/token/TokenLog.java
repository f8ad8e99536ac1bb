/*
 * Pairs a user token with a Log entry; both have setters, but only the Log has a getter.
 */
package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.Log;

public class TokenLog {
	private TokenUsuario tokenUsuario = null;
	private Log log = null;
	public Log getLog() {
		return log;
	}
	public void setLog(Log log) {
		this.log = log;
	}
	public void setTokenUsuario(TokenUsuario tokenUsuario) {
		this.tokenUsuario = tokenUsuario;
	}
}
