/*
 * Pairs a user token with an untyped filter object, both set through the two-argument constructor;
 * only the filter can be read back.
 */
package com.gardetix.modelo.token;

public class TokenFiltro {
	private TokenUsuario tokenUsuario = null;
	private Object filtro = null;

	public TokenFiltro() {
		super();
	}

	public TokenFiltro(TokenUsuario tokenUsuario, Object filtro) {
		super();
		this.tokenUsuario = tokenUsuario;
		this.filtro = filtro;
	}

	public Object getFiltro() {
		return filtro;
	}
}
