/*
 * Holds a token string and a user code, both null by default; only the code can be read.
 */
package com.gardetix.modelo.token;

public class TokenUsuario {
	private String token = null;
	private Integer usuario = null;

	public TokenUsuario() {
		super();
	}

	public Integer getUsuario() {
		return usuario;
	}
}
